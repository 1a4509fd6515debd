/*
 * Fills a path instead of the whole rect, using the inherited paint and its darkened colour. The
 * path is rebuilt whenever the bounds change, with rounded top corners and square bottom ones.
 */
package com.velmerix.music.artwork;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A bottom sheet background for the glass theme: RectColorDrawable with rounded top corners.
 */
public class PathRoundRectDrawable extends RectColorDrawable {

    private final Path path = new Path();
    private final float radius;

    public PathRoundRectDrawable(Resources resources) {
        super(resources);
        // 16 dp in pixels: at density 2 this is 32 px.
        radius = 16 * resources.getDisplayMetrics().density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        path.addRoundRect(new RectF(bounds),
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
