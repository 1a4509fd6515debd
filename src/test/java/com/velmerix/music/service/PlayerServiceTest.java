/*
 * Runs PlayerService under Robolectric, bound through its IPlayerService interface, over a library
 * of three ten-second WAV tracks, Alpha, Beta and Gamma. The audio track and the media-button
 * classes are shadowed. setUp resets the cached database, writes and registers the files, installs
 * the service host and reads the library back through PlaylistRepository; bind then connects and
 * idles until the binder arrives. The tests cover playing and skipping, shuffle, repeat and
 * seeking, queue edits, restoring state after the service is created again, the sleep timer,
 * notification actions, pausing on noisy audio and the home-screen widget. Each assertion follows
 * a ServiceHost.idle call, so the work the service queued has run.
 */
package com.velmerix.music.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmerix.music.IPlayerService;
import com.velmerix.music.R;
import com.velmerix.music.TestSongs;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.host.MediaButtonRouting;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowClockedAudioTrack;
import com.velmerix.music.model.DateTime;
import com.velmerix.music.provider.MyAppWidgetProvider;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowClockedAudioTrack.class, MediaButtonRouting.Session.class, MediaButtonRouting.Controller.class})
public class PlayerServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private List<Song> library;
    private ServiceConnection connection;

    @Before
    public void setUp() throws Exception {
        // The database is reset first, so the service starts on a fresh instance rather than one
        // left open by an earlier test.
        PlaylistRepositoryTest.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = tmp.newFolder("music");
        TestSongs.wav(dir, "a.wav", "Alpha", "Ann", "One", "Rock", 1, 10);
        TestSongs.wav(dir, "b.wav", "Beta", "Bob", "One", "Rock", 2, 10);
        TestSongs.wav(dir, "c.wav", "Gamma", "Cy", "One", "Rock", 3, 10);
        MediaStoreStandIn.register(dir);
        ServiceHost.install(app);
        // The tests rely on indices 0, 1 and 2 of this list being Alpha, Beta and Gamma.
        library = PlaylistRepository.queryAllSongs(app);
    }

    private IPlayerService bind() {
        // A one-slot array lets the anonymous connection hand the binder back to this method.
        final IBinder[] binder = new IBinder[1];
        // The connection is kept in a field so that the restore test can unbind it later.
        app.bindService(new Intent(app, PlayerService.class), connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ServiceHost.idle(500);
        // If the binder has not arrived within the idle, asInterface returns null and the first
        // call on it fails the test.
        return IPlayerService.Stub.asInterface(binder[0]);
    }

    @Test
    public void playsQueueFromChosenIndexAndSkips() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library, 1);
        ServiceHost.idle(1000);
        assertEquals("Beta", ps.getCurrentTrack().getTitle());
        // playListAt starts at the given index, so index 1 plays Beta and the queue index reports
        // 1.
        assertEquals(1, ps.getQueueIndex());
        assertTrue(ps.isPlaying());
        int position = ps.getPosition();
        ServiceHost.idle(1000);
        assertTrue(ps.getPosition() > position);
        // Each track lasts ten seconds; the duration may be off by up to 100 ms.
        assertEquals(10000, ps.getDuration(), 100);

        ps.playNext();
        ServiceHost.idle(500);
        assertEquals("Gamma", ps.getCurrentTrack().getTitle());
        ps.playPrevious();
        ServiceHost.idle(500);
        assertEquals("Beta", ps.getCurrentTrack().getTitle());
        ps.togglePlayback(true);
        ServiceHost.idle(200);
        // togglePlayback(true) called while playing is expected to leave playback paused.
        assertFalse(ps.isPlaying());
    }

    /** Lets the clock run, up to 20 s, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ServiceHost.idle(100);
        }
        // The condition is checked once more after the loop, so a timeout fails through
        // assertTrue.
        assertTrue(condition.call());
    }

    private static String titles(IPlayerService ps) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Song song : ps.getQueue()) {
            b.append(song.getTitle()).append(' ');
        }
        // Titles are joined with single spaces and trimmed, giving for example "Alpha Beta Gamma".
        return b.toString().trim();
    }

    @Test
    public void shuffleRepeatAndSeek() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library, 0);
        ServiceHost.idle(1000);
        ps.toggleShuffle();
        assertTrue(ps.isShuffleEnabled());
        List<String> order = ps.getShuffleOrder();
        assertEquals(3, order.size());
        // Turning shuffle on puts the current song first in the shuffle order, and playback stays
        // on Alpha.
        assertEquals(ps.getCurrentTrack().getSongId(), order.get(0));
        assertEquals("Alpha", ps.getCurrentTrack().getTitle());
        ps.toggleShuffle();
        assertFalse(ps.isShuffleEnabled());

        // cycleRepeatMode steps through 0, 1, 2 and back to 0. In mode 1, seeking to 9 s of a 10 s
        // track lets the position fall back below 3 s while Alpha stays current, so that mode
        // repeats the current song.
        assertEquals(1, ps.cycleRepeatMode());
        ps.seekTo(9000);
        ServiceHost.idle(300);
        assertTrue(ps.getPosition() >= 9000);
        waitFor(() -> ps.getPosition() < 3000);
        assertEquals("Alpha", ps.getCurrentTrack().getTitle());
        assertEquals(2, ps.cycleRepeatMode());
        assertEquals(0, ps.cycleRepeatMode());

        ps.shufflePlay(library);
        ServiceHost.idle(500);
        assertTrue(ps.isShuffleEnabled());
        assertTrue(ps.isPlaying());
        // shufflePlay turns shuffle on, starts playback and queues all three songs.
        assertEquals(3, ps.getQueue().size());
    }

    @Test
    public void queueEdits() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library, 0);
        ServiceHost.idle(500);
        ps.addSong(library.get(0));
        // addSong appends to the end, so the queue holds Alpha twice.
        assertEquals("Alpha Beta Gamma Alpha", titles(ps));
        ps.enqueueNext(library.get(2));
        // enqueueNext inserts Gamma directly after the current song, at index 1.
        assertEquals("Alpha Gamma Beta Gamma Alpha", titles(ps));
        ps.moveQueueItem(library.get(1).getSongId(), 4);
        // Beta, its only copy, is moved to index 4, the end of the five-entry queue.
        assertEquals("Alpha Gamma Gamma Alpha Beta", titles(ps));
        ps.removeSongByMediaId(library.get(2), false);
        // Only one of the two Gamma entries is removed, which leaves four entries.
        assertEquals("Alpha Gamma Alpha Beta", titles(ps));
        ps.moveSongAfterCurrent(ps.getQueue().get(3));
        // Beta, at index 3, moves to just after the current Alpha at index 0.
        assertEquals("Alpha Beta Gamma Alpha", titles(ps));
        ps.appendSongs(library);
        assertEquals("Alpha Beta Gamma Alpha Alpha Beta Gamma", titles(ps));
        // appendSongs adds all three songs at the end, and the current song is still the first
        // Alpha.
        assertEquals("Alpha", ps.getCurrentTrack().getTitle());
    }

    @Test
    public void removingADeletedSongThatIsNotQueuedKeepsThePlayingSong() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library.subList(0, 2), 1);
        ServiceHost.idle(500);
        // Gamma is not in the two-song queue, so removing it leaves both the queue and the playing
        // song unchanged.
        ps.removeSongByMediaId(library.get(2), false);
        assertEquals("Alpha Beta", titles(ps));
        assertEquals("Beta", ps.getCurrentTrack().getTitle());
    }

    @Test
    public void queueAndPositionComeBackWhenServiceIsCreatedAgain() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library, 2);
        ServiceHost.idle(500);
        ps.seekTo(4000);
        ServiceHost.idle(500);
        app.unbindService(connection);
        app.stopService(new Intent(app, PlayerService.class));
        ServiceHost.idle(100);
        // Unbinding and stopping the service leaves ServiceHost without a player service, checked
        // before binding again.
        assertNull(ServiceHost.playerService());

        ps = bind();
        ServiceHost.idle(500);
        assertEquals("Alpha Beta Gamma", titles(ps));
        assertEquals("Gamma", ps.getCurrentTrack().getTitle());
        // The restored position is at least the 4 s seeked to before the stop.
        assertTrue(ps.getPosition() >= 4000);
    }

    @Test
    public void sleepTimerSetReadAndCleared() throws Exception {
        IPlayerService ps = bind();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 90);
        // One hour and thirty minutes from now should match the 90 minutes added to end above,
        // within 5 seconds.
        ps.setSleepTimer(1, 30);
        DateTime time = ps.getSleepTimer();
        // DateTime's month is passed straight to GregorianCalendar, whose months are zero-based
        // like those of Calendar.
        Calendar read = new GregorianCalendar(time.getYear(), time.getMonth(), time.getDay(),
                time.getHour(), time.getMinute(), time.getSecond());
        assertEquals((double) end.getTimeInMillis(), read.getTimeInMillis(), 5000);
        // Passing -1 for both the hours and the minutes clears the timer, so getSleepTimer returns
        // null.
        ps.setSleepTimer(-1, -1);
        assertNull(ps.getSleepTimer());
    }

    @Test
    public void notificationMediaButtonAndNoisyAudio() throws Exception {
        IPlayerService ps = bind();
        ps.playListAt(library, 0);
        ServiceHost.idle(1000);
        Notification n = shadowOf(ServiceHost.playerService()).getLastForegroundNotification();
        assertEquals("Alpha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, n.actions.length);
        // The actions are expected in the order Previous, Play, Next, so index 2 below is Next.
        assertEquals("Previous Play Next", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);

        // Sending the Next action's PendingIntent is expected to move from Alpha to Beta, as
        // playNext does.
        n.actions[2].actionIntent.send();
        ServiceHost.idle(1000);
        assertEquals("Beta", ps.getCurrentTrack().getTitle());

        // With pause-on-unplug off, a becoming-noisy broadcast leaves playback running; with it
        // on, the same broadcast pauses it.
        ps.setPauseOnUnplug(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ServiceHost.idle(300);
        assertTrue(ps.isPlaying());
        ps.setPauseOnUnplug(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ServiceHost.idle(300);
        assertFalse(ps.isPlaying());
    }

    @Test
    public void widgetShowsTheSongAndStateTheServiceSends() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget with the player layout exists before playback starts; getViewFor returns its
        // views as last updated.
        int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.widget_player);
        IPlayerService ps = bind();
        ps.playListAt(library, 1);
        ServiceHost.idle(1000);
        View view = widgets.getViewFor(id);
        assertEquals("Beta", ((TextView) view.findViewById(R.id.widget_song_title)).getText().toString());
        assertEquals("Bob", ((TextView) view.findViewById(R.id.widget_song_artist)).getText().toString());
        // While playing, the play button shows the pause drawable, identified through
        // getCreatedFromResId.
        assertEquals(R.drawable.ic_notification_pause,
                shadowOf(((ImageView) view.findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId());

        // The view is fetched again before the click and after it, so each check sees the widget
        // as the service last updated it.
        widgets.getViewFor(id).findViewById(R.id.widget_play).performClick();
        ServiceHost.idle(500);
        assertFalse(ps.isPlaying());
        assertEquals(R.drawable.ic_notification_play,
                shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId());
    }
}
