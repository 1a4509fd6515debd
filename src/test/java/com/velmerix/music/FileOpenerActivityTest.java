/*
 * Opens FileOpenerActivity with an ACTION_VIEW intent of type audio/wav, using WAV files written
 * by TestSongs and shadows that read their tags and play them. One test follows a readable file
 * through the title display, timed playback, pause and seek; the other two open a content uri
 * whose file was deleted and a file uri that was never written, and both expect the
 * cannot_play_file toast and the activity finishing. ServiceHost.idle lets the given milliseconds
 * of clock pass, so elapsed time can be checked in whole seconds.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowAudioFilePlayer;
import com.velmerix.music.host.ShadowAudioFileRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** An audio file opened from another app with a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAudioFileRetriever.class, ShadowAudioFilePlayer.class})
public class FileOpenerActivityTest {
    private Application app;
    private File music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        music = new File(app.getFilesDir(), "Music");
        ServiceHost.install(app);
    }

    @Test
    public void viewIntentShowsTheSongAndPlaysPausesAndSeeks() {
        // The last argument is the length in seconds, which the screen shows as total time 0:06.
        File song = TestSongs.wav(music, "drive.wav", "Night Drive", "Ann", "First", "Jazz", 1, 6);
        FileOpenerActivity activity = open(Uri.fromFile(song));
        assertEquals("Night Drive", text(activity, R.id.song_title));
        assertEquals("Ann", text(activity, R.id.song_artist));
        // Total time can be filled in after setup returns, so the test polls for it; if it never
        // comes the assert below fails with the text actually shown.
        poll(() -> "0:06".equals(text(activity, R.id.total_time)));
        assertEquals("0:06", text(activity, R.id.total_time));

        ServiceHost.idle(2000);
        // Playback starts by itself on open, so two seconds of clock give 0:02.
        assertEquals("0:02", text(activity, R.id.elapsed_time));

        activity.findViewById(R.id.play_button).performClick();
        ServiceHost.idle(2000);
        // The click pauses, so two more seconds leave elapsed time at 0:02.
        assertEquals("0:02", text(activity, R.id.elapsed_time));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The bar is in milliseconds: seeking to 4500 and then playing for 300 ms reaches 4800 ms,
        // shown as 0:04 because seconds are truncated.
        bar.setProgress(4500);
        listener.onStopTrackingTouch(bar);
        activity.findViewById(R.id.play_button).performClick();
        ServiceHost.idle(300);
        assertEquals("0:04", text(activity, R.id.elapsed_time));
    }

    @Test
    public void fileThatIsGoneShowsTheErrorAndCloses() {
        File song = TestSongs.wav(music, "gone.wav", "Gone", "Ann", "First", "Jazz", 1, 2);
        // Registering the folder gives the song a MediaStore row and id; deleting the file
        // afterwards leaves a content uri that resolves to a row whose file is gone.
        MediaStoreStandIn.register(music);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idOf("Gone"));
        assertTrue(song.delete());

        FileOpenerActivity activity = open(uri);
        // Finishing can happen after setup, so the test polls for it before asserting.
        poll(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.cannot_play_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileThatCannotBeReadShowsTheErrorAndCloses() {
        // missing.wav is never written, so the file uri points at nothing.
        FileOpenerActivity activity = open(Uri.fromFile(new File(music, "missing.wav")));
        poll(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.cannot_play_file), ShadowToast.getTextOfLatestToast());
    }

    private FileOpenerActivity open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/wav");
        return Robolectric.buildActivity(FileOpenerActivity.class, intent).setup().get();
    }

    private long idOf(String title) {
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null)) {
            // moveToFirst's result is not checked, so an unknown title fails at getLong.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static String text(FileOpenerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
