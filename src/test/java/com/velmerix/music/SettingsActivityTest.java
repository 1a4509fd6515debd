/*
 * Checks the settings screen. Each control writes its value to the settings_prefs file, and the
 * playback switches also reach the running PlayerService. setUp() resets the database, installs
 * the service host and waits until the screen has bound the service. Each test changes a control,
 * then idles so listeners and dialogs run. It then reads the prefs file and, for the switches,
 * private fields of the service by reflection.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** The settings screen: prefs in settings_prefs, the switches sent on to the player service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        PlaylistRepositoryTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost.install(app);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        poll(() -> activity.getPlayerService() != null);
        ServiceHost.idle(200);
    }

    @Test
    public void chosenThemeIsStoredAndTheScreenRestartsInIt() {
        assertFalse(activity.isFinishing());
        ((Spinner) activity.findViewById(R.id.spinner_theme)).setSelection(2);
        // Position 2 of the theme spinner is the simple_dark theme, as the assertion below shows.
        ServiceHost.idle(200);

        assertEquals("simple_dark", prefs().getString("current_theme", null));
        // Picking a theme finishes this screen and starts it again, so the new theme applies.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted screen is built from the captured intent, as the system would start it,
        // and must come up dark with the spinner still at 2.
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertTrue(restarted.isSimpleDarkTheme());
        assertEquals(2, ((Spinner) restarted.findViewById(R.id.spinner_theme)).getSelectedItemPosition());
    }

    @Test
    public void eachSwitchStoresItsSettingAndReachesTheService() throws Exception {
        // A song must be playing before the switches change; playASong's comment gives the reason.
        playASong();
        ((Switch) activity.findViewById(R.id.switch_lockscreen_album_art)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch_pause_on_unplug)).setChecked(false);
        ((Switch) activity.findViewById(R.id.switch_audio_ducking)).setChecked(false);

        // Each read defaults to true, so false proves the switch wrote the key.
        assertFalse(prefs().getBoolean("lockscreen_album_art", true));
        assertFalse(prefs().getBoolean("pause_on_unplug", true));
        assertFalse(prefs().getBoolean("audio_ducking_enabled", true));
        // The same three settings must also have reached the running service's own fields.
        assertFalse(serviceFlag("showAlbumArt"));
        assertFalse(serviceFlag("pauseOnUnplug"));
        assertFalse(serviceFlag("duckingEnabled"));
    }

    @Test
    public void visualizerAsksForTheMicrophoneAndForcesTheCircularShape() {
        ((Spinner) activity.findViewById(R.id.spinner_album_art_shape)).setSelection(1);
        // Shape 1 is stored first, so the end of the test can show the visualizer forcing it back
        // to 0.
        ServiceHost.idle(200);
        assertEquals(1, prefs().getInt("album_art_shape", 0));

        Switch visualizer = activity.findViewById(R.id.switch_visualizer);
        visualizer.setChecked(true);
        // Enabling the visualizer shows a dialog; cancelling it must turn the switch back off.
        ShadowDialog.getLatestDialog().cancel();
        ServiceHost.idle(100);
        assertFalse(visualizer.isChecked());
        visualizer.setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServiceHost.idle(100);
        // Accepting the second dialog makes the screen request RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric only records the request, so the grant is handed to the screen directly.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ServiceHost.idle(200);

        assertTrue(prefs().getBoolean("visualizer_enabled", false));
        // Once granted, the visualizer is stored as on and the shape reset to 0, though 1 was
        // chosen.
        assertEquals(0, prefs().getInt("album_art_shape", 1));
    }

    @Test
    public void recentlyAddedDialogStoresANumberAndRefusesAnEmptyOne() {
        // Tapping the row opens the dialog that enterRecentlyAddedCount fills in.
        activity.findViewById(R.id.number_of_recently_added_songs_parent).performClick();
        enterRecentlyAddedCount("25");
        assertEquals(25, prefs().getInt("recently_added_max_songs_count", 100));
        assertEquals("25", ((TextView) activity.findViewById(R.id.current_recently_added_songs_num)).getText().toString());

        activity.findViewById(R.id.number_of_recently_added_songs_parent).performClick();
        // An empty entry shows the enter_valid_number toast and keeps the stored 25.
        enterRecentlyAddedCount("");
        assertEquals(app.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(25, prefs().getInt("recently_added_max_songs_count", 100));

        activity.findViewById(R.id.number_of_recently_added_songs_parent).performClick();
        // 3000000000 exceeds Integer.MAX_VALUE, 2147483647, so it is refused and 25 stays.
        enterRecentlyAddedCount("3000000000");
        assertEquals(25, prefs().getInt("recently_added_max_songs_count", 100));
    }

    private void enterRecentlyAddedCount(String text) {
        // The idle lets the dialog fragment attach before it is looked up by its tag.
        ServiceHost.idle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("recently_added_max");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.max_songs)).setText(text);
        Button save = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button runs the dialog's save; the idle after it lets the result reach
        // prefs and the screen.
        save.performClick();
        ServiceHost.idle(100);
    }

    /** The lock-screen art setting redraws the now-playing notification, so a song is playing. */
    private void playASong() throws Exception {
        File music = new File(app.getFilesDir(), "Music");
        // A three-second song is enough, since it only has to be current.
        TestSongs.wav(music, "a.wav", "Song A", "Ann", "First", "Jazz", 1, 3);
        MediaStoreStandIn.register(music);
        // The cursor supplies the media id and album id used to build the Song the service plays.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID}, null, null, null)) {
            c.moveToFirst();
            activity.getPlayerService().playListAt(new ArrayList<>(Collections.singletonList(
                    new Song(c.getString(0), "Song A", c.getString(1), "First", "Ann", null))), 0);
        }
        // Waits for the service to load the song before any switch is flipped.
        poll(() -> activity.getPlayerService().getCurrentTrack() != null);
    }

    private SharedPreferences prefs() {
        // Read fresh on each call, so assertions see what the screen last wrote.
        return app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
    }

    /** The service keeps these settings to itself; the test reads the one the switch set. */
    private static boolean serviceFlag(String name) throws Exception {
        // getDeclaredField reaches private fields; a renamed field throws NoSuchFieldException and
        // fails the test.
        Field field = PlayerService.class.getDeclaredField(name);
        field.setAccessible(true);
        // The field is read from the service instance the host is running.
        return field.getBoolean(ServiceHost.playerService());
    }

}
