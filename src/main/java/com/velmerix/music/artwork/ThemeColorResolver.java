package com.velmerix.music.artwork;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Makes the glass theme's dialog background from the artwork colour: a rounded panel in the
 * colour darkened by half, the same shade as the tinted pages behind it, so light text stays
 * readable.
 */
public class ThemeColorResolver {

    private final float cornerRadius;

    public ThemeColorResolver(Resources resources) {
        cornerRadius = 8 * resources.getDisplayMetrics().density;
    }

    public Drawable setColor(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(ArtworkDecoder.darken(color, 0.5f));
        return drawable;
    }
}
