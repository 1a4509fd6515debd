/*
 * Shows the equalizer screen and forwards every control to the player service returned by
 * getPlayerService: one slider per band, dials for bass boost and virtualizer, and preset dialogs
 * for EQ and reverb. onCreate builds the window and the static views, but nothing reads the
 * service until onServiceConnected. That method loads preset names, the band level range and the
 * current values once, then builds the band sliders. Band state lives in three parallel lists
 * indexed by band, and each slider's view id is its band index so listeners can find their
 * entries. Service exceptions are swallowed, leaving the screen unchanged.
 */
package com.velmerix.music;

import android.content.ComponentName;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.velmerix.music.artwork.ArtworkDecoder;
import com.velmerix.music.artwork.RectColorDrawable;
import com.velmerix.music.dialog.EqualizerPresetDialog;
import com.velmerix.music.dialog.EqualizerPresetPickerDialog;

import java.util.ArrayList;
import java.util.Arrays;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class EqualizerActivity extends GlassActivity {
    private Toolbar toolbar;
    /**
     * Guards onServiceConnected so presets and bands load once; it is set only after loading
     * completes, so a throwing attempt leaves it false and a later connection retries.
     */
    private boolean presetsLoaded = false;
    /**
     * Index of the active EQ preset as reported by the service, or -1 when the bands hold custom
     * levels.
     */
    private int selectedEqPreset;
    /**
     * Service preset names followed by one custom entry, so the custom name sits at index
     * eqPresetCount and the list holds eqPresetCount + 1 items.
     */
    private ArrayList<String> eqPresetNames = new ArrayList<>();
    /**
     * bandLevels, levelViews and bandSeekBars are parallel: element i of each belongs to band i,
     * and buildBands clears and refills all three together.
     */
    private ArrayList<Integer> bandLevels = new ArrayList<>();
    private ArrayList<TextView> levelViews = new ArrayList<>();
    private ArrayList<SeekBar> bandSeekBars = new ArrayList<>();
    private CircularSeekBar bassBoostSeekBar;
    private CircularSeekBar virtualizerSeekBar;
    private LinearLayout eqBandsWrapper;
    private LinearLayout contentWrapper;
    private LinearLayout presetEqButton;
    private LinearLayout presetReverbButton;
    private TextView eqPresetNameView;
    private TextView reverbPresetNameView;
    private int eqPresetCount;
    private int bandCount;
    /**
     * Range reported by the service, set in onServiceConnected before buildBands uses it for each
     * slider's maximum and progress offset.
     */
    private int minLevel;
    private int maxLevel;
    private int bassBoostValue;
    private int virtualizerValue;
    private int selectedReverbPreset;
    private ArrayList<String> reverbPresets;
    private boolean navBarColorEnabled = false;

    private boolean glassEnabled = true;
    private boolean lightStatusBar = false;
    /**
     * -1 means no adjusted color; initViews sets it only when the simple dark theme darkens a
     * low-luminance accent, and buildBands then prefers it for the band sliders.
     */
    private int adjustedAccentColor = -1;
    private int accentColor = -1;

    /**
     * The dialog receives glass_enabled always, color only in the glass theme, and the names list
     * under items; it is shown with the tag "equalizer".
     */
    private void showEqDialog(ArrayList<String> items) {
        Bundle eqBundle = new Bundle();

        eqBundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme())
            eqBundle.putInt("color", accentColor);
        eqBundle.putStringArrayList("items", items);

        EqualizerPresetDialog eqDialog = new EqualizerPresetDialog();
        eqDialog.setArguments(eqBundle);
        eqDialog.show(getSupportFragmentManager(), "equalizer");
    }

    /**
     * Sends the level stored in bandLevels for this band to saveBandLevel, so the service records
     * the value last applied through setBandLevel.
     */
    private void restoreBandLevel(final int index) {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                playerService.saveBandLevel(index, bandLevels.get(index));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same arguments as showEqDialog, but opens the picker dialog under the tag "reverb".
     */
    private void showReverbDialog(ArrayList<String> items) {
        Bundle eqBundle = new Bundle();

        eqBundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme())
            eqBundle.putInt("color", accentColor);
        eqBundle.putStringArrayList("items", items);

        EqualizerPresetPickerDialog reverbDialog = new EqualizerPresetPickerDialog();
        reverbDialog.setArguments(eqBundle);
        reverbDialog.show(getSupportFragmentManager(), "reverb");
    }

    /**
     * Rebuilds the band rows from scratch: clears the wrapper and all three lists, then appends to
     * each list in band order so index i stays aligned across them. An exception ends the loop and
     * keeps the rows built so far.
     */
    private void buildBands() {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                bandCount = playerService.getBandCount();
                eqBandsWrapper.removeAllViews();

                levelViews.clear();
                bandSeekBars.clear();
                bandLevels.clear();

                for (int i = 0; i < bandCount; i++) {
                    // Inflate the band layout
                    LinearLayout inflate = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_eq_band, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // Weight 1 on every row splits the wrapper's width evenly between the bands.
                    layoutParams.weight = 1;
                    inflate.setLayoutParams(layoutParams);

                    // Set maximum level to our bar
                    SeekBar seekBar = inflate.findViewById(R.id.seekbar);
                    // Progress runs from 0 to max - min. With min -1500 and max 1500 the range is
                    // 3000, and a stored level of 300 shows as progress 300 + 1500 = 1800.
                    final int levelRange = maxLevel - minLevel;
                    seekBar.setMax(levelRange);
                    bandSeekBars.add(seekBar);

                    // Set current level value to our bar
                    final int originalLevel = playerService.getBandLevel(i);
                    bandLevels.add(originalLevel);
                    seekBar.setProgress(maxLevel + originalLevel);
                    // The id doubles as the band index that the listener reads back through
                    // seekBar.getId().
                    seekBar.setId(i);

                    final TextView levelView = inflate.findViewById(R.id.level);
                    levelViews.add(levelView);
                    // Integer division truncates toward zero, so a level of -250 is labelled -2dB.
                    levelView.setText(originalLevel / 100 + "dB");

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
                            if (fromUser) {
                                IPlayerService playerService = getPlayerService();
                                if (playerService != null) {
                                    try {
                                        // bandLevels and the label change only if setBandLevel did
                                        // not throw.
                                        playerService.setBandLevel(seekBar.getId(), minLevel + level);
                                        bandLevels.set(seekBar.getId(), minLevel + level);
                                        // Continuing the -1500/1500 example, dragging to progress
                                        // 2100 sends -1500 + 2100 = 600 to the service and labels
                                        // the band (2100 - 1500) / 100 = 6dB.
                                        levelViews.get(seekBar.getId()).setText((level - maxLevel) / 100 + "dB");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Touching any band switches the preset label to the custom entry at
                            // index eqPresetCount before the drag changes levels.
                            eqPresetNameView.setText(eqPresetNames.get(eqPresetCount));

                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // After a preset, saveCustomEqPreset() is called. Otherwise this band's
                            // stored level is written back. Either way the selection becomes -1, which
                            // counts as custom.
                            if (selectedEqPreset != -1) {
                                IPlayerService playerService = getPlayerService();
                                if (playerService != null) {
                                    try {
                                        playerService.saveCustomEqPreset();
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                restoreBandLevel(seekBar.getId());
                            }
                            selectedEqPreset = -1;
                        }
                    });

                    // The glass theme keeps the default slider drawables; other themes tint them,
                    // preferring the darkened accent in the simple dark theme.
                    if (!glassEnabled) {
                        if (isSimpleDarkTheme() && adjustedAccentColor != -1) {
                            seekBar.getProgressDrawable().setColorFilter(adjustedAccentColor, PorterDuff.Mode.SRC_ATOP);
                            seekBar.getThumb().setColorFilter(adjustedAccentColor, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            seekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                            seekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                        }
                    }

                    TextView freqView = inflate.findViewById(R.id.frequency);
                    // The frequency from getCenterFreq is divided by 1000, then by 1000 again for
                    // the kHz text: 60000 gives "60 Hz", and 3600000 gives 3600 and then "3 kHz"
                    // after truncation.
                    int index = playerService.getCenterFreq(i) / 1000;
                    freqView.setText(index < 1000 ? index + " Hz" : index / 1000 + " kHz");
                    eqBandsWrapper.addView(inflate);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-reads every band level after a preset change. It relies on buildBands having filled each
     * list with bandCount entries; a shorter list throws, and the catch ends the loop.
     */
    private void refreshBandLevels() {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                for (int i = 0; i < bandCount; i++) {
                    final int originalLevel = playerService.getBandLevel(i);
                    bandLevels.set(i, originalLevel);

                    // Uses the same maxLevel offset as buildBands, so the slider and the label
                    // agree with the level just read.
                    bandSeekBars.get(i).setProgress(maxLevel + originalLevel);
                    levelViews.get(i).setText(originalLevel / 100 + "dB");
                }
            } catch (Exception e) {
            }
        }
    }

    private void initViews() {
        // Obtain anti app background color
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
        int antiBackground = a.getColor(0, Color.BLACK);
        // Recycled right after the color is read, before the icon tint uses it.
        a.recycle();

        // Change Toolbar navigation icon color
        Drawable navIcon = toolbar.getNavigationIcon();
        // mutate keeps the tint from leaking to other drawables that share this icon's state.
        navIcon.mutate().setColorFilter(antiBackground, PorterDuff.Mode.SRC_ATOP);

        // Adjust content margins once window insets with a top inset arrive
        contentWrapper = findViewById(R.id.content_wrapper);
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets without a top inset go back untouched and skip both v.onApplyWindowInsets
                // and the margin change.
                if (insets.getSystemWindowInsetTop() == 0)
                    return insets;
                v.onApplyWindowInsets(insets);
                if (glassEnabled)
                    adjustContentMargins();
                return insets;
            }
        });

        eqBandsWrapper = findViewById(R.id.eq_bands_wrapper);
        bassBoostSeekBar = findViewById(R.id.bass_boost_seekbar);
        virtualizerSeekBar = findViewById(R.id.virtualizer_seekbar);
        presetEqButton = findViewById(R.id.equalizer_preset);
        presetReverbButton = findViewById(R.id.reverb_preset);
        eqPresetNameView = findViewById(R.id.current_eq_preset_name);
        reverbPresetNameView = findViewById(R.id.current_reverb_preset_name);

        presetEqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEqDialog(eqPresetNames);
            }
        });

        presetReverbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReverbDialog(reverbPresets);
            }
        });

        // The caller's "color" extra, or 0xFF222222 when missing, drives the background, the
        // dials, the band sliders and the color passed to both dialogs.
        accentColor = getIntent().getIntExtra("color", 0xFF222222);
        if (glassEnabled) {
            // Glassmorphism
            View blurred_background = findViewById(R.id.blurred_background);
            blurred_background.setBackground(new RectColorDrawable(getResources()).setColor(accentColor));
        } else {
            int color;
            // In the simple dark theme an accent with luminance below 0.2 goes through
            // ArtworkDecoder.darken with 3.0f, and the result is kept in adjustedAccentColor so
            // buildBands can tint the bands to match.
            if (isSimpleDarkTheme()
                    && ColorUtils.calculateLuminance(accentColor) < 0.2) {
                // Adjust a too dark accent color for the dark theme
                color = ArtworkDecoder.darken(accentColor, 3.0f);
                adjustedAccentColor = color;
            } else {
                color = accentColor;
            }
            // Normal colored background
            bassBoostSeekBar.setCircleColor(ArtworkDecoder.withAlpha(color, 64));
            bassBoostSeekBar.setCircleProgressColor(color);
            bassBoostSeekBar.setPointerColor(color);

            virtualizerSeekBar.setCircleColor(ArtworkDecoder.withAlpha(color, 64));
            virtualizerSeekBar.setCircleProgressColor(color);
            virtualizerSeekBar.setPointerColor(color);
        }

        // Every drag step sends the new strength to the service, and lifting the finger calls
        // saveBassBoostStrength once.
        bassBoostSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        playerService.saveBassBoostStrength();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                if (fromUser) {
                    IPlayerService playerService = getPlayerService();
                    if (playerService != null) {
                        try {
                            // Rounded and capped at 1000 to match setMax(1000) in
                            // onServiceConnected, so 999.6 becomes 1000. The field changes only if
                            // setBassBoostStrength did not throw.
                            playerService.setBassBoostStrength(Math.min(Math.round(progress), 1000));
                            bassBoostValue = Math.min(Math.round(progress), 1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        // Mirrors the bass boost dial: live updates while dragging, and saveVirtualizerStrength
        // when the touch ends.
        virtualizerSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        playerService.saveVirtualizerStrength();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
                if (fromUser) {
                    IPlayerService playerService = getPlayerService();
                    if (playerService != null) {
                        try {
                            // Same rounding and 1000 cap as bass boost. The field changes only if
                            // setVirtualizerStrength did not throw.
                            playerService.setVirtualizerStrength(Math.min(Math.round(progress), 1000));
                            virtualizerValue = Math.min(Math.round(progress), 1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the inset and the navigation bar position on every call, so a rotation moves the
     * margin to the new side; a position other than 0, 1 or 2 leaves the margins as they were but
     * still adds the flag.
     */
    private void adjustContentMargins() {
        Window window = getWindow();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentWrapper.getLayoutParams();
        int inset = getScreenInset();
        int position = getNavBarPosition();
        // 0: bottom, 1: right, 2: left
        if (position == 0) {
            params.bottomMargin = inset;
            params.leftMargin = 0;
            params.rightMargin = 0;
        } else if (position == 1) {
            // Each position zeroes the other margins, so a margin from the previous position does
            // not stay after rotation.
            params.bottomMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = inset;
        } else if (position == 2) {
            params.bottomMargin = 0;
            params.leftMargin = inset;
            params.rightMargin = 0;
        }
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, so the margins above
        // keep the content clear of them.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Index eqPresetCount is the custom entry and sends -1 to the service; any other index is sent
     * as is. The label uses the same index, and refreshBandLevels then pulls the levels the preset
     * applied. In the else branch the field is set before setEqPreset, so it keeps the new index
     * even if that call throws.
     */
    public void selectEqPreset(int index) {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                if (index == eqPresetCount) {
                    playerService.setEqPreset(-1);
                    selectedEqPreset = -1;
                } else {
                    selectedEqPreset = index;
                    playerService.setEqPreset(selectedEqPreset);
                }
                eqPresetNameView.setText(eqPresetNames.get(index));
                // Refresh EQ bands
                refreshBandLevels();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The index points into reverbPresets, the resource array loaded in onServiceConnected, and is
     * passed to the service unchanged.
     */
    public void selectReverbPreset(int index) {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                // The selection and label change only if setReverbPreset did not throw.
                playerService.setReverbPreset(index);
                selectedReverbPreset = index;
                reverbPresetNameView.setText(reverbPresets.get(index));
            } catch (Exception e) {
            }
        }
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
            // On 8.0 and higher a light theme adds the light status and navigation bar flags;
            // every branch lays content under the status bar with LAYOUT_STABLE and
            // LAYOUT_FULLSCREEN.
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
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Code for Android 5.0 to 6.0
            View decorView = window.getDecorView();
            // Before 6.0 no light bar flags are set, only the layout flags.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The status bar is made transparent after whichever branch ran.
        window.setStatusBarColor(Color.TRANSPARENT);

        // Handle the color of the navigation bar
        if (navBarColorEnabled) {
            // Only reached on 8.0 and higher: a light theme gets a white navigation bar, the glass
            // theme keeps the default, and other themes use the app background.
            if (lightStatusBar) {
                window.setNavigationBarColor(Color.WHITE);
            } else if (!glassEnabled) {
                window.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        // Inflated after the window setup and before the toolbar lookup and initViews, which both
        // need its views.
        setContentView(R.layout.activity_equalizer);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.equalizer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Wires views only; service-backed values arrive later in onServiceConnected.
        initViews();
    }

    /**
     * Order matters here: preset names come first, then minLevel and maxLevel before buildBands
     * needs them, then the dial ranges and values, then the reverb presets.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        IPlayerService playerService = getPlayerService();

        if (!presetsLoaded) {
            try {
                // Add EQ presets
                eqPresetNames.clear();
                // The custom entry appended after this loop therefore lands at index
                // eqPresetCount.
                eqPresetCount = playerService.getPresetCount();
                for (int i = 0; i < eqPresetCount; i++) {
                    eqPresetNames.add(playerService.getPresetName(i));
                }

                // Customize option
                eqPresetNames.add(getString(R.string.custom));

                // Get selected preset
                selectedEqPreset = playerService.getEqPreset();
                // A non-negative index shows its own name, -2 shows the name at index 3, and any
                // other negative value shows the custom entry.
                if (selectedEqPreset > -1) {
                    eqPresetNameView.setText(eqPresetNames.get(selectedEqPreset));
                } else {
                    if (selectedEqPreset == -2) {
                        eqPresetNameView.setText(eqPresetNames.get(3));
                    } else {
                        eqPresetNameView.setText(eqPresetNames.get(eqPresetCount));
                    }
                }

                minLevel = playerService.getMinBandLevel();
                maxLevel = playerService.getMaxBandLevel();
                buildBands();

                // Both dials run from 0 to 1000, matching the 1000 cap their listeners apply
                // before calling the service.
                bassBoostSeekBar.setMax(1000.0F);
                bassBoostSeekBar.setProgress(playerService.getBassBoostStrength());

                virtualizerSeekBar.setMax(1000.0F);
                virtualizerSeekBar.setProgress(playerService.getVirtualizerStrength());

                // Reverb presets
                reverbPresets = new ArrayList<>();
                // Reverb names come from resources, not from the service, and are indexed by the
                // service's current reverb preset.
                reverbPresets.addAll(Arrays.asList(getResources().getStringArray(R.array.reverb_presets)));
                selectedReverbPreset = playerService.getReverbPreset();
                reverbPresetNameView.setText(reverbPresets.get(selectedReverbPreset));

                // Set last, so an exception anywhere above leaves it false.
                presetsLoaded = true;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        // Only delegates to the base class.
        super.onStop();
    }

    @Override
    public void onDisplayRotated() {
        adjustContentMargins();
    }
}
