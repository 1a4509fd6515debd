/*
 * Drives EqualizerActivity with services installed by ServiceHost and the ShadowDeviceEqualizer
 * shadow, replaying touches through the widgets' listeners, then checks three places: the player
 * service's effect values, the labels on screen and the player_prefs SharedPreferences. Band
 * levels are in millibels and each band's SeekBar progress is the level plus 1500, so progress
 * 2100 is 600 mB, shown as 6dB. Preset and reverb choices are made by clicking an item in the
 * dialog fragment found by tag, with clock idled before and after.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowDeviceEqualizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/** The equalizer screen over the player service's effects (the host's five-band equalizer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceEqualizer.class)
public class EqualizerActivityTest {
    private Application app;
    private EqualizerActivity activity;

    @Before
    public void setUp() {
        PlaylistRepositoryTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ServiceHost is installed before the activity is built, so the player service the screen
        // asks for is there from setup on.
        ServiceHost.install(app);
        activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = activity.findViewById(R.id.eq_bands_wrapper);
        // The band rows can appear after setup returns, so the test waits until all five exist;
        // poll's result is ignored here, so a timeout shows up later as a failed lookup.
        poll(() -> bands.getChildCount() == 5);
    }

    @Test
    public void movingABandSetsAndSavesItsLevelAndShowsCustom() throws Exception {
        View band = ((LinearLayout) activity.findViewById(R.id.eq_bands_wrapper)).getChildAt(1);
        // Level 600 mB becomes progress 2100, and the label shows 600 / 100 as 6dB.
        drag(1, 600);

        assertEquals(600, activity.getPlayerService().getBandLevel(1));
        assertEquals("6dB", text(band, R.id.level));
        assertEquals("230 Hz", text(band, R.id.frequency));
        assertEquals("Custom", text(activity.getWindow().getDecorView(), R.id.current_eq_preset_name));
        assertEquals(600, prefs().getInt("eq_band_level_for_1", 0));
        // Both defaults are chosen to differ from the expected values, so a missing key fails: a
        // manual move stores 600 for band 1 and -1 as the preset, matching the Custom label.
        assertEquals(-1, prefs().getInt("current_eq_preset", 0));
    }

    @Test
    public void presetAndReverbPickedAreAppliedInTheService() throws Exception {
        activity.findViewById(R.id.equalizer_preset).performClick();
        // Item 5 of the equalizer list is expected to be Heavy Metal, which puts band 2 at 900 mB,
        // shown as 9dB.
        pick("equalizer", 5);
        assertEquals("Heavy Metal", text(activity.getWindow().getDecorView(), R.id.current_eq_preset_name));
        assertEquals(900, activity.getPlayerService().getBandLevel(2));
        assertEquals("9dB", text(((LinearLayout) activity.findViewById(R.id.eq_bands_wrapper)).getChildAt(2), R.id.level));
        // The default -2 is neither 5 nor the Custom value -1, so the check fails if the pick was
        // not written.
        assertEquals(5, prefs().getInt("current_eq_preset", -2));

        activity.findViewById(R.id.reverb_preset).performClick();
        pick("reverb", 3);
        assertEquals(app.getResources().getStringArray(R.array.reverb_presets)[3],
                text(activity.getWindow().getDecorView(), R.id.current_reverb_preset_name));
        assertEquals(3, activity.getPlayerService().getReverbPreset());
        // With default 0 a missing reverb key would read 0, not 3.
        assertEquals(3, prefs().getInt("current_preset_reverb", 0));
    }

    @Test
    public void bandTouchedAfterAPresetSavesThePresetsLevel() {
        activity.findViewById(R.id.equalizer_preset).performClick();
        pick("equalizer", 5);
        // Band 2 is moved to 0 mB, then band 3 is only pressed and released, with no progress
        // change.
        drag(2, 0);
        drag(3, null);

        // Band 3 never moved, yet its key holds 300, the level Heavy Metal gave it; the default 0
        // would show that nothing was written.
        assertEquals(300, prefs().getInt("eq_band_level_for_3", 0));
    }

    @Test
    public void bassDialSetsAndSavesItsStrength() throws Exception {
        CircularSeekBar dial = activity.findViewById(R.id.bass_boost_seekbar);
        CircularSeekBar.OnCircularSeekBarChangeListener listener = listenerOf(dial);
        // The dial's listener is called directly in the order of a real touch: start, change to
        // 640 reported as from the user, stop.
        listener.onStartTrackingTouch(dial);
        dial.setProgress(640f);
        listener.onProgressChanged(dial, 640f, true);
        listener.onStopTrackingTouch(dial);

        assertEquals(640, activity.getPlayerService().getBassBoostStrength());
        assertEquals(640, prefs().getInt("bass_boost_strength", 0));
    }

    /** Plays a touch on a band's bar: moved to the level in mB, or let go where it is (null). */
    private void drag(int index, Integer level) {
        View band = ((LinearLayout) activity.findViewById(R.id.eq_bands_wrapper)).getChildAt(index);
        SeekBar bar = band.findViewById(index); // the screen gives each band's bar its index as id
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        if (level != null) {
            // Bar and listener get the same progress: level 600 gives 2100, level 0 gives 1500.
            bar.setProgress(1500 + level);
            listener.onProgressChanged(bar, 1500 + level, true);
        }
        // With a null level only start and stop reach the listener, as when a band is pressed
        // without moving.
        listener.onStopTrackingTouch(bar);
    }

    private void pick(String tag, int index) {
        // Idling first lets the dialog opened by the previous click attach so findFragmentByTag
        // finds it; idling after lets the pick's work finish before the caller asserts.
        ServiceHost.idle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        LinearLayout items = dialog.getDialog().findViewById(R.id.items_container);
        items.getChildAt(index).performClick();
        ServiceHost.idle(100);
    }

    private SharedPreferences prefs() {
        // Settings are read back from the same player_prefs file the screen writes to.
        return app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dial keeps its listener to itself; the test plays the user's touch through it. */
    private static CircularSeekBar.OnCircularSeekBarChangeListener listenerOf(CircularSeekBar dial) throws Exception {
        // Returns the first declared field whose type is the listener interface, read
        // reflectively; an AssertionError is thrown when the class has no such field.
        for (Field field : CircularSeekBar.class.getDeclaredFields()) {
            if (field.getType() == CircularSeekBar.OnCircularSeekBarChangeListener.class) {
                field.setAccessible(true);
                return (CircularSeekBar.OnCircularSeekBarChangeListener) field.get(dial);
            }
        }
        throw new AssertionError("no listener field");
    }

}
