/*
 * ThemeActivity reads `current_theme` from `settings_prefs` when created and exposes colour
 * getters for that theme. Each test writes the key, creates the activity and checks the theme flag
 * and the exact ARGB values the getters return.
 */
package com.velmerix.music;

import static org.junit.Assert.*;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private ThemeActivity startWithTheme(String theme) {
        // The commit is synchronous, so the value is stored before onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .edit().putString("current_theme", theme).commit();
        // Only create() is run; the theme values are expected to be read by then, without start or
        // resume.
        return Robolectric.buildActivity(ThemeActivity.class).create().get();
    }

    @Test
    public void lightThemeColoursAreRead() {
        ThemeActivity a = startWithTheme("simple_light");
        assertTrue(a.isSimpleLightTheme());
        assertEquals(0xFFFAFAFA, a.getAppBackgroundColor());
        assertEquals(0xFF00897B, a.getColorAccent());
        assertEquals(0xFF212121, a.getTextColorPrimary());
    }

    @Test
    public void glassThemeColoursAreRead() {
        ThemeActivity a = startWithTheme("glass");
        assertTrue(a.isGlassTheme());
        assertEquals(0xFF1A2433, a.getAppBackgroundColor());
        assertEquals(0xFF4FC3F7, a.getColorAccent());
        assertEquals(0x554FC3F7, a.getMultiSelectedHighlightColor());
    }
}
