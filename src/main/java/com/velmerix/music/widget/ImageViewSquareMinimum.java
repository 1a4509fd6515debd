package com.velmerix.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewSquareMinimum extends AppCompatImageView {

    LayoutInflater layoutInflater;

    public ImageViewSquareMinimum(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {

    }

    // Measures both dimensions with the smaller of the two specs.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This compares the packed MeasureSpec ints, mode bits included, so a spec with a smaller
        // mode can win even when its size is larger.
        int minimumSpec = Math.min(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(minimumSpec, minimumSpec);
    }

}
