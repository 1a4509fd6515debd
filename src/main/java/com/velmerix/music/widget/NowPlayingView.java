/*
 * Implements a full-screen panel that slides a content sheet up from the bottom. It dims the
 * background in proportion to how far the sheet is open and, with the glass theme on, shifts a
 * blurred image against it. The sheet's position lives in slideY and is moved either by touch,
 * through onInterceptTouchEvent, onTouchEvent and dragBy, or by a ValueAnimator started in
 * slideTo. On release, settleSlide snaps the sheet open or shut, or leaves the outcome to a fling.
 * The sheet holds a reorderable list, a toolbar, a SearchBar that filters the adapter, and a
 * multi-select bar swapped in by circular reveal.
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
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.ThemeActivity;
import com.velmerix.music.adapter.NowPlayingAdapter;
import com.velmerix.music.widget.touch.AdapterDragCallback;
import com.velmerix.music.widget.touch.DragStartListener;

/**
 * The view acts as the DragStartListener passed to its own adapter, so list items can call
 * onStartDrag to begin a reorder drag.
 */
public class NowPlayingView extends RelativeLayout implements DragStartListener {

    /**
     * Holds the current open or close animation so that slideTo can detach and cancel it before
     * starting another.
     */
    private ValueAnimator slideAnimator;
    private NowPlayingListener listener;
    private NowPlayingAdapter adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private Toolbar toolbar;

    private View backgroundClickInterceptor;
    private View slidingView;
    private View contentWrapper;

    private ImageView blurredBackground;
    private TransitionDrawable blurDrawable;

    private LinearLayout multiSelectBar;
    private SearchBar searchBar;
    private GestureDetector gestureDetector;

    /**
     * These are the two ends of the background dim; currentBackgroundColor holds the blend last
     * applied by setBackgroundDim.
     */
    private int transparentColor;
    private int dimColor;
    private int currentBackgroundColor;

    private int mTouchSlop;
    private int minFlingVelocity;
    /**
     * This is the sheet's Y when fully open; the hit-rect test and the blurred background offset
     * also use it, and setContentTopPadding resets it to 0.
     */
    private int topOffset;

    /**
     * screenHeight is this view's own height, refreshed on every layout; slideY is the sheet's
     * current Y, from topOffset (open) to screenHeight (closed).
     */
    private float screenHeight, slideY;
    private boolean isHidden = true;
    /**
     * Stays false until showSlidingView first runs, so until then every layout resets the sheet to
     * its closed position.
     */
    private boolean layoutDone = false;
    private boolean isDragging = false;
    private boolean isFullyOpen = false;

    /**
     * downY is the touch-down Y, compared against the touch slop; lastY is the previous event's Y,
     * so each move drags by the step since the last event.
     */
    private float downY = 0, lastY = 0;

    private final float openDimFraction = 0.4f;
    private final float snapThreshold = 0.7f;   // if dragging above this fraction, it'll open on release


    // Flag to hold off snapping until the fling callback has been called
    private boolean isFlinging = false;

    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    /**
     * animationPhase is 0 while slideTo's animator runs and -1 otherwise; state records whether
     * the last request was an open or a close.
     */
    private final int
            stateOpening = 1, stateClosing = 2,
            stateIdle = 3, stateUndefined = -1, stateNoChange = 0;
    private int state = stateIdle, animationPhase = -1;

    private boolean isOpening = false;

    private int antiAppColor = Color.BLACK;
    private boolean glassThemeEnabled = true;

    // int value of position to scroll to after search bar hidden
    private int scrollPosition = RecyclerView.NO_POSITION;


    /**
     * These callbacks cover the start and end of the open and close animations, the start of a
     * downward drag, and each touch release.
     */
    public interface NowPlayingListener {
        void onCloseStarted();

        void onClosed();

        void onOpenStarted();

        void onOpened();

        void onDragStarted();

        void onTouchReleased();
    }

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    // Custom methods

    private void initViews(Context context) {
        // Inflates the layout into this view, so every findViewById below searches that layout.
        inflate(context, R.layout.now_playing_view, this);

        // Find views
        backgroundClickInterceptor = findViewById(R.id.background_click_interceptor);
        toolbar = findViewById(R.id.now_playing_toolbar);
        slidingView = findViewById(R.id.sliding_view);
        contentWrapper = findViewById(R.id.now_playing_content_wrapper);
        blurredBackground = findViewById(R.id.blurred_background);

        initRecyclerView();

        // Tapping outside the sheet, or on the navigation icon, closes it through the same path as
        // a downward fling.
        backgroundClickInterceptor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlide(false);
            }
        });

        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlide(false);
            }
        });

        toolbar.inflateMenu(R.menu.now_playing_view_appbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The context is cast to PlayerActivity, so this view only works inside one; every
                // item returns true, marking the click as handled.
                switch (item.getItemId()) {
                    default:
                        break;
                    case R.id.action_save: {
                        ((PlayerActivity) getContext()).showSelectionActions();
                        break;
                    }
                    case R.id.action_search: {
                        searchBar.show();
                        break;
                    }
                }

                return true;
            }
        });

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        dimColor = context.getResources().getColor(R.color.dialog_dim_background);
        transparentColor = context.getResources().getColor(R.color.transparent);
        currentBackgroundColor = transparentColor;

        // Only flings faster than twenty times the system minimum count; a minimum of 50 px/s, for
        // example, would need more than 1000 px/s. A negative velocity means upward. Setting
        // isFlinging first makes the settleSlide call for the same ACTION_UP return without
        // snapping.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityY) > minFlingVelocity * 20) {
                    // This is a fling, treat it as a special flag so we don't auto-snap
                    isFlinging = true;

                    if (velocityY < 0) {
                        // Fling up
                        slideTo(true);
                    } else {
                        // Fling down
                        toggleSlide(false);
                    }
                    return true;
                }
                return false;
            }
        });

        searchBar = findViewById(R.id.search_bar);
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String searchTerm) {
                // Every change of the term, including to empty, keeps the adapter in filtered
                // mode.
                adapter.setFilter(true, searchTerm);
            }

            @Override
            public void onSearchOpening() {
                toolbar.setVisibility(INVISIBLE);
            }

            @Override
            public void onSearchClosing() { }

            // The toolbar fades back in over 100 ms and the filter is dropped. If a position was
            // stored, the list jumps to it with zero offset, so that row sits at the top.
            @Override
            public void onSearchClosed() {
                toolbar.setAlpha(0);
                toolbar.setVisibility(VISIBLE);
                toolbar.animate().alpha(1f).setDuration(100).start();
                adapter.setFilter(false, null);

                if (scrollPosition != RecyclerView.NO_POSITION)
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, 0);

            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button here only clears the adapter's selection.
                adapter.clearSelection();
            }
        });


        findViewById(R.id.multi_select_more_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerActivity) getContext()).showSelectedSongsSheet();
            }
        });

    }

    /**
     * Parks the whole view below its own height and hides it; isHidden then tells slideTo to bring
     * it back before animating.
     */
    private void getThisViewOffScreen() {
        setY(screenHeight);
        setVisibility(INVISIBLE);
        isHidden = true;
    }

    /**
     * Called with the open fraction from slideTo and dragBy. ArgbEvaluator interpolates each ARGB
     * channel separately, so alpha rises together with colour.
     */
    private void setBackgroundDim(float frac) {
        // Linearly interp, 0 = transparent, 1 = fully dimmed
        currentBackgroundColor = (int) argbEvaluator.evaluate(frac, transparentColor, dimColor);
        setBackgroundColor(currentBackgroundColor);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.now_playing_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);
        // The context must be a ThemeActivity. Its inverted glass setting and its highlight
        // colours go to the adapter, which also receives this view as its drag starter.
        ThemeActivity themeActivity = ((ThemeActivity) getContext());

        adapter = new NowPlayingAdapter(
                themeActivity,
                this,
                !themeActivity.isGlassTheme(),
                themeActivity.getCurrentSongHighlightColor(),
                themeActivity.getMultiSelectedHighlightColor()
        );

        // Stable ids let the RecyclerView keep each item's identity across adapter notifications.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // AdapterDragCallback links ItemTouchHelper's move gestures to the adapter; attaching it
        // is what lets onStartDrag begin drags.
        AdapterDragCallback adapterDragCallback = new AdapterDragCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(adapterDragCallback);

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    // Public methods

    public void setMultiSelectMode(boolean multiSelectMode) {
        // The mode is stored before animating, so the end listener of an earlier close animation
        // sees the new value.
        this.multiSelectMode = multiSelectMode;

        // Entering the mode hides whichever bar is up, the search bar if shown or else the
        // toolbar, at once; leaving restores it only after the reveal has closed.
        if (multiSelectMode) {
            if (searchBar.isVisible()) {
                searchBar.setVisibility(INVISIBLE);
            } else {
                toolbar.setVisibility(INVISIBLE);
            }
        }
        Animator animator;

        if (multiSelectMode) {
            // The reveal is centred on the bar's right edge at mid-height, and its radius reaches
            // the far left corner. For a 1080 by 112 px bar, cx = 1080, cy = 56 and the radius is
            // about 1081.5.
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            float radius = (float) Math.hypot(cx, cy);

            animator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0, radius);
            multiSelectBar.setVisibility(VISIBLE);
        } else {
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            float radius = (float) Math.hypot(cx, cy);
            animator = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, radius, 0);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // If multi-select was turned back on during this 150 ms animation, the bar
                    // stays visible and nothing is swapped back.
                    if (NowPlayingView.this.multiSelectMode) {
                        return;
                    }
                    multiSelectBar.setVisibility(INVISIBLE);

                    if (searchBar.isVisible()) {
                        searchBar.setVisibility(VISIBLE);
                    } else {
                        toolbar.setVisibility(VISIBLE);
                    }
                }
            });
            animator.setDuration(150);
        }

        animator.start();
    }

    /**
     * Animates from wherever slideY currently is to topOffset (open) or screenHeight (closed), so
     * a partly dragged sheet continues from where it was left.
     */
    public void slideTo(final boolean isOpeningParam) {
        if (isHidden) {
            showSlidingView();
        }
        isOpening = isOpeningParam;
        animationPhase = 0;

        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which for
        // an old close would hide the view and call onClosed in the middle of the new animation.
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
        }
        float slidingViewDestY = isOpeningParam ? topOffset : screenHeight;

        slideAnimator = ValueAnimator.ofFloat(slideY, slidingViewDestY);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Update the background fade
                slideY = (float) animation.getAnimatedValue();

                // This is the open fraction: with screenHeight 2000 and slideY 500, frac = 0.75,
                // so the dim is three quarters of the way to dimColor.
                float frac = (screenHeight - slideY) / screenHeight;
                setBackgroundDim(frac);

                slidingView.setY(slideY);

                // The blurred image moves opposite to the sheet. At slideY = topOffset its Y is 0;
                // at slideY = 2000 with topOffset 0 its Y is -2000.
                if (glassThemeEnabled) {
                    blurredBackground.setY(-slideY + topOffset);
                }
            }
        });

        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationPhase = -1;

                // Only a finished close takes the view off screen; the search bar is then hidden
                // as well, after onClosed.
                if (!isOpeningParam)
                    getThisViewOffScreen();

                if (listener != null) {
                    if (isOpeningParam) {
                        listener.onOpened();
                    } else {
                        listener.onClosed();
                    }
                }

                if (!isOpeningParam && searchBar.isVisible()) {
                    searchBar.hide();
                }

                // isFullyOpen and state are updated last, after the listeners have run.
                isFullyOpen = isOpeningParam;
                state = stateIdle;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    if (isOpeningParam) {
                        // onOpenStarted is skipped when the sheet is already fully open, as when a
                        // short drag from the open position snaps back open.
                        if (!isFullyOpen)
                            listener.onOpenStarted();
                    } else
                        listener.onCloseStarted();
                }
            }
        });

        // Opening decelerates over 400 ms; closing accelerates over 200 ms.
        slideAnimator.setInterpolator(isOpeningParam ? new LinearOutSlowInInterpolator() : new FastOutLinearInInterpolator());

        int duration = isOpeningParam ? 400 : 200;

        slideAnimator.setDuration(duration);
        slideAnimator.start();
    }

    /**
     * With showPlayButton true the sheet always opens. A close request is dropped while an
     * animation runs and the last request was already a close, so repeated taps do not restart the
     * close.
     */
    public void toggleSlide(boolean showPlayButton) {
        boolean toOpen;

        if (showPlayButton) {
            toOpen = true;
            state = stateOpening;
        } else {
            if (!(animationPhase == -1) && state == stateClosing) {
                return;
            }
            toOpen = false;
            state = stateClosing;
        }
        slideTo(toOpen);
    }

    // Interface Methods

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    // Setters

    public void setContentTopPadding(int paddingTop) {
        // topOffset is set to 0 whatever the argument, so the sheet opens to Y 0; the padding goes
        // on the content wrapper instead.
        topOffset = 0;
        contentWrapper.setPadding(0, paddingTop, 0, 0);
    }

    public void setRecyclerBottomMargin(int margin) {
        ((LayoutParams) recyclerView.getLayoutParams()).bottomMargin = margin;
    }

    //Getters

    public NowPlayingAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SearchBar getSearchBar() {
        return searchBar;
    }

    // Interception and overridden touch event methods

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();

        switch (action) {
            // Both points are recorded even when interception is refused, because onTouchEvent's
            // first move measures from lastY.
            case MotionEvent.ACTION_DOWN: {
                downY = ev.getY();
                lastY = downY;
                // Cant interrupt manually if animating animation
                if (animationPhase != -1)
                    return false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // starts sliding if moved up/down

                if (animationPhase != -1)
                    return false;

                // Once a drag has begun, every further event is taken from the children.
                if (isDragging)
                    return true;

                float yDiff = ev.getY() - downY;

                if (Math.abs(yDiff) > mTouchSlop) {
                    // Moved up/down

                    Rect rect = new Rect();
                    recyclerView.getHitRect(rect);

                    rect.offset(0, topOffset);

                    if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
                        // Not touching the recycler view, intercept the touch event
                        isDragging = true;

                        // Only notify if downward drag
                        if (yDiff > 0 && listener != null)
                            listener.onDragStarted();

                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // screenHeight follows this view's height on every layout.
        screenHeight = getHeight();

        // Before the first showSlidingView, every layout puts the view, the sheet and the blurred
        // image at the closed position.
        if (!layoutDone) {
            // Initial values
            setY(screenHeight);
            blurredBackground.setY(-screenHeight);
            slideY = screenHeight;
            slidingView.setY(slideY);
            isHidden = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // The gesture detector sees every event first, so on ACTION_UP its onFling can set
        // isFlinging before settleSlide runs.
        gestureDetector.onTouchEvent(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                settleSlide();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (slidingView == null)
                    break;

                // Moves by the change since the previous event, not since touch-down.
                float diffY = event.getY() - lastY;
                lastY = event.getY();
                dragBy(diffY);
                return true;
            }
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setContentMargins(int left, int right, int bottom) {
        LayoutParams lp = (LayoutParams) contentWrapper.getLayoutParams();
        lp.leftMargin = left;
        lp.rightMargin = right;
        lp.bottomMargin = bottom;
    }

    /**
     * Clamps the new Y to the range topOffset to screenHeight: with screenHeight 2000, a Y of 1990
     * plus a step of 30 stops at 2000. Unlike slideTo, this never hides the view; settleSlide does
     * that on release.
     */
    public void dragBy(float yDiff) {
        slideY = slidingView.getY() + yDiff;

        if (slideY <= topOffset)
            slideY = topOffset;

        if (slideY >= screenHeight)
            slideY = screenHeight;

        float frac = (screenHeight - slideY) / screenHeight;
        setBackgroundDim(frac);

        slidingView.setY(slideY);
        if (glassThemeEnabled)
        blurredBackground.setY(-slideY + topOffset);
    }

    public void setAntiAppBackground(int antiAppColor) {
        this.antiAppColor = antiAppColor;
        // Tints the navigation icon and the first menu item's icon, so both must have icons set.
        toolbar.getNavigationIcon().setColorFilter(antiAppColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.getMenu().getItem(0).getIcon().setColorFilter(antiAppColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Once the 200 ms cross-fade has run, replaces the transition with its second layer alone.
     */
    private Runnable blurRunnable = new Runnable() {
        @Override
        public void run() {
            blurredBackground.setImageDrawable(blurDrawable.getDrawable(1));
        }
    };

    public void setBlurBackgroundDrawable(TransitionDrawable blurDrawable) {
        this.blurDrawable = blurDrawable;
        blurredBackground.setImageDrawable(blurDrawable);
        this.blurDrawable.startTransition(200);

        // Without a handler, as when the view is detached, the swap is skipped and the
        // TransitionDrawable stays set. Removing the pending runnable first means rapid calls
        // leave only the latest one queued.
        if (getHandler() != null) {
            // Once the transition is over, show only its final drawable
            getHandler().removeCallbacks(blurRunnable);
            getHandler().postDelayed(blurRunnable, 200);
        }
    }

    public void setEmptyState(boolean on) {
        if (on) {
            findViewById(R.id.empty_state_message).setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            findViewById(R.id.empty_state_message).setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    public void setFlingingNowPlayingView(boolean b) {
        isFlinging = b;
    }

    /**
     * Jumps the sheet to its open or closed Y with no animation, no dim update and no listener
     * calls.
     */
    public void setFullySlid(boolean b) {
        slideY = b ? topOffset : screenHeight;
        slidingView.setY(slideY);
    }

    public void setGlassThemeEnabled(boolean glassThemeEnabled) {
        this.glassThemeEnabled = glassThemeEnabled;
    }

    public void setListener(NowPlayingListener listener) {
        this.listener = listener;
    }

    // Set the position to scroll to upon search bar closing

    public void setScrollToPositionAfterSearchBarHidden(int position) {
        scrollPosition = position;
    }

    public void setSlidingNowPlayingView(boolean b) {
        isDragging = b;
    }

    public boolean isOpening() {
        return isOpening;
    }

    /**
     * onTouchReleased always fires first, even when a fling follows.
     */
    public void settleSlide() {
        if (listener != null) {
            listener.onTouchReleased();
        }

        if (isFlinging) {
            isFlinging = false;
            isDragging = false;
            // Next slide will occur by fling callback
            return;
        }
        isDragging = false;

        // A sheet dragged to either bound settles without animation. At the bottom the whole view
        // is hidden, but onClosed is not called here.
        if (slidingView.getY() <= topOffset) {
            slidingView.setY(topOffset);

            isFullyOpen = true;

            if (listener != null) {
                listener.onOpened();
            }
        } else if (slidingView.getY() >= screenHeight) {
            slidingView.setY(screenHeight);

            isFullyOpen = false;

            getThisViewOffScreen();
        } else if (slidingView.getY() <= screenHeight * snapThreshold) {
            slideTo(true);
        } else {
            toggleSlide(false);
        }
    }

    /**
     * Brings the whole view on screen and marks layout as done, so later layouts keep the sheet
     * where it is.
     */
    public void showSlidingView() {
        setY(0);
        setVisibility(VISIBLE);
        isHidden = false;
        layoutDone = true;
    }

    public boolean isHidden() {
        return isHidden;
    }

    // Multiselection

    private boolean multiSelectMode = false;

}
