/*
 * Shows the about screen. onCreate chooses system bar flags and colors from the theme and API
 * level, then inflates the layout and sets up the toolbar. After that, initViews tints the up
 * icon, installs an insets listener and opens the licenses activity from the open-source button.
 * In the glass theme the background becomes a RectColorDrawable in the color passed by the
 * starting intent. adjustContentMargins then moves the content clear of the screen inset once real
 * insets arrive.
 */
package com.velmerix.music;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.velmerix.music.artwork.RectColorDrawable;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

public class AboutActivity extends GlassActivity {
    /**
     * Read once in onCreate before any view exists; the background, the insets listener and the
     * navigation bar color all branch on it.
     */
    private boolean glassEnabled;
    private boolean lightStatusBar;
    private Toolbar toolbar;
    private LinearLayout contentWrapper;
    /**
     * Becomes true only on Android 8.0 and higher, the only case where onCreate colors the
     * navigation bar.
     */
    private boolean navBarColorEnabled = false;

    private void initViews() {
        // Falls back to black when the theme lacks antiAppBackground; recycle returns the
        // TypedArray to the system once the color is read.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
        int antiBackground = a.getColor(0, Color.BLACK);
        a.recycle();

        // Change Toolbar navigation icon color
        Drawable navIcon = toolbar.getNavigationIcon();
        // mutate keeps the tint from leaking into other drawables that share this icon's state;
        // the icon is there because onCreate enabled home-as-up before calling initViews.
        navIcon.mutate().setColorFilter(antiBackground, PorterDuff.Mode.SRC_ATOP);

        // Adjust content margins once window insets with a top inset arrive
        contentWrapper = findViewById(R.id.content_wrapper);
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets with no top inset are returned without reaching v.onApplyWindowInsets, so
                // neither the view's default handling nor the margin change runs for them.
                if (insets.getSystemWindowInsetTop() == 0)
                    return insets;
                v.onApplyWindowInsets(insets);
                if (glassEnabled)
                    adjustContentMargins();
                return insets;
            }
        });

        if (glassEnabled) {
            // The caller's "color" extra tints the blurred background; 0xFF222222 is used when the
            // extra is absent.
            int color = getIntent().getIntExtra("color", 0xFF222222);
            View blurred_background = findViewById(R.id.blurred_background);
            blurred_background.setBackground(new RectColorDrawable(getResources()).setColor(color));
        }

        findViewById(R.id.open_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, OssLicensesMenuActivity.class));
            }
        });
    }

    private void adjustContentMargins() {
        Window window = getWindow();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentWrapper.getLayoutParams();
        // In the compact layout the inset becomes the right margin, otherwise the bottom margin;
        // whichever margin is not set keeps its layout value.
        if (usesCompactLayout())
            params.rightMargin = getScreenInset();
        else
            params.bottomMargin = getScreenInset();
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds under the system
        // bars, which is why the content needs the margin set above.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both theme flags must be known before the bar setup below branches on them.
        glassEnabled = isGlassTheme();
        lightStatusBar = isSimpleLightTheme();

        Window window = getWindow();
        // Status bar text icon color handle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Code for Android 8.0 and higher
            navBarColorEnabled = true;
            // On 8.0 and higher a light theme adds the light status and navigation bar flags for
            // dark bar icons; every branch uses LAYOUT_STABLE with LAYOUT_FULLSCREEN so content
            // lies under the status bar.
            if (lightStatusBar) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Code for Android 6.0 and higher
            if (lightStatusBar) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Code for Android 5.0 to 6.0
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // The light status bar flag only exists from 6.0, so on 5.x a light theme gets the
            // solid statusbarColorLightLollipop color instead of a transparent bar.
            if (!lightStatusBar) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }
        }
        // On 6.0 and higher the status bar ends up transparent whichever branch ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.setStatusBarColor(Color.TRANSPARENT);

        // Handle the color of the navigation bar
        if (navBarColorEnabled) {
            // A light theme gets a white navigation bar, the glass theme keeps the system default,
            // and other themes use the app background color.
            if (lightStatusBar) {
                window.setNavigationBarColor(Color.WHITE);
            } else if (!glassEnabled) {
                window.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        // Inflated after the window flags and before any findViewById, including the toolbar
        // lookup and initViews.
        setContentView(R.layout.activity_about);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Needs the toolbar, the action bar and the content view set up above.
        initViews();
    }
}
