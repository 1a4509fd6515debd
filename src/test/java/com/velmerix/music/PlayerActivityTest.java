/*
 * Drives the player screen through Robolectric against three 60-second WAV songs: Alpha and Bravo
 * on album First, and Charlie on Second. ServiceHost installs the player service that plays them.
 * start() builds that library and waits until the screen has bound the service and loaded a
 * current track, so every test begins with Alpha first in the queue. Tests press real views, then
 * poll the service or the shown title through await(), because playback changes reach the screen
 * asynchronously. Helpers advance time with ServiceHost.idle, build touch events, and read the
 * queue and the favourites LiveData.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.velmerix.music.adapter.NowPlayingAdapter;
import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.database.entity.SongRef;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowClockedAudioTrack;
import com.velmerix.music.widget.NowPlayingView;
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The player screen over three WAV files, with the service host and the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClockedAudioTrack.class)
public class PlayerActivityTest {
    private Application app;
    private PlayerActivity player;
    private IPlayerService service;
    /**
     * Set only by the double-tap test, which keeps it observed so favourites() can read its latest
     * value.
     */
    private LiveData<List<SongRef>> favourites;

    @Before
    public void start() {
        // The database is reset before any file or screen exists, so no playlist or favourite from
        // an earlier test leaks in.
        PlaylistRepositoryTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        File music = new File(app.getFilesDir(), "Music");
        TestSongs.wav(music, "a.wav", "Alpha", "Ann", "First", "Jazz", 1, 60);
        TestSongs.wav(music, "b.wav", "Bravo", "Ann", "First", "Jazz", 2, 60);
        TestSongs.wav(music, "c.wav", "Charlie", "Bob", "Second", "Rock", 1, 60);
        MediaStoreStandIn.register(music);
        // The host goes in before the activity is built, so it is in place when setup asks for the
        // player service.
        ServiceHost.install(app);
        // Storage permissions are granted before the activity exists, so its setup runs with them
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Binding and the first track load both finish after setup returns; the && short-circuit
        // keeps getCurrentTrack() from being called on a null service.
        await(() -> player.getPlayerService() != null && player.getPlayerService().getCurrentTrack() != null);
        service = player.getPlayerService();
        // Three seconds of idle time let the rest of startup settle before a test acts.
        ServiceHost.idle(3000);
    }

    @Test
    public void showsThePlayingSongAndTheButtonsActOnTheService() throws Exception {
        TextView title = player.findViewById(R.id.song_title);
        // The title fills in after the track loads, so it is awaited before being checked against
        // Alpha, the first song.
        await(() -> service.getCurrentTrack().getTitle().equals(title.getText().toString()));
        assertEquals("Alpha", title.getText().toString());

        // The state is captured first because the play button toggles it; the test asserts only
        // that it changed, whichever way.
        boolean playing = service.isPlaying();
        player.findViewById(R.id.play_button).performClick();
        await(() -> service.isPlaying() != playing);

        player.findViewById(R.id.next_button).performClick();
        await(() -> "Bravo".equals(title.getText().toString()));
        // Index 1 is Bravo, the second song of the queue.
        assertEquals(1, service.getQueueIndex());
        player.findViewById(R.id.prev_button).performClick();
        await(() -> "Alpha".equals(title.getText().toString()));

        player.findViewById(R.id.shuffle_button).performClick();
        assertTrue(service.isShuffleEnabled());
        View repeat = player.findViewById(R.id.repeat_button);
        // Repeat off shows as a dimmed button at 0.2 alpha; one click gives full alpha, the first
        // repeat mode, which the repeat-one test relies on.
        assertEquals(0.2f, repeat.getAlpha(), 0.01f);
        repeat.performClick();
        assertEquals(1f, repeat.getAlpha(), 0.01f);
    }

    @Test
    public void repeatOnePlaysTheSongAgainFromItsStart() throws Exception {
        TextView title = player.findViewById(R.id.song_title);
        player.findViewById(R.id.play_button).performClick();
        player.findViewById(R.id.repeat_button).performClick();
        // With repeat one on, the end of Alpha must restart Alpha, so its position drops back
        // under two seconds instead of moving to Bravo.
        endTheSong();
        assertTrue(service.getPosition() < 2000);
        assertEquals("Alpha", title.getText().toString());
    }

    @Test
    public void repeatAllPlaysTheFirstSongAfterTheLast() throws Exception {
        TextView title = player.findViewById(R.id.song_title);
        playTheLastSong(title);
        // Two clicks move repeat past repeat one to repeat all, so the end of Charlie wraps round
        // to Alpha.
        player.findViewById(R.id.repeat_button).performClick();
        player.findViewById(R.id.repeat_button).performClick();
        endTheSong();
        assertEquals("Alpha", title.getText().toString());
    }

    @Test
    public void repeatOffLoadsTheFirstSongPausedAfterTheLast() throws Exception {
        TextView title = player.findViewById(R.id.song_title);
        playTheLastSong(title);
        // With repeat still off, the end of the last song loads Alpha but leaves it paused near
        // its start, as the next assertions check.
        endTheSong();
        assertEquals("Alpha", title.getText().toString());
        assertFalse(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
        player.findViewById(R.id.play_button).performClick();
        await(() -> service.isPlaying());
        assertEquals("Alpha", service.getCurrentTrack().getTitle());
    }

    @Test
    public void nowPlayingPanelMovesAndRemovesASong() throws Exception {
        NowPlayingView panel = player.findViewById(R.id.now_playing_view);
        // Opening the panel creates its rows; one second of idle time lets them bind, so the first
        // row's holder exists.
        panel.toggleSlide(true);
        ServiceHost.idle(1000);
        NowPlayingAdapter adapter = panel.getAdapter();
        RecyclerView.ViewHolder first = panel.getRecyclerView().findViewHolderForAdapterPosition(0);
        // A touch down on the drag handle starts the drag as a user would, before the adapter is
        // told the row moved.
        first.itemView.findViewById(R.id.drag_handle).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        adapter.onItemMove(0, 1);
        ((ItemTouchViewHolder) first).onItemClear();
        // After onItemClear ends the drag, the move must reach the service's queue, polled as
        // Bravo, Alpha, Charlie.
        await(() -> queueTitles().equals(Arrays.asList("Bravo", "Alpha", "Charlie")));

        // Position 2 is Charlie after the move, so the queue keeps only Bravo and Alpha.
        adapter.onItemDismiss(2);
        await(() -> queueTitles().equals(Arrays.asList("Bravo", "Alpha")));
    }

    @Test
    public void toolbarSaveStoresTheQueueAsANewPlaylist() throws Exception {
        NowPlayingView panel = player.findViewById(R.id.now_playing_view);
        ((Toolbar) panel.findViewById(R.id.now_playing_toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // The save action is fired through the toolbar's menu; 300 ms of idle time let its dialog
        // fragment attach under the tag new_playlist.
        ServiceHost.idle(300);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) player.getSupportFragmentManager()
                .findFragmentByTag("new_playlist")).getDialog();
        assertEquals("Save as a new playlist", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Queue");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Playlist rows are read off the main thread through SongListScreensTest.background and
        // polled, because the save lands asynchronously.
        await(() -> SongListScreensTest.titlesOf(SongListScreensTest.background(() -> player.getDatabase().getAllPlaylistSongs()))
                .equals(Arrays.asList("Alpha", "Bravo", "Charlie")));
    }

    @Test
    public void doubleTapOnTheArtAddsAndRemovesAFavourite() throws Exception {
        // Only the part of the id from its eleventh character on is compared with the names
        // favourites() returns.
        String songId = service.getCurrentTrack().getSongId().substring(10);
        favourites = player.getDatabase().getLastPlayed();
        // An observer keeps the LiveData active so its value keeps updating; the observer itself
        // does nothing.
        favourites.observeForever(list -> { });
        // The first two taps make the double tap that adds the current song.
        tapAlbumArt();
        tapAlbumArt();
        await(() -> favourites().contains(songId));
        // Once the add is seen, a further tap is expected to take the song out again.
        tapAlbumArt();
        await(() -> !favourites().contains(songId));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        DrawerLayout drawer = player.findViewById(R.id.drawer_layout);
        NavigationView navigation = player.findViewById(R.id.navigation_view);
        int[] items = {R.id.menu_item_eq, R.id.menu_item_settings, R.id.menu_item_about};
        Class<?>[] screens = {EqualizerActivity.class, SettingsActivity.class, AboutActivity.class};
        // Items and screens are paired by index, so item i must open screens[i].
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            // The drawer must settle open before its item is fired, and settle again before the
            // started intent is read.
            settle(drawer);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            settle(drawer);
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each screen must be started with a color extra; 0 is the default returned when the
            // extra is missing.
            assertNotEquals(0, started.getIntExtra("color", 0));
        }
    }

    /** Plays, then taps next until the queue's last song plays. */
    private void playTheLastSong(TextView title) {
        player.findViewById(R.id.play_button).performClick();
        for (String next : new String[] {"Bravo", "Charlie"}) {
            player.findViewById(R.id.next_button).performClick();
            // next is a fresh variable on each pass, so each lambda waits for its own title.
            await(() -> next.equals(title.getText().toString()));
        }
    }

    /** Plays the playing song's last five seconds out. */
    private void endTheSong() throws Exception {
        // Seeking to 55000 ms of a 60000 ms song and idling 6000 ms carries playback to 61000 ms,
        // one second past the end.
        service.seekTo(55000);
        ServiceHost.idle(6000);
    }

    /** Robolectric draws no frames, so the drawer's settling (done while drawing) is stepped here. */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 100 ms give the drawer two seconds of simulated time to finish its
        // slide.
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            ServiceHost.idle(100);
        }
    }

    private void tapAlbumArt() {
        View art = player.findViewById(R.id.album_art);
        int[] at = new int[2];
        art.getLocationOnScreen(at);
        // The tap lands at the view's centre in screen coordinates: a view at (0, 200) sized 400
        // by 400 gets (200, 400).
        float x = at[0] + art.getWidth() / 2f, y = at[1] + art.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events go to the activity, not the view, so they pass through its full touch dispatch as
        // a real tap would.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 300 ms of idle time separate one tap from the next.
        ServiceHost.idle(300);
    }

    private List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (SongRef song : favourites.getValue()) ids.add(song.getName());
        return ids;
    }

    private List<String> queueTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // The service's queue is read at call time, so each poll of await() sees its current
        // state.
        for (com.velmerix.music.database.entity.Song song : service.getQueue()) titles.add(song.getTitle());
        return titles;
    }

    private static void await(Callable<Boolean> condition) {
        // poll reports a condition that never held by returning false, which is turned into a test
        // failure here.
        if (!poll(condition)) throw new AssertionError("condition not met");
    }
}
