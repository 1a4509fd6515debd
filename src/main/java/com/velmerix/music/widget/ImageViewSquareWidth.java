/*
 * An image view that measures its height with the width spec, so its height follows its width.
 */
package com.velmerix.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewSquareWidth extends AppCompatImageView {

    LayoutInflater layoutInflater;

    public ImageViewSquareWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {

    }

    // Uses the width spec for both dimensions to keep the view square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY width of 300 px the height is also held to exactly 300 px; under
        // AT_MOST, both sides share the same upper bound.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
