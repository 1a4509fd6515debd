package com.velmerix.music.artwork;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velmerix.music.media.AlbumArtLoader;

/**
 * Bitmap and colour helpers for artwork: scaled decoding, colour shading and blurring.
 */
public class ArtworkDecoder {

    /**
     * Decodes the embedded art of the song with this media id at about size by size, or returns
     * null when the song has none. With scaleToSize, a larger result is scaled down to size by size.
     */
    public static Bitmap decodeFromPath(Context context, String mediaId, int size, boolean scaleToSize) {
        Bitmap bitmap = AlbumArtLoader.loadAlbumArt(context, mediaId, size, size);

        if (bitmap != null && scaleToSize && bitmap.getWidth() > size)
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

        return bitmap;
    }

    public static Bitmap decodeResourceScaled(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Multiplies the colour's brightness by factor: below 1 darkens, above 1 brightens. Alpha is
     * kept.
     */
    public static int darken(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.min(1f, hsv[2] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns a blurred copy of the bitmap: a box blur of the given radius, run three times each
     * way, which comes close to a gaussian blur.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1)
            return result;

        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            boxBlur(temp, pixels, w, h, radius, false);
        }

        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, with edges clamped.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int p1 = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                int p0 = in[index(line, clamp(i - radius, length), w, horizontal)];
                a += (p1 >>> 24) - (p0 >>> 24);
                r += ((p1 >> 16) & 0xFF) - ((p0 >> 16) & 0xFF);
                g += ((p1 >> 8) & 0xFF) - ((p0 >> 8) & 0xFF);
                b += (p1 & 0xFF) - (p0 & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
