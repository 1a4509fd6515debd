/*
 * End-to-end check that the player screen's visualizer reacts to playback. The test resets the
 * database, writes a 60-second tone, registers its folder with MediaStoreStandIn and installs
 * ServiceHost. It then grants storage and RECORD_AUDIO permissions and turns on
 * `visualizer_enabled` before PlayerActivity starts. The configured shadows take the place of the
 * audio output, the device Visualizer and the TextureView surface. The bar levels are read by
 * reflection after each play-button click.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowBitmapTextureView;
import com.velmerix.music.host.ShadowClockedAudioTrack;
import com.velmerix.music.host.ShadowDeviceVisualizer;
import com.velmerix.music.widget.VisualizerTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The player screen's visualizer over a playing tone, with the device's Visualizer and TextureView surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowClockedAudioTrack.class, ShadowDeviceVisualizer.class, ShadowBitmapTextureView.class})
public class VisualizerTest {
    @Test
    public void barsRiseWhileATonePlaysAndFallWhenPaused() {
        PlaylistRepositoryTest.resetDatabase();
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(app.getFilesDir(), "Music");
        // Sixty seconds keeps the track playing for the whole test, so the bars can only drop to
        // zero because of the pause.
        TestSongs.wav(music, "a.wav", "Alpha", "Ann", "First", "Jazz", 1, 60);
        MediaStoreStandIn.register(music);
        ServiceHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Set before the activity is built, so the visualizer is on from its first setup.
        app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putBoolean("visualizer_enabled", true).commit();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        VisualizerTextureView bars = player.findViewById(R.id.visualizer_surface_view);
        // Clicks before the service is bound and has a current track would have nothing to play,
        // so this is awaited first.
        assertTrue(poll(() -> player.getPlayerService() != null && player.getPlayerService().getCurrentTrack() != null));

        // The same button is clicked twice: first to start playback, then to pause it.
        player.findViewById(R.id.play_button).performClick();
        assertTrue(poll(() -> highest(bars) > 0));
        player.findViewById(R.id.play_button).performClick();
        assertTrue(poll(() -> highest(bars) == 0));
    }

    // Returns the largest entry of the private `displayLevels` array. Starting from 0, an empty or
    // all-zero array gives 0, which is what the paused check waits for.
    private static float highest(VisualizerTextureView bars) {
        float highest = 0;
        for (float level : ReflectionHelpers.<float[]>getField(bars, "displayLevels")) highest = Math.max(highest, level);
        return highest;
    }
}
