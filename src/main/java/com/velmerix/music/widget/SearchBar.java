/*
 * Shows and hides a search field with a circular reveal centred near the bar's right edge, and
 * reports each open, close and text change to one listener. isShown is switched at the start of
 * show and hide. The text watcher and the close animation both check it, so events arriving after
 * the state has changed are dropped.
 */
package com.velmerix.music.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velmerix.music.R;
import com.velmerix.music.util.UiUtils;

/*
 * The search bar - uses circular reveal for opening/closing
 * Uses an edit text for the user to input a search term
 * Any search action should occur on the listener (below)'s onSearchTermChanged method
 */

public class SearchBar extends LinearLayout {

    public interface SearchBarListener {

        void onSearchTermChanged(String searchTerm);

        void onSearchOpening();

        void onSearchClosing();

        void onSearchClosed();
    }

    /**
     * True from show() until hide(), and set before either animation finishes.
     */
    private boolean isShown = false;

    private EditText searchField;
    private SearchBarListener listener;
    private int revealInset;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /*
     * private methods
     */
    private void initViews(Context context) {
        inflate(context, R.layout.search_bar, this);
        searchField = findViewById(R.id.search_field);
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        findViewById(R.id.clear_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while hidden are ignored, which keeps hide()'s own text reset from
                // sending an empty search term.
                if (listener != null && isShown) {
                    listener.onSearchTermChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The reveal centre sits this far in from the right edge.
        revealInset = getResources().getDimensionPixelSize(R.dimen.sixteen_dp);
    }

    /*
     * Public Methods
     */

    public String getSearchTerm() {
        return searchField.getText().toString();
    }

    // Circular reveal to close the search bar
    public void hide() {
        isShown = false;

        // The close starts from the radius that reaches the far left corner. For a 720 by 56 px
        // bar with a 48 px inset, cx = 672, cy = 28 and the radius is about 672.6.
        int cx = getWidth() - revealInset;
        int cy = getHeight() / 2;
        float initialRadius = (float) Math.hypot(cx, cy);

        Animator animator = ViewAnimationUtils.createCircularReveal(
                this, cx, cy, initialRadius, 0
        );

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A show() during the 150 ms close keeps the bar visible and suppresses
                // onSearchClosed.
                if (isShown) {
                    return;
                }
                setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onSearchClosed();
                }
            }
        });

        animator.setDuration(150);

        if (listener != null) {
            listener.onSearchClosing();
        }
        animator.start();
        // The text is cleared after isShown is false, so the watcher does not forward it.
        searchField.setText("");
    }

    public boolean isVisible() {
        return isShown;
    }

    public void setListener(SearchBarListener listener) {
        this.listener = listener;
    }

    // Circular reveal to show the search bar
    public void show() {
        isShown = true;

        int cx = getWidth() - revealInset;
        int cy = getHeight() / 2;

        float initialRadius = 0;
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator revealAnim = ViewAnimationUtils.createCircularReveal(
                this, cx, cy, initialRadius, finalRadius);

        // The bar is made visible before the reveal starts. The reveal runs at the default
        // duration, and the soft keyboard is then requested for the field.
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onSearchOpening();
        }

        revealAnim.start();

        UiUtils.showSoftKeyboard(getContext(), searchField);
    }
}
