/*
 * A seek bar whose progress track and thumb share one tint, which starts as the app's accent
 * color. The tint can be switched to another color either at once or through a 200 ms blend.
 * currentColor records the tint last applied, so each new animation starts from wherever the
 * previous one stopped.
 */
package com.velmerix.music.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.velmerix.music.R;

public class ColorAnimatableSeekBar extends AppCompatSeekBar {

    private int accentColor;
    private ValueAnimator colorAnimator;
    private int currentColor = Color.WHITE;
    private Drawable progressDrawable;
    private Drawable thumbDrawable;

    public ColorAnimatableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        accentColor = getResources().getColor(R.color.colorAccent);
        currentColor = accentColor;

        // Both drawables are fetched once and reused by every later tint change; SRC_ATOP recolors
        // only the pixels they draw.
        progressDrawable = getProgressDrawable();
        progressDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

        thumbDrawable = getThumb();
        thumbDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

    }

    public void setColorAnimated(int color, boolean animate) {

        // Cancelling first stops an earlier animation from overwriting the new color with its
        // remaining frames.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }

        if (animate) {

            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, color);

            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // Storing each frame's value lets the next animation, after a cancel, start
                    // from the color actually on screen.
                    currentColor = (Integer) animation.getAnimatedValue();

                    progressDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
                    thumbDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

                }
            });

            colorAnimator.setDuration(200L);
            colorAnimator.start();

        } else {

            currentColor = color;

            progressDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
            thumbDrawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

        }

    }

}
