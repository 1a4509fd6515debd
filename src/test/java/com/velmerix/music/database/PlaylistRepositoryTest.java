/*
 * Tests PlaylistRepository under Robolectric and provides helpers that the other database and
 * service tests import. resetDatabase closes and clears the cached PlaylistDatabase instance
 * through reflection. await reads a LiveData by observing it while stepping the main looper, and
 * offMain runs a blocking call on a worker thread. Every test begins and ends with a reset, so no
 * test sees an open connection left by another. The tests cover a playlist's lifecycle, the
 * last-played list, history with its broadcast, and replacing the queue.
 */
package com.velmerix.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.velmerix.music.database.entity.ArtistRef;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.database.entity.SongRef;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRepositoryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    /** The database is a process-wide singleton; each test gets a fresh one on its own files. */
    public static void resetDatabase() {
        try {
            // The field is looked up by the name "instance"; if that field is renamed, every
            // caller fails with an AssertionError instead of reusing the old database.
            Field field = PlaylistDatabase.class.getDeclaredField("instance");
            field.setAccessible(true);
            PlaylistDatabase db = (PlaylistDatabase) field.get(null);
            if (db != null) db.close();
            // Nulling the field after closing leaves no closed instance cached for the next
            // caller.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Observes the LiveData, advancing the main looper, until its value passes the check. */
    @SuppressWarnings("unchecked")
    static <T> T await(LiveData<T> live, Predicate<T> done) throws InterruptedException {
        // A one-slot array lets the lambda observer keep the latest value, since a lambda cannot
        // assign a local variable.
        final Object[] last = new Object[1];
        Observer<T> observer = value -> last[0] = value;
        live.observeForever(observer);
        try {
            // Polls for at most 300 rounds, each 10 ms of looper time plus 10 ms of real sleep,
            // and a null value counts as not ready. If the check never passes, the last value seen
            // is still returned, so the caller's assertion reports the mismatch.
            for (int i = 0; i < 300 && (last[0] == null || !done.test((T) last[0])); i++) {
                // idleFor runs the main-looper tasks due within the next 10 ms of simulated time,
                // which delivers LiveData updates posted from background writes. The sleep gives
                // those background threads real time to finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } finally {
            // Removing the observer in finally keeps a failing check from leaving an observer
            // attached to the LiveData.
            live.removeObserver(observer);
        }
        return (T) last[0];
    }

    static <T> T offMain(Callable<T> call) throws Exception {
        // Waits at most 10 seconds; a timeout, or an exception thrown by the call, is rethrown and
        // fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    private static List<String> titles(List<PlaylistSong> songs) {
        List<String> titles = new ArrayList<>();
        for (PlaylistSong song : songs) titles.add(song.getTitle());
        return titles;
    }

    private static List<String> names(List<?> refs) {
        List<String> names = new ArrayList<>();
        // Anything that is not a SongRef is cast to ArtistRef, so a list holding another type
        // throws ClassCastException.
        for (Object ref : refs) names.add(ref instanceof SongRef ? ((SongRef) ref).getName() : ((ArtistRef) ref).getName());
        return names;
    }

    private static PlaylistSong entry(int playlistId, String id, String title) {
        // Album id, album and artist are fixed; only the playlist id, song id and title vary
        // between entries.
        return new PlaylistSong(playlistId, id, title, "10", "Album", "Artist");
    }

    @Test
    public void playlistIsCreatedEditedReorderedAndDeletedWithItsSongs() throws Exception {
        PlaylistRepository repo = new PlaylistRepository(app);
        // The songs carry -1 as playlist id because the playlist does not exist yet; the test
        // reads the real id back from getPlaylists.
        repo.addSongsToNewPlaylist("Road", Arrays.asList(entry(-1, "1", "One"), entry(-1, "2", "Two")));
        List<Playlist> playlists = await(repo.getPlaylists(), l -> l.size() == 1);
        assertEquals("Road", playlists.get(0).getTitle());
        int id = playlists.get(0).getId();

        repo.insertPlaylistSongs(Arrays.asList(entry(id, "3", "Three")));
        List<PlaylistSong> songs = await(repo.getPlaylistSongsLive(id), l -> l.size() == 3);
        assertEquals(Arrays.asList("One", "Two", "Three"), titles(songs));

        // As the playlist screen's drag does: the two entries swap ids, then the list is saved.
        PlaylistSong first = songs.get(0);
        PlaylistSong last = songs.get(2);
        int firstId = first.getId();
        first.setId(last.getId());
        last.setId(firstId);
        repo.updatePlaylistSongs(songs);
        // The expected order after the swap, Three, Two, One, shows that the live list follows the
        // row ids rather than the order of insertion.
        songs = await(repo.getPlaylistSongsLive(id), l -> titles(l).get(0).equals("Three"));
        assertEquals(Arrays.asList("Three", "Two", "One"), titles(songs));

        repo.removePlaylistSongs(Arrays.asList(songs.get(1)));
        songs = await(repo.getPlaylistSongsLive(id), l -> l.size() == 2);
        assertEquals(Arrays.asList("Three", "One"), titles(songs));

        // The playlist is deleted on a worker thread. Afterwards getAllPlaylistSongs is expected
        // to be empty, so the playlist's songs go with it.
        offMain(() -> {
            repo.deletePlaylist(id);
            return null;
        });
        assertTrue(await(repo.getPlaylists(), List::isEmpty).isEmpty());
        assertTrue(offMain(repo::getAllPlaylistSongs).isEmpty());
    }

    @Test
    public void favouritesHistoryAndQueueAreKept() throws Exception {
        PlaylistRepository repo = new PlaylistRepository(app);
        repo.addLastPlayed("5");
        repo.addLastPlayed("6");
        repo.addLastPlayed("5");
        // The same song twice keeps one row.
        assertEquals(Arrays.asList("6", "5"), names(await(repo.getLastPlayed(), l -> names(l).equals(Arrays.asList("6", "5")))));
        repo.removeLastPlayedSong("5");
        assertEquals(Arrays.asList("6"), names(await(repo.getLastPlayed(), l -> l.size() == 1)));
        repo.clearLastPlayed();
        assertTrue(await(repo.getLastPlayed(), List::isEmpty).isEmpty());

        repo.recordHistory(app, "7");
        assertEquals(Arrays.asList("7"), names(await(repo.getHistory(), l -> l.size() == 1)));
        repo.removeHistory(Arrays.asList("7"));
        assertTrue(await(repo.getHistory(), List::isEmpty).isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast, the one that follows removeHistory, is expected to carry this
        // action.
        assertEquals("LAST_PLAYED_SONGS_CHANGED", sent.get(sent.size() - 1).getAction());

        repo.replaceSongs(Arrays.asList(new Song("0000000001" + "1", "One", "10", "Album", "Artist", null),
                new Song("0000000002" + "2", "Two", "10", "Album", "Artist", null)));
        // The second replaceSongs leaves only its one song, so a replace discards the earlier
        // queue instead of appending to it. The "42" given as the last constructor argument comes
        // back from getAlbumArtist.
        repo.replaceSongs(Arrays.asList(new Song("0000000003" + "3", "Three", "11", "Other", "Band", "42")));
        List<Song> queue = await(repo.getAllSongs(), l -> l.size() == 1);
        assertEquals("00000000033", queue.get(0).getSongId());
        assertEquals("Three", queue.get(0).getTitle());
        assertEquals("42", queue.get(0).getAlbumArtist());
    }
}
