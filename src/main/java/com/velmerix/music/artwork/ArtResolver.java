package com.velmerix.music.artwork;

import androidx.annotation.DrawableRes;

import com.velmerix.music.R;

/**
 * Picks the bundled fallback art for a media id, for songs that carry no artwork of their own.
 * Any int works as an id, -1 and other negatives included.
 */
public class ArtResolver {

    private static final int[] THUMBS = {
            R.drawable.fallback_art_0, R.drawable.fallback_art_1,
            R.drawable.fallback_art_2, R.drawable.fallback_art_3
    };

    private static final int[] SMALL_THUMBS = {
            R.drawable.fallback_art_small_0, R.drawable.fallback_art_small_1,
            R.drawable.fallback_art_small_2, R.drawable.fallback_art_small_3
    };

    public ArtResolver() {
    }

    @DrawableRes
    public int thumbAt(int mediaId) {
        return THUMBS[Math.floorMod(mediaId, THUMBS.length)];
    }

    @DrawableRes
    public int smallThumbAt(int mediaId) {
        return SMALL_THUMBS[Math.floorMod(mediaId, SMALL_THUMBS.length)];
    }
}
