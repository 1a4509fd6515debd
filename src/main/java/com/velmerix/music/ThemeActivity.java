/*
 * Chooses one of three themes from the "current_theme" key in the "settings_prefs" preferences and
 * caches that theme's colour attributes for the activities built on it. onCreate applies the
 * matching style and reads the colours before calling super.onCreate, so subclasses can use the
 * getters as soon as their own super.onCreate returns.
 */
package com.velmerix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends AppCompatActivity {

    /**
     * Holds "glass" until onCreate reads the stored choice.
     */
    private String currentTheme = "glass";

    /**
     * These starting values apply only until onCreate replaces them with the theme's attribute
     * values.
     */
    private int appBackgroundColor = 0xff111111, antiAppBackgroundColor;
    private int colorPrimary = 0xff000000, colorAccent = 0xff000000, textColorPrimary = 0xffffffff;
    private int currentSongHighlightColor = 0x12ffffff, multiSelectedHighlightColor = 0x20ffffff;

    public ThemeActivity() {
    }

    /**
     * Pairs each stored key with a display name taken from theme_names by position, so that array
     * needs at least three entries in glass, simple_light, simple_dark order.
     */
    public static List<Pair<String, String>> getThemeChoices(Context context) {
        List<Pair<String, String>> themeChoices = new ArrayList<>();
        String[] names = context.getResources().getStringArray(R.array.theme_names);
        themeChoices.add(new Pair<>("glass", names[0]));
        themeChoices.add(new Pair<>("simple_light", names[1]));
        themeChoices.add(new Pair<>("simple_dark", names[2]));
        return themeChoices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentTheme = getSharedPreferences("settings_prefs", MODE_PRIVATE).
                getString("current_theme", "glass");
        // The glass theme keeps the style the activity already has. An unknown stored value falls
        // back to the Glass style, yet isGlassTheme still returns false for it.
        if (!currentTheme.equals("glass")) {
            int themeResId;
            switch (currentTheme) {
                case "glass":
                    themeResId = R.style.AppTheme_DarkStatusBar_Glass;
                    break;
                case "simple_dark":
                    themeResId = R.style.AppTheme_DarkStatusBar_Dark;
                    break;
                case "simple_light":
                    themeResId = R.style.AppTheme_Light;
                    break;
                default:
                    themeResId = R.style.AppTheme_DarkStatusBar_Glass;
            }
            setTheme(themeResId);
        }

        // Each index used below follows the position of its attribute in this array; the second
        // argument to getColor is used when the theme does not define that attribute.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.appBackground,
                R.attr.antiAppBackground, R.attr.colorPrimary, R.attr.colorAccent,
                R.attr.textColorPrimary, R.attr.currentSongHightlightBackground,
                R.attr.multiSelectedItemHightlightBackground});
        appBackgroundColor = a.getColor(0, 0xff000000);
        antiAppBackgroundColor = a.getColor(1, 0xff000000);
        colorPrimary = a.getColor(2, 0xff000000);
        colorAccent = a.getColor(3, 0xff000000);
        textColorPrimary = a.getColor(4, 0xffffffff);
        currentSongHighlightColor = a.getColor(5, 0x12ffffff);
        multiSelectedHighlightColor = a.getColor(6, 0x20ffffff);
        a.recycle();
        // setTheme has to run before the superclass creates its views, so this call comes last.
        super.onCreate(savedInstanceState);
    }

    public String getCurrentTheme() {
        return currentTheme;
    }

    public boolean isSimpleLightTheme() {
        return currentTheme.equals("simple_light");
    }

    public boolean isSimpleDarkTheme() {
        return currentTheme.equals("simple_dark");
    }

    public boolean isGlassTheme() {
        return currentTheme.equals("glass");
    }

    public int getAppBackgroundColor() {
        return appBackgroundColor;
    }

    public int getAntiAppBackgroundColor() {
        return antiAppBackgroundColor;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public int getTextColorPrimary() {
        return textColorPrimary;
    }

    public int getCurrentSongHighlightColor() {
        return currentSongHighlightColor;
    }

    public int getMultiSelectedHighlightColor() {
        return multiSelectedHighlightColor;
    }
}
