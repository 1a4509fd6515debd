package com.velmerix.music.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class LayoutUtils {

    /**
     * True when the window is wider than tall, where the screens use their side-by-side
     * (landscape) layout.
     */
    public static boolean usesCompactLayout(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }
}
