/*
 * Shows and edits the app's settings, all kept in the "settings_prefs" SharedPreferences file and
 * mostly written the moment a control changes. onCreate styles the window bars from the theme and
 * inflates the layout. setupSettings then reads each stored value into its spinner, switch or
 * label and attaches listeners that write it back and, for some switches, pass it to the player
 * service. The album art shape and the visualizer limit each other: turning the visualizer on
 * forces the circular shape, and choosing square turns the visualizer off. Their starting values
 * are kept so back navigation can tell whether they changed and start the player again instead of
 * simply returning.
 */
package com.velmerix.music;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.artwork.ArtworkDecoder;
import com.velmerix.music.artwork.RectColorDrawable;
import com.velmerix.music.dialog.AlbumSongsSortDialog;
import com.velmerix.music.dialog.RecentlyAddedMaxSongsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited methods such as isGlassTheme, isSimpleLightTheme, getScreenInset,
 * getNavBarPosition, getPlayerService, getCurrentTheme and getAppBackgroundColor, and overrides
 * onDisplayRotated.
 */
public class SettingsActivity  extends GlassActivity {

    private Toolbar toolbar;

    /**
     * Overwritten from isGlassTheme() in onCreate before setupSettings runs. When true, the page
     * is tinted with accentColor and inset margins are applied.
     */
    private boolean glassEnabled = true;
    private boolean lightStatusBar = false;

    /**
     * Assigned from the "color" intent extra only when glassEnabled is true; otherwise it stays 0.
     * The dialog helpers read it only under the glass theme.
     */
    private int accentColor;

    /**
     * Holds the last dialog opened by showRecentlyAddedDialog or showAlbumSongsSortDialog so that
     * onPause can call dismiss on it. It is null until one is opened.
     */
    private DialogFragment activeDialog;
    private LinearLayout contentWrapper;

    /**
     * The stored shape when setupSettings ran, next to the latest choice. onBackPressed and the up
     * button compare the two; -1 lasts only until setupSettings loads them.
     */
    private int initialAlbumArtShape = -1;
    private int currentAlbumArtShape = -1;

    private Switch lockscreenAlbumArtSwitch;

    private Switch pauseOnUnplugSwitch;
    private Switch audioDuckingSwitch;

    private boolean lockscreenAlbumArtEnabled = false;

    private boolean defaultEnabled = true;

    private Spinner themeSpinner;
    private Spinner albumArtShapeSpinner;

    private Switch visualizerSwitch;

    /**
     * Same pairing for the visualizer flag: the stored value at setup and the latest state,
     * compared on back and up navigation.
     */
    private boolean initialVisualizerEnabled = false;
    private boolean currentVisualizerEnabled = false;

    // Set before a programmatic setSelection so the resulting callback is ignored
    private boolean suppressThemeCallback = false;
    private boolean suppressShapeCallback = false;

    /**
     * Each pair holds the stored theme key (first) and its display label (second). Positions match
     * themeSpinner's adapter entries.
     */
    List<Pair<String, String>> themeList = new ArrayList<Pair<String, String>>();
    /**
     * Each pair holds the stored shape value (first) and its label (second), filled by
     * buildShapeOptions. Positions match albumArtShapeSpinner's entries.
     */
    List<Pair<Integer, String>> albumArtShapeList = new ArrayList<Pair<Integer, String>>();

    /**
     * True only on API 26 and up, and only then does onCreate color the navigation bar.
     */
    private boolean transparentBars = false;


    /**
     * A compile-time constant, so it can serve as a case label in onRequestPermissionsResult; the
     * same value goes to requestPermissions.
     */
    private final int recordAudioRequestCode = 2;

    /**
     * Builds the label by string concatenation, e.g. 100 becomes "100". Passing the int straight
     * to setText would pick the resource-id overload instead.
     */
    private void updateRecentlyAddedCountText(int recentlyAddedMax) {
        TextView recentlyAddedCount = findViewById(R.id.current_recently_added_songs_num);
        recentlyAddedCount.setText("" + recentlyAddedMax);
    }

    /**
     * Must run after setContentView and after toolbar is assigned, because it looks up views and
     * tints the toolbar's navigation icon. Each switch gets setChecked before its listener is
     * attached, so loading a stored value neither writes it back nor calls the service.
     */
    private void setupSettings() {

        // Reads the theme's antiAppBackground color for the back arrow, falling back to black when
        // the attribute is absent. The TypedArray is recycled right after.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{
                R.attr.antiAppBackground
        });

        int backArrowColor = a.getColor(0, Color.BLACK);
        a.recycle();

        // mutate gives this icon its own drawable state, so the color filter does not spread to
        // other users of the same drawable.
        toolbar.getNavigationIcon().mutate().setColorFilter(backArrowColor, PorterDuff.Mode.SRC_ATOP);

        // Mode 0 is MODE_PRIVATE. Every read and write in this class uses this same file name.
        final SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

        contentWrapper = findViewById(R.id.content_wrapper);


        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // A zero top inset is passed through untouched, so the margins are only set once a
                // nonzero top inset arrives.
                if (insets.getSystemWindowInsetTop() == 0) {
                    return insets;
                }

                // Lets the view run its default inset handling before the navigation bar margin is
                // set.
                v.onApplyWindowInsets(insets);

                if (glassEnabled) {
                    applyInsetsToLayout();
                }


                return insets;
            }
        });

        themeSpinner = findViewById(R.id.spinner_theme);
        albumArtShapeSpinner = findViewById(R.id.spinner_album_art_shape);

        if (glassEnabled) {
            // 0xFF222222 is used when the launching intent carries no color.
            accentColor = getIntent().getIntExtra("color", 0xFF222222);

            findViewById(R.id.blurred_background).setBackground(new RectColorDrawable(getResources()).setColor(accentColor));

            // Both dropdown popups get the same darkened accent, so they match the tinted page.
            themeSpinner.getPopupBackground().setColorFilter(ArtworkDecoder.darken(accentColor, 0.5f), PorterDuff.Mode.SRC_ATOP);
            albumArtShapeSpinner.getPopupBackground().setColorFilter(ArtworkDecoder.darken(accentColor, 0.5f), PorterDuff.Mode.SRC_ATOP);
        }

        lockscreenAlbumArtSwitch = findViewById(R.id.switch_lockscreen_album_art);

        visualizerSwitch = findViewById(R.id.switch_visualizer);

        pauseOnUnplugSwitch = findViewById(R.id.switch_pause_on_unplug);
        audioDuckingSwitch = findViewById(R.id.switch_audio_ducking);

        // Uses item_spinner for the closed view and item_spinner_list for the dropdown rows. A new
        // adapter is built later for the shape spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner);

        adapter.setDropDownViewResource(R.layout.item_spinner_list);

        themeList = ThemeActivity.getThemeChoices(this);

        // Labels are added in list order, so spinner position i maps to themeList.get(i).
        for (Pair<String, String> theme : themeList) {
            adapter.add(theme.second);
        }



        themeSpinner.setAdapter(adapter);

        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Swallows the one callback caused by the programmatic setSelection and clears the
                // flag, so later user picks are handled.
                if (suppressThemeCallback) {
                    suppressThemeCallback = false;
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                // Stores the theme key (first), not the visible label.
                prefs.edit().putString("current_theme", themeList.get(position).first).apply();


                // Restarts this screen with its own intent so it is recreated under the new theme.
                // NEW_TASK with CLEAR_TASK leaves it as the only activity in a fresh task, so
                // isTaskRoot() is true afterwards and back or up then goes through openPlayer.
                // overridePendingTransition(0, 0) removes the swap animation.
                Intent didit = getIntent();

                didit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                finish();

                startActivity(didit);

                overridePendingTransition (0, 0);

            }



            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //empty
            }
        });
        suppressThemeCallback = true;

        suppressThemeCallback = true;
        // Linear search for the saved theme key. For example, if the key equals the one at index
        // 2, themeIndex stops at 2 and that row is selected.
        String currentTheme = getCurrentTheme();
        int themeIndex = 0;
        while (themeIndex < themeList.size()) {
            if (currentTheme.equals(themeList.get(themeIndex).first)) {
                break;
            } else {
                themeIndex++;
            }
        }
        themeSpinner.setSelection(themeIndex);

        // Defaults to 0 (circular) when nothing is stored.
        initialAlbumArtShape = prefs.getInt("album_art_shape", 0);
        currentAlbumArtShape = initialAlbumArtShape;

        adapter = new ArrayAdapter<String>(this, R.layout.item_spinner);

        adapter.setDropDownViewResource(R.layout.item_spinner_list);

        albumArtShapeList = buildShapeOptions();

        for (Pair<Integer, String> album_art_shape : albumArtShapeList) {
            adapter.add(album_art_shape.second);
        }

        albumArtShapeSpinner.setAdapter(adapter);

        albumArtShapeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The same one-shot suppression as the theme spinner.
                if (suppressShapeCallback) {
                    suppressShapeCallback = false;
                    return;
                }

                // Records the chosen value for the back check and saves it right away.
                currentAlbumArtShape = albumArtShapeList.get(position).first;

                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

                prefs.edit().putInt("album_art_shape", currentAlbumArtShape).apply();

                // Square (1) and the visualizer are kept apart. Unchecking the switch runs its
                // listener, which clears currentVisualizerEnabled and stores false.
                if (currentAlbumArtShape == 1) {
                    visualizerSwitch.setChecked(false);
                }

            }



            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //empty
            }
        });

        // Finds the position that holds the stored value. With buildShapeOptions' order, a stored
        // 1 gives shapeIndex 1.
        int shapeIndex = 0;
        while (shapeIndex < albumArtShapeList.size()) {
            if (currentAlbumArtShape == albumArtShapeList.get(shapeIndex).first) {
                break;
            } else {
                shapeIndex++;
            }
        }
        // Set just before setSelection, so the initial selection does not save the value again.
        suppressShapeCallback = true;

        albumArtShapeSpinner.setSelection(shapeIndex);



        // Defaults to true when unset.
        lockscreenAlbumArtEnabled = prefs.getBoolean("lockscreen_album_art", true);
        lockscreenAlbumArtSwitch.setChecked(lockscreenAlbumArtEnabled);

        lockscreenAlbumArtSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

                prefs.edit().putBoolean("lockscreen_album_art", enabled).apply();

                // Forwards the value through setLockscreenArt when getPlayerService returns a
                // service.
                // An exception from the call is dropped, and the preference keeps the new value.
                IPlayerService service = getPlayerService();

                if (service != null) {
                    try {
                        service.setLockscreenArt(enabled);
                    } catch (Exception e) {

                    }
                }
            }
        });

        // An unset value means disabled.
        initialVisualizerEnabled = prefs.getBoolean("visualizer_enabled", false);
        currentVisualizerEnabled = initialVisualizerEnabled;
        visualizerSwitch.setChecked(currentVisualizerEnabled);
        visualizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Turning on needs RECORD_AUDIO. With it granted, true is stored at once; without
                // it, a dialog asks first, and the switch stays checked until the dialog or the
                // permission result settles it.
                if (isChecked) {
                    if (hasRecordAudioPermission()) {
                        currentVisualizerEnabled = true;

                        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                        prefs.edit().putBoolean("visualizer_enabled", true).apply();
                        // Forces the circular shape. The shape value is passed as the spinner
                        // position, which works because buildShapeOptions puts value 0 at index 0.
                        // No suppression flag is set, so the shape listener may store it as well.
                        currentAlbumArtShape = albumArtShapeList.get(0).first;
                        albumArtShapeSpinner.setSelection(currentAlbumArtShape);
                    } else {
                        showVisualizerPermissionDialog();
                    }
                } else {
                    // Turning off needs no permission and is stored directly.
                    currentVisualizerEnabled = false;

                    SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                    prefs.edit().putBoolean("visualizer_enabled", false).apply();
                }
            }
        });




        // Defaults to true when unset.
        pauseOnUnplugSwitch.setChecked(prefs.getBoolean("pause_on_unplug", true));

        pauseOnUnplugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onValue) {

                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

                prefs.edit().putBoolean("pause_on_unplug", onValue).apply();
                // Passes the value to setPauseOnUnplug when a service is available; exceptions from
                // the call are dropped.
                IPlayerService service = getPlayerService();

                if (service != null) {
                    try {
                        service.setPauseOnUnplug(onValue);
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Defaults to true when unset.
        audioDuckingSwitch.setChecked(prefs.getBoolean("audio_ducking_enabled", true));

        audioDuckingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean onValue) {

                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);

                prefs.edit().putBoolean("audio_ducking_enabled", onValue).apply();
                // Passes the value to setDuckingEnabled when a service is available; exceptions are
                // dropped.
                IPlayerService service = getPlayerService();

                if (service != null) {
                    try {
                        service.setDuckingEnabled(onValue);
                    } catch (Exception e) {

                    }
                }
            }
        });

        // The row and its value view both open the same sort dialog.
        findViewById(R.id.album_songs_sort_mode_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbumSongsSortDialog();
            }

        });
        findViewById(R.id.album_songs_sort_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbumSongsSortDialog();
            }

        });

        // Mode 0 shows A–Z and mode 1, the default, shows track number. Any other stored value
        // leaves the label as the layout sets it.
        switch (prefs.getInt("album_songs_sort_mode", 1)) {
            case 0: {
                ((TextView) findViewById(R.id.current_album_songs_sort_mode)).setText(R.string.a_z);
                break;
            }

            case 1: {
                ((TextView) findViewById(R.id.current_album_songs_sort_mode)).setText(R.string.track_number);
                break;
            }
        }

        findViewById(R.id.number_of_recently_added_songs_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecentlyAddedDialog();
            }
        });

        // Uses 100 songs when nothing is stored.
        updateRecentlyAddedCountText(prefs.getInt("recently_added_max_songs_count", 100));
    }

    /**
     * Gives contentWrapper a margin equal to getScreenInset() on the side where the navigation bar
     * sits. For example, a right-side bar with an inset of 126 px gives rightMargin 126 and
     * leftMargin 0 and bottomMargin 0; a bottom bar sets bottomMargin and clears the side margins,
     * and other positions change nothing. It is called from the inset listener and on rotation.
     */
    private void applyInsetsToLayout() {
        Window window = getWindow();
        int navBarPosition;
        RelativeLayout.LayoutParams attrs = (RelativeLayout.LayoutParams) contentWrapper.getLayoutParams();

        int insetVal = getScreenInset();

        navBarPosition = getNavBarPosition();

        // 0: bottom, 1: right, 2: left
        if (navBarPosition == 0) {
            attrs.bottomMargin = insetVal;
            attrs.leftMargin = 0;
            attrs.rightMargin = 0;
        } else if (navBarPosition == 1) {
            attrs.bottomMargin = 0;
            attrs.leftMargin = 0;
            attrs.rightMargin = insetVal;
        } else if (navBarPosition == 2) {
            attrs.bottomMargin = 0;
            attrs.leftMargin = insetVal;
            attrs.rightMargin = 0;
        }

        // Also lets the window lay out past the screen's decoration limits.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Compares the permission check result for RECORD_AUDIO with PERMISSION_GRANTED.
     */
    private boolean hasRecordAudioPermission() {
        return (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Starts PlayerActivity as the only activity in a new task, clearing this screen and
     * everything below it, with do_fast_album_art_load set to false.
     */
    private void openPlayer() {
        Intent i = new Intent(SettingsActivity.this, PlayerActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("do_fast_album_art_load", false);

        startActivity(i);
    }

    /**
     * Order matters: index 0 holds value 0 (circular), which the visualizer code relies on when it
     * passes a value as a position.
     */
    private List<Pair<Integer, String>> buildShapeOptions() {
        List<Pair<Integer, String>> options = new ArrayList<Pair<Integer, String>>();

        options.add(new Pair<Integer, String>(0, getString(R.string.circular)));
        options.add(new Pair<Integer, String>(1, getString(R.string.square)));

        return options;
    }



    /**
     * Asks the user before requesting RECORD_AUDIO. The listener tied to R.string.enable calls
     * requestRecordAudioPermission: if the permission is already held it stores true at once,
     * otherwise the outcome arrives in onRequestPermissionsResult. The R.string.cancel listener
     * unchecks the switch, and the switch's own listener also stores false.
     */
    private void showVisualizerPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.visualizer_permission)
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (requestRecordAudioPermission()) {
                            currentVisualizerEnabled = true;

                            SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                            prefs.edit().putBoolean("visualizer_enabled", true).apply();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        visualizerSwitch.setChecked(false);

                        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                        prefs.edit().putBoolean("visualizer_enabled", false).apply();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        visualizerSwitch.setChecked(false);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts the player again instead of going back when this is the task root, for example after
     * a theme restart, or when the shape or visualizer differs from its value at setup. Otherwise
     * it uses normal back behavior.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot() || initialAlbumArtShape != currentAlbumArtShape || initialVisualizerEnabled != currentVisualizerEnabled) {
            openPlayer();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme flags are read before any window styling or setContentView, because both depend on
        // them.
        glassEnabled = isGlassTheme();
        lightStatusBar = isSimpleLightTheme();

        Window window = getWindow();

        // API 26+: light status and navigation icons for light themes. API 23–25: light status
        // icons only. API 21–22: no light-icon flag, so a light theme gets a fixed status bar
        // color instead of transparent. From API 21 up, content is laid out under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            transparentBars = true;

            if (lightStatusBar) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (lightStatusBar) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (!lightStatusBar) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }


        }

        // The navigation bar is colored only on API 26+: white for light themes, the app
        // background for other non-glass themes, and left as is under glass.
        if (transparentBars) {
            if (lightStatusBar) {
                window.setNavigationBarColor(Color.WHITE);
            } else if (!glassEnabled) {
                window.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs last because it needs the inflated views and the action bar's navigation icon.
        setupSettings();
    }

    /**
     * The up button uses the same restart test as onBackPressed; when the test fails, nothing
     * happens here. Returning false in every case means the press is never reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isTaskRoot() || initialAlbumArtShape != currentAlbumArtShape || initialVisualizerEnabled != currentVisualizerEnabled) {
                    openPlayer();
                }
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Dismisses the last dialog opened here when the screen pauses; it is null if no dialog
        // was opened.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Granted: the same steps as turning on with the permission already held, including
        // forcing the circular shape. Denied or cancelled: the switch is unchecked, which also
        // stores false, and a long toast is shown.
        switch (requestCode) {
            case recordAudioRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    currentVisualizerEnabled = true;

                    SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                    prefs.edit().putBoolean("visualizer_enabled", true).apply();
                    currentAlbumArtShape = albumArtShapeList.get(0).first;
                    albumArtShapeSpinner.setSelection(currentAlbumArtShape);
                } else {
                    currentVisualizerEnabled = false;
                    visualizerSwitch.setChecked(false);
                    Toast.makeText(this, R.string.visualizer_not_enabled, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    public void onDisplayRotated() {
        // The navigation bar side can change with rotation, so the margins are worked out again.
        applyInsetsToLayout();
    }

    /**
     * Maps the tapped view's id to the stored mode (sort_by_az → 0, sort_by_track_number → 1), the
     * same values setupSettings reads to pick the label. Other ids are ignored.
     */
    public void doAlbumSongsSortModeSelected(View v) {
        switch (v.getId()) {
            case R.id.sort_by_az: {
                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                prefs.edit().putInt("album_songs_sort_mode", 0).apply();

                ((TextView) findViewById(R.id.current_album_songs_sort_mode)).setText(R.string.a_z);

                break;
            }

            case R.id.sort_by_track_number: {
                SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
                prefs.edit().putInt("album_songs_sort_mode", 1).apply();

                ((TextView) findViewById(R.id.current_album_songs_sort_mode)).setText(R.string.track_number);

                break;
            }
        }
    }

    /**
     * Ignores zero or negative counts. Otherwise it updates the label first, then stores the
     * value.
     */
    public void setRecentlyAddedMaxCount(int newRecentlyAddedMax) {
        if (newRecentlyAddedMax <= 0) {
            return;
        }

        updateRecentlyAddedCountText(newRecentlyAddedMax);

        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
        prefs.edit().putInt("recently_added_max_songs_count", newRecentlyAddedMax).apply();
    }

    /**
     * Passes the theme flag and, under the glass theme, a color to the dialog. When accentColor is
     * -1, the color comes from service.getAccentColor(); with no service or a failing call, no
     * color is added. activeDialog is set so onPause can dismiss the dialog.
     */
    public void showRecentlyAddedDialog() {
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (accentColor == -1) {
                IPlayerService service = getPlayerService();
                if (service != null) {
                    try {
                        args.putInt("color", service.getAccentColor());
                    } catch (Exception e) {

                    }
                }
            } else {
                args.putInt("color", accentColor);
            }
        }

        RecentlyAddedMaxSongsDialog recentlyAddedMaxSongsDialog = new RecentlyAddedMaxSongsDialog();
        activeDialog = recentlyAddedMaxSongsDialog;
        recentlyAddedMaxSongsDialog.setArguments(args);
        recentlyAddedMaxSongsDialog.show(getSupportFragmentManager(), "recently_added_max");
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system
     * request with recordAudioRequestCode and returns false, leaving the outcome to
     * onRequestPermissionsResult.
     */
    public boolean requestRecordAudioPermission() {
        if (hasRecordAudioPermission()) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, recordAudioRequestCode);

            return false;
        }
    }

    /**
     * Builds the same arguments as showRecentlyAddedDialog and records the dialog in activeDialog
     * before showing it.
     */
    public void showAlbumSongsSortDialog() {
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (accentColor == -1) {
                IPlayerService service = getPlayerService();
                if (service != null) {
                    try {
                        args.putInt("color", service.getAccentColor());
                    } catch (Exception e) {

                    }
                }
            } else {
                args.putInt("color", accentColor);
            }
        }

        AlbumSongsSortDialog albumSongsSortDialog = new AlbumSongsSortDialog();
        activeDialog = albumSongsSortDialog;
        albumSongsSortDialog.setArguments(args);
        albumSongsSortDialog.show(getSupportFragmentManager(), "album_songs_sort");
    }
}
