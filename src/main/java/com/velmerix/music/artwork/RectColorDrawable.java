/*
 * Fills its whole bounds with one paint. setColor sets the paint to the input at half its HSV
 * brightness, and each change to colour, alpha or filter calls invalidateSelf.
 */
package com.velmerix.music.artwork;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A page background for the glass theme: a plain rectangle in the artwork colour darkened by
 * half.
 */
public class RectColorDrawable extends Drawable {

    /**
     * Protected so subclasses can draw other shapes with the same colour, alpha and filter.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectColorDrawable(Resources resources) {
    }

    public Drawable setColor(int color) {
        // Hue and alpha are kept: 0xFF4DB6AC has a brightness of about 0.71 and comes out at about
        // 0.36.
        paint.setColor(ArtworkDecoder.darken(color, 0.5f));
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
