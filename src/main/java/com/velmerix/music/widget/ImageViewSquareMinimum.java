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

        // This compares the sizes of the specs; an unspecified side defers to the other one.
        int minimumSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            minimumSpec = widthMeasureSpec;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            minimumSpec = heightMeasureSpec;
        } else {
            minimumSpec = MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec)
                    ? widthMeasureSpec : heightMeasureSpec;
        }

        super.onMeasure(minimumSpec, minimumSpec);
    }

}
