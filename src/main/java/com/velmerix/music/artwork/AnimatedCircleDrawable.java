/*
 * Draws a filled circle in the middle of its bounds, sized to the shorter side. setColorAnimated
 * either sets the paint colour at once or fades it to the new colour over 300 ms with a
 * ValueAnimator. Every colour change ends in invalidateSelf so the host redraws.
 */
package com.velmerix.music.artwork;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle behind the play button, whose colour can fade to a new one.
 */
public class AnimatedCircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    public AnimatedCircleDrawable(Resources resources) {
    }

    public void setColorAnimated(int color, boolean animate) {
        // Stops a running fade first, so two animators never write the paint colour in turn.
        if (animator != null)
            animator.cancel();

        if (!animate) {
            paint.setColor(color);
            invalidateSelf();
            return;
        }

        // The fade starts from the paint's current colour, so a fade cut short by a new call
        // carries on from the shade already shown. ArgbEvaluator blends each channel, alpha
        // included.
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), paint.getColor(), color);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                paint.setColor((Integer) animation.getAnimatedValue());
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side: bounds of 100 by 60 give a radius of 30 at the
        // centre of the bounds.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are never drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
