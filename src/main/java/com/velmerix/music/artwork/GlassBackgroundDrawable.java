package com.velmerix.music.artwork;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * A dialog window background: the given drawable drawn inset by the given margins, so the
 * dialog keeps a gap to the screen edges.
 */
public class GlassBackgroundDrawable extends InsetDrawable {

    public GlassBackgroundDrawable(Drawable drawable, int insetLeft, int insetTop, int insetRight, int insetBottom) {
        super(drawable, insetLeft, insetTop, insetRight, insetBottom);
    }
}
