package com.velmerix.music.artwork;

/**
 * A fixed set of colours for list art backgrounds. The same key always gives the same colour;
 * any int works as a key, negative hash codes included.
 */
public class ColorPalette {

    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE, 0xFFDCE775
    };

    public ColorPalette() {
    }

    public int colorAt(int key) {
        return COLORS[Math.floorMod(key, COLORS.length)];
    }

    /**
     * Keys the colour on a decimal integer string, or on fallbackKey when the text is not one.
     */
    public int colorAt(String key, int fallbackKey) {
        try {
            return colorAt(Integer.valueOf(key));
        } catch (NumberFormatException e) {
            return colorAt(fallbackKey);
        }
    }
}
