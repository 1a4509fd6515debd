package com.velmerix.music.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.velmerix.music.media.AlbumArtLoader;

public class PathUtils {

    /**
     * The file path behind a file or content uri, or null when it can't be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();

        return AlbumArtLoader.getDataPath(context, uri);
    }
}
