/*
 * Applies the same uniform or two-column spacing as SpacingItemDecoration, but only to item views
 * whose R.id.KEY_VIEW_TYPE tag is 2. Every other view keeps the zero offsets set by the base call.
 */
package com.velmerix.music.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.R;

public class TagSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private boolean uniform;
    private int spacing;

    public TagSpacingItemDecoration(boolean uniform, int spacing) {
        this.uniform = uniform;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        Object viewTypeTag = view.getTag(R.id.KEY_VIEW_TYPE);
        // When present, the tag must be an Integer, since the cast throws for any other type. Even
        // and odd are judged by adapter position among all items, not only among type-2 items.
        if (viewTypeTag != null && (int) viewTypeTag == 2) {
            if (uniform) {
                outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            } else {
                int position = parent.getChildAdapterPosition(view);
                if (position % 2 == 0) {
                    outRect.set(spacing, spacing / 4, spacing / 4, spacing / 4);
                } else {
                    outRect.set(spacing / 4, spacing / 4, spacing, spacing / 4);
                }
            }
        }
    }

}
