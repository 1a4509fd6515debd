package com.velmerix.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutSquare extends LinearLayout {

    public LinearLayoutSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Uses the width spec for both dimensions to keep the layout square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so children are measured in a square as wide as the layout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
