/*
 * Slide-in music library panel: a RelativeLayout that waits just past its own right edge and, once
 * shown, moves an inner sliding view between X offset 0 (open) and its own width (closed), dimming
 * its background in proportion. Moves come from animations or finger drags. Touch interception
 * starts a rightward drag on the first pager page or over the toolbar. Release or a fast fling
 * then settles the panel open or closed, animates the content wrapper's bottom padding and
 * notifies a SlideListener. It also hosts a tabbed ViewPager whose adapter receives search filters
 * from the SearchBar and selection commands from a multi-select bar shown with a circular reveal.
 * setupPager must run before touch, search or multi-select handling, since they read the pager,
 * tabs and adapter it creates.
 */
package com.velmerix.music.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.velmerix.music.R;
import com.velmerix.music.adapter.MainPagerAdapter;
import com.velmerix.music.util.UiUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class MusicLibraryView extends RelativeLayout {

    private int leftInset;
    private int rightInset;
    /**
     * Current bottom padding of contentWrapper: basePadding once a drag starts or a close
     * finishes, and basePadding + extraBottomPadding when an open finishes or insets are set.
     */
    private int bottomPadding;
    private int basePadding;
    private int extraBottomPadding;
    private int topInset;
    /**
     * Posted 200 ms after a blur transition starts, matching the transition length, so the image
     * ends as the transition's second layer alone.
     */
    private Runnable blurRunnable;
    private ImageView blurredBackground;
    /**
     * Direction of the latest animateSlide call, reported by isOpenTarget even after the animation
     * ends.
     */
    private boolean openTarget;
    private SlideListener slideListener;
    /**
     * Stays false until makeVisible runs; while false, every layout pass pushes the view back off
     * screen.
     */
    private boolean laidOut;

    private MainPagerAdapter viewPagerAdapter;
    private ViewPagerCustom viewPager;
    private TabLayout tabLayout;

    /**
     * onOpenStart or onCloseStart fires when a slide animation starts, and onOpened or onClosed
     * when it ends. onOpened also fires when a drag is released fully open, but a release fully
     * closed calls no callback. onDragStart fires when interception begins a drag.
     */
    public interface SlideListener {
        void onOpened();
        void onDragStart();
        void onClosed();

        void onOpenStart();
        void onCloseStart();
    }

    /**
     * X of slidingView, clamped to 0 (open) through offScreenX (closed); offScreenX is the view's
     * width, refreshed in every onLayout.
     */
    private float slideOffset;
    private float offScreenX;
    private float viewHeight;
    private ValueAnimator slideAnimator;
    private ValueAnimator paddingAnimator;
    private View backgroundClickInterceptor;
    private Toolbar toolbar;
    private View slidingView;
    private View contentWrapper;

    private SearchBar searchBar;

    private LinearLayout multiSelectBar;
    private boolean multiSelectMode;

    private AppBarLayout appBarLayout;
    private boolean offScreen = false;
    private boolean dragging = false;
    private boolean opened = false;
    private int dimColor;
    private int transparentColor;
    private int currentBackgroundColor;
    /**
     * downX anchors the touch-slop test for the whole gesture; lastX lets onTouchEvent move the
     * view by per-event deltas.
     */
    private float downX = 0;
    private float lastX = 0;
    private int mTouchSlop;
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * A release at or left of half the width opens; further right closes.
     */
    private final float openThresholdRatio = 0.5f;
    private boolean flinging = false;
    private int minFlingVelocity;
    private GestureDetector gestureDetector;

    /**
     * Only requestSlide reads slideState, to drop a close request while a close is already
     * animating.
     */
    private final int openingState = 1;
    private final int closingState = 2;
    private final int idleState = 3;

    private int slideState = idleState;
    private int antiAppColor;
    private boolean glassThemeEnabled;
    private TransitionDrawable blurDrawable;
    private int currentPage = 0;
    /**
     * animating holds zeroValue while a slide animation runs and unsetValue otherwise;
     * interception is refused while it is set.
     */
    private final int unsetValue = -1;
    private final int zeroValue = 0;
    private int animating = unsetValue;

    public MusicLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default tint colour until setAntiAppBackground supplies one.
        antiAppColor = Color.BLACK;
        //show the final layer once the transition is done
        blurRunnable = () -> blurredBackground.setImageDrawable(blurDrawable.getDrawable(1));
        initViews(context);
    }


    private void initViews(Context context) {
        // Inflates the layout into this view itself, so the findViewById calls below search its
        // children.
        inflate(context, R.layout.music_library_view, this);
        backgroundClickInterceptor = findViewById(R.id.background_click_interceptor);
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        slidingView = findViewById(R.id.sliding_view);
        contentWrapper = findViewById(R.id.content_wrapper);
        blurredBackground = findViewById(R.id.blurred_background);

        // Taps on the area outside the panel and the toolbar's navigation icon both request a
        // close.
        backgroundClickInterceptor.setOnClickListener(view -> requestSlide(false));

        toolbar.setNavigationOnClickListener(view -> requestSlide(false));

        toolbar.inflateMenu(R.menu.music_library_view_appbar_menu);
        // Every menu item click is consumed; only the search item has an action.
        toolbar.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.action_search){
                //display search view
                searchBar.show();
            }
            return true;
        });


        ViewConfiguration vc = ViewConfiguration.get(context);
        // Touch slop decides when a move becomes a drag; the minimum fling velocity scales the
        // fling threshold below.
        mTouchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        dimColor = context.getResources().getColor(R.color.dialog_dim_background);
        transparentColor = context.getResources().getColor(R.color.transparent);
        currentBackgroundColor = transparentColor;
        // Fed every event from onTouchEvent, so a fast fling can settle the panel before
        // onSlideRelease runs.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
                // Only flings faster than 20 times the system minimum count; with a 50 px/s
                // minimum, that means over 1000 px/s horizontally.
                if(Math.abs(velocityX) > minFlingVelocity * 20){
                    flinging=true;
                    // A negative velocity is a leftward fling and opens through animateSlide
                    // directly. A rightward fling closes through requestSlide, which drops it when
                    // a close is already running.
                    if(velocityX < 0){
                        animateSlide(true);
                    }else{
                        requestSlide(false);
                    }
                    return true;
                }else{
                    return false;
                }
            }
        });
        searchBar = findViewById(R.id.search_bar);
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String term) {
                // Filters only the page on screen; onPageSelected refilters each newly selected
                // page while search stays open.
                viewPagerAdapter.applyFilter(true, term, currentPage);
            }

            @Override
            public void onSearchOpening() {
                // The toolbar is hidden and the app bar pinned in place while search is shown.
                toolbar.setVisibility(INVISIBLE);
                clearAppBarScroll();
            }

            @Override
            public void onSearchClosing() {
                enableAppBarScroll();
            }

            @Override
            public void onSearchClosed() {
                // Fades the toolbar back in over 100 ms from full transparency.
                toolbar.setAlpha(0f);
                toolbar.setVisibility(VISIBLE);
                toolbar.animate()
                        .alpha(1f)
                        .setDuration(100)
                        .start();
                //request all pages to drop filters
                for(int i=0;i<viewPagerAdapter.getCount();i++){
                    // Clears filters on every page, not just the current one, since pages were
                    // filtered as they were selected.
                    viewPagerAdapter.applyFilter(false, null, i);
                }
            }
        });


        //init multi select bar
        multiSelectBar = findViewById(R.id.multi_select_bar);
        // Back clears the adapter's selection before leaving multi-select mode.
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(view -> {
            viewPagerAdapter.clearSelection();
            setMultiSelectMode(false);
        });

        findViewById(R.id.multi_select_more_button).setOnClickListener(view -> onMultiSelectMore());
    }

    /**
     * Moves the whole view one width to the right and hides it; makeVisible undoes all three
     * steps.
     */
    private void getThisViewOffScreen() {
        setX(offScreenX);
        setVisibility(INVISIBLE);
        offScreen=true;
    }

    private void setBackgroundDim(float ratio){
        // Blends the two colours by ratio: at 0.75 the colour is three quarters of the way from
        // transparent to the dim colour.
        currentBackgroundColor = (int)argbEvaluator.evaluate(ratio, transparentColor, dimColor);
        setBackgroundColor(currentBackgroundColor);
    }

    private void onMultiSelectMore() {
        viewPagerAdapter.refreshSongs();
    }

    private void clearAppBarScroll() {
        // Zero scroll flags and no behavior keep the app bar fixed; setLayoutParams reapplies the
        // params so the change takes effect.
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(0);

        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(null);
        appBarLayout.setLayoutParams(appBarLayoutParams);
    }

    private void enableAppBarScroll() {
        // 21 is SCROLL (1) + ENTER_ALWAYS (4) + SNAP (16), and a fresh AppBarLayout.Behavior lets
        // the app bar react to scrolling again.
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        //scroll | enterAlways | snap
        toolbarLayoutParams.setScrollFlags(21);

        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(new AppBarLayout.Behavior());
        appBarLayout.setLayoutParams(appBarLayoutParams);
    }


    /**
     * Entering hides the search bar if searchBar.isVisible() is true, otherwise the toolbar.
     * Paging and the tabs are locked in both directions, and the bar grows or shrinks with a
     * circular reveal.
     */
    public void setMultiSelectMode(boolean enable) {
        multiSelectMode = enable;
        Animator revealAnimator;

        if(enable){
            if(searchBar.isVisible()){
                searchBar.setVisibility(INVISIBLE);
            }else{
                toolbar.setVisibility(INVISIBLE);
            }
        }

        viewPager.setPagingEnabled(!enable);
        UiUtils.setEnabledRecursive(tabLayout, !enable);

        if(enable){
            //view animation
            clearAppBarScroll();

            // The circle is centred on the bar's right edge at mid height. For a 1080 by 112 bar,
            // cy is 56 and the radius hypot(1080, 56) is about 1081.5, reaching the far left
            // corners.
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight()/2;
            float radius = (float) Math.hypot(cx, cy);
            revealAnimator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0, radius);

            // The bar is made visible before the reveal starts, so it grows out of a zero radius
            // rather than popping in.
            multiSelectBar.setVisibility(VISIBLE);
        }else {
            enableAppBarScroll();

            //view animation
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight()/2;
            float radius = (float) Math.hypot(cx, cy);
            revealAnimator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, radius, 0);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // If multi-select was re-entered during the 150 ms shrink, the bar is left in
                    // place and nothing is restored.
                    if(multiSelectMode) return;
                    multiSelectBar.setVisibility(INVISIBLE);
                    if(searchBar.isVisible()){
                        searchBar.setVisibility(VISIBLE);
                    }else {
                        toolbar.setVisibility(VISIBLE);
                    }
                }
            });
            revealAnimator.setDuration(150);
        }
        revealAnimator.start();
    }

    /**
     * Slides from the current offset to 0 or offScreenX, updating dim, slidingView and the glass
     * background each frame. At the end it animates the bottom padding, parks the view off screen
     * if closing, notifies the listener and hides the search bar on close.
     */
    public void animateSlide(boolean forOpening){
        // The view must be on screen before sliding in, otherwise the animation would run
        // invisibly.
        if(offScreen) makeVisible();
        openTarget = forOpening;
        animating = zeroValue;

        // The old animator's listeners are removed before cancel, so its end callback cannot reset
        // state or notify the listener for the abandoned direction.
        if(slideAnimator !=null){
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
        }

        float x = forOpening ? 0 : offScreenX;
        slideAnimator = ValueAnimator.ofFloat(slideOffset, x);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (float) animation.getAnimatedValue();
                // With offScreenX 1000 and slideOffset 250, ratio is 0.75; ratio runs from 0
                // closed to 1 open.
                float ratio = (offScreenX - slideOffset) / offScreenX;
                setBackgroundDim(ratio);
                slidingView.setX(slideOffset);
                if(glassThemeEnabled){
                    // With the glass theme, the blurred background moves by the opposite of the
                    // offset.
                    blurredBackground.setX(-slideOffset);
                }
            }
        });
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing animating here reopens touch interception and lets the next close
                // request through requestSlide.
                animating = unsetValue;
                slideState = idleState;
                if(paddingAnimator !=null){
                    paddingAnimator.cancel();
                }
                // Opening restores the extra bottom padding that drags removed; closing leaves
                // only basePadding.
                int targetPadding = forOpening ?
                        basePadding + extraBottomPadding : basePadding;
                paddingAnimator = ValueAnimator
                        .ofInt(bottomPadding, targetPadding);
                paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bottomPadding = (int) animation.getAnimatedValue();
                        contentWrapper.setPadding(leftInset, topInset, rightInset, bottomPadding);
                    }
                });
                // When the padding animation ends open with a bottom padding of 0, the full
                // padding is set directly. opened is already updated by then, since it is assigned
                // at the end of the slide's end callback.
                paddingAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        //determine if need to do final adjustment
                        if(opened && bottomPadding == zeroValue){
                            //adjust padding
                            bottomPadding = basePadding + extraBottomPadding;
                            contentWrapper.setPadding(leftInset, topInset, rightInset, bottomPadding);
                        }
                    }
                });
                paddingAnimator.setDuration(200);
                paddingAnimator.start();

                //move off screen if not opening
                if(!forOpening){
                    // Only after the slide-out finishes is the whole view moved away and hidden.
                    getThisViewOffScreen();
                }

                //listener
                if(slideListener!=null){
                    if(forOpening) slideListener.onOpened();
                    else slideListener.onClosed();
                }

                //close search bar if needed
                if(!forOpening && searchBar.isVisible()){
                    // An open search bar is hidden once the panel is closed.
                    searchBar.hide();
                }
                // Assigned last, so the onOpenStart check below sees the state from before this
                // slide.
                opened = forOpening;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if(slideListener!=null){
                    if(forOpening){
                        // An open animation on an already open panel, for example after a partial
                        // drag, does not report onOpenStart.
                        if(!opened){
                            slideListener.onOpenStart();
                        }
                    }else {
                        slideListener.onCloseStart();
                    }
                }
            }
        });
        slideAnimator.setInterpolator(new DecelerateInterpolator());
        // Opening runs 400 ms and closing 200 ms, both decelerating.
        slideAnimator.setDuration(forOpening? 400:200);
        slideAnimator.start();

    }

    /**
     * Opening always proceeds. A close is dropped only when an animation is running and slideState
     * is already closingState, so repeated taps or flings do not restart a close.
     */
    public void requestSlide(boolean forOpening){
        if(forOpening) slideState = openingState;
        else if(animating == unsetValue || slideState !=closingState) slideState = closingState;
        else return;
        animateSlide(forOpening);
    }

    /**
     * Resets bottom padding to the full open value along with the new top inset.
     */
    public void setTopInset(int topInset) {
        this.topInset = topInset;
        this.bottomPadding = this.basePadding + extraBottomPadding;
        contentWrapper.setPadding(leftInset, this.topInset, this.rightInset, this.bottomPadding);
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }


    public MainPagerAdapter getViewPagerAdapter() {
        return viewPagerAdapter;
    }


    /**
     * The third argument becomes basePadding; the applied bottom padding adds extraBottomPadding
     * to it.
     */
    public void setInsets(int left, int right, int bottomPadding, int extraBottomPadding) {
        this.leftInset = left;
        this.rightInset = right;
        this.basePadding = bottomPadding;
        this.extraBottomPadding = extraBottomPadding;
        this.bottomPadding = this.basePadding + extraBottomPadding;
        contentWrapper.setPadding(leftInset, topInset, rightInset, this.bottomPadding);
    }

    /**
     * Creates the adapter, binds tabs and pager, applies insets and selects currentPage. It needs
     * an AppCompatActivity context because of the cast below.
     */
    public void setupPager(int leftInset, int rightInset, int bottomPadding, int extraBottomPadding){
        viewPager = findViewById(R.id.music_browser_pager);
        // Keeps up to five pages on each side alive, so pages keep their filters while off screen.
        viewPager.setOffscreenPageLimit(5);
        AppCompatActivity context = (AppCompatActivity) getContext();
        viewPagerAdapter = new MainPagerAdapter(context, context.getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        this.basePadding = bottomPadding;
        this.bottomPadding = this.basePadding + extraBottomPadding;
        contentWrapper.setPadding(this.leftInset, topInset, this.rightInset, this.bottomPadding);
        this.extraBottomPadding = extraBottomPadding;
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(currentPage);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                //Switch filter fragment
                if(searchBar.isVisible()){
                    viewPagerAdapter.applyFilter(true, searchBar.getSearchTerm(), i);
                }
                //Applying selection single tab
                if(currentPage == 0) {
                    // currentPage still holds the previous page here, so the adapter updates the
                    // selection only when leaving page 0.
                    viewPagerAdapter.updateSelection();
                }
                // Updated last, after the checks that needed the old page.
                currentPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Returns true only on a rightward move past touch slop that starts outside the tab strip and
     * either is on page 0 or lies over the toolbar; onTouchEvent then handles the drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                // No drag can begin while a slide animation runs.
                if(animating!= unsetValue){
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(animating!= unsetValue){
                    return false;
                }
                // Once dragging, every later move is claimed until up or cancel clears the flag.
                if(dragging){
                    return true;
                }
                float diff = event.getX() - downX;
                // Only rightward movement, toward closed, can start a drag; leftward swipes stay
                // with the pager.
                if(diff > 0 && Math.abs(diff)>mTouchSlop){
                    //handle intercept
                    //check tab locations
                    Rect hitRect = new Rect();
                    tabLayout.getHitRect(hitRect);
                    // The hit rect is shifted down by topInset, the top padding given to
                    // contentWrapper, before testing the event's coordinates.
                    hitRect.offset(0, topInset);

                    if(hitRect.contains((int)event.getX(), (int)event.getY())){
                        return false;
                    }
                    // On the first page any rightward swipe closes the panel. On later pages the
                    // drag starts only over the toolbar, so swipes elsewhere still page back.
                    if(currentPage == 0){
                        dragging = true;
                        if(diff > 0){
                            // When a listener is set, it is told and the bottom padding drops to
                            // basePadding so the content follows the finger without the extra gap.
                            if (slideListener != null) {
                                slideListener.onDragStart();
                                //need to readjust viewpager padding
                                bottomPadding = basePadding;
                                contentWrapper.setPadding(leftInset, topInset, rightInset, bottomPadding);
                            }
                        }
                        return true;
                    }else {
                        Rect hitRect2 = new Rect();
                        toolbar.getHitRect(hitRect2);
                        hitRect2.offset(0, topInset);
                        if(hitRect2.contains((int)event.getX(), (int)event.getY())){
                            dragging = true;
                            if(diff > 0){
                                if (slideListener != null) {
                                    slideListener.onDragStart();
                                    //need to readjust viewpager padding
                                    bottomPadding = basePadding;
                                    contentWrapper.setPadding(leftInset, topInset, rightInset, bottomPadding);
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the gesture clears dragging so the next gesture goes through the slop
                // test again.
                dragging = false;
                return false;
        }
        return false;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        offScreenX = getWidth();
        viewHeight = getHeight();
        if(!laidOut) {
            setX(offScreenX);
            blurredBackground.setX(-offScreenX);
            slideOffset = offScreenX;
            slidingView.setX(slideOffset);
            offScreen = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The gesture detector sees the event first; on ACTION_UP it can set flinging, which makes
        // onSlideRelease below return at once.
        int action = event.getAction();
        //check if it is flinging
        gestureDetector.onTouchEvent(event);

        switch (action)
        {
            case MotionEvent.ACTION_MOVE :
                if(slidingView != null) {
                    // Moves by the change since the last event, not since down, so clamping in
                    // dragBy cannot build up drift.
                    float diff = event.getX() - lastX;
                    lastX = event.getX();
                    dragBy(diff);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onSlideRelease();
                break;
        }
        return true;
    }

    /**
     * Clamps the new offset to 0 through offScreenX and applies dim and position as the animator
     * does. With width 1000, an X of 980 and a diff of +40 clamp to 1000, fully closed.
     */
    public void dragBy(float diff) {
        slideOffset = slidingView.getX()+diff;
        if(slideOffset <= 0){
            slideOffset = 0;
        }
        if(slideOffset >= offScreenX){
            slideOffset = offScreenX;
        }
        float ratio = (offScreenX-slideOffset) / offScreenX;
        setBackgroundDim(ratio);
        slidingView.setX(slideOffset);
        if(glassThemeEnabled){
            blurredBackground.setX(-slideOffset);
        }
    }

    /**
     * Tints the navigation icon (mutated first) and the first menu item's icon; both icons must
     * exist.
     */
    public void setAntiAppBackground(int color) {
        antiAppColor = color;
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        MenuItem item = toolbar.getMenu().getItem(0);
        drawable = item.getIcon();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Shows the drawable, starts its 200 ms cross-fade and reschedules blurRunnable. When the view
     * has no handler, nothing is posted and the transition drawable stays in place.
     */
    public void setBlurBackgroundDrawable(TransitionDrawable drawable) {
        this.blurDrawable = drawable;
        blurredBackground.setImageDrawable(drawable);
        blurDrawable.startTransition(200);
        if(getHandler()!=null) {
            getHandler().removeCallbacks(blurRunnable);
            getHandler().postDelayed(blurRunnable, 200);
        }
    }

    public boolean isOffScreen() {
        return offScreen;
    }

    /**
     * Setting this true makes the next onSlideRelease skip settling.
     */
    public void setFlingingMusicLibraryView(boolean flinging) {
        this.flinging = flinging;
    }

    /**
     * Places slidingView at an end without animation, dim, padding or listener calls.
     */
    public void setFullySlid(boolean opened) {
        slideOffset = opened ? 0 : offScreenX;
        slidingView.setX(slideOffset);
    }

    public void setGlassThemeEnabled(boolean enable) {
        this.glassThemeEnabled = enable;
    }



    public void setListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Setting this true makes onInterceptTouchEvent claim every move until up or cancel.
     */
    public void setSlidingMusicLibraryView(boolean dragging) {
        this.dragging = dragging;
    }

    public boolean isOpenTarget() {
        return openTarget;
    }

    /**
     * A fling already chose a direction, so the release only clears flags. Otherwise, exact ends
     * settle at once and anything between animates to the nearer side of the threshold.
     */
    public void onSlideRelease() {
        //decide which process to use
        if(flinging){
            flinging = false;
            dragging = false;
            return;
        }else{
            dragging = false;
        }


        // Released fully open: the panel is marked open, told and given the full bottom padding,
        // with no animation.
        if(slidingView.getX() <= 0){

            slidingView.setX(0);
            opened = true;
            if(slideListener !=null){
                slideListener.onOpened();
            }
            //need to readjust viewpager padding
            bottomPadding = basePadding + extraBottomPadding;
            contentWrapper.setPadding(leftInset, topInset, rightInset, bottomPadding);
            return;
        }

        // Released fully closed: the view is parked off screen without any listener callback.
        if(slidingView.getX() >= offScreenX){
            slidingView.setX(offScreenX);

            opened = false;
            getThisViewOffScreen();
            return;
        }

        // With width 1000, a release at X 400 opens and one at X 600 closes.
        if(slidingView.getX() <= openThresholdRatio * offScreenX){
            //perform opening
            animateSlide(true);
        }else{
            //perform closing
            requestSlide(false);
        }
    }

    /**
     * Also sets laidOut, so later layouts stop pushing the view back off screen.
     */
    public void makeVisible() {
        setX(0);
        setVisibility(VISIBLE);
        offScreen = false;
        laidOut = true;
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }
}
