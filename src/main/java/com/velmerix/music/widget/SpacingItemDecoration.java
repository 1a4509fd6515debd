/*
 * Adds spacing around RecyclerView items, either equally on all sides or, for two columns, with a
 * wide outer margin on the left of even positions and on the right of odd ones.
 */
package com.velmerix.music.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private boolean uniform;
    private int spacing;

    public SpacingItemDecoration(boolean uniform, int spacing) {
        this.uniform = uniform;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (uniform) {
            // Half the spacing on each side adds up to one full spacing between neighbours.
            outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        } else {
            int position = parent.getChildAdapterPosition(view);
            // With spacing 16, even items get 16 on the left and 4 elsewhere, and odd items get 16
            // on the right. NO_POSITION (−1) gives −1 % 2 = −1, so it takes the odd branch.
            if (position % 2 == 0) {
                outRect.set(spacing, spacing / 4, spacing / 4, spacing / 4);
            } else {
                outRect.set(spacing / 4, spacing / 4, spacing, spacing / 4);
            }
        }
    }

}
