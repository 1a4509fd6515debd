/*
 * Opens each song-list screen with the extras its caller passes, then checks three things: what
 * the list shows, what its actions do to the player service's queue, and their effect on the
 * MediaStore rows and the playlist database. Each test writes its own WAV songs, registers them
 * with MediaStoreStandIn, and starts screens through startController, which waits until the
 * service has loaded its queue. Rows are read by forcing a layout of the list and collecting its
 * song_title texts. Results are polled because loads, saves and playback all finish
 * asynchronously. tearDown destroys every screen started and stops the service, so nothing carries
 * into the next test.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.FavoritesSongAdapter;
import com.velmerix.music.adapter.PlaylistSongAdapter;
import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowClockedAudioTrack;
import com.velmerix.music.service.PlayerService;
import com.velmerix.music.widget.touch.ItemTouchAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The eight song-list screens, each started as its caller starts it, over WAV files and the real database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClockedAudioTrack.class)
public class SongListScreensTest {
    private Application app;
    private File music;
    /**
     * Every controller that startController builds, so tearDown can close them; a test that closes
     * one itself removes it from here.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlaylistRepositoryTest.resetDatabase();
        // The playlists_database file is deleted as well, so each test starts with no playlists,
        // favourites or history on disk.
        app.deleteDatabase("playlists_database");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music = new File(app.getFilesDir(), "Music");
        ServiceHost.install(app);
    }

    /** Ends the screens and the player service, so nothing plays on into the next test. */
    @After
    public void tearDown() {
        // Each screen goes through pause, stop and destroy in lifecycle order, and only then is
        // the service stopped.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        app.stopService(new Intent(app, PlayerService.class));
        ServiceHost.idle(100);
    }

    @Test
    public void albumListsTrackOrderAndSortMenuSwitchesToAToZ() {
        TestSongs.wav(music, "z.wav", "Zebra", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "a.wav", "Apple", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "m.wav", "Mango", "Ann", "First", "Jazz", 3, 1);
        TestSongs.wav(music, "o.wav", "Other", "Bob", "Second", "Rock", 1, 1);
        MediaStoreStandIn.register(music);
        // The album id is read from Zebra's row; Other is on another album and must not appear.
        Intent intent = new Intent(app, AlbumActivity.class).putExtra("albumId", column(MediaStore.Audio.Media.ALBUM_ID, "Zebra"))
                .putExtra("albumTitle", "First").putExtra("albumArtist", "Ann");
        AlbumActivity activity = start(AlbumActivity.class, intent);
        // Track order comes first: Zebra is track 1, Apple 2, Mango 3, so this list is not
        // alphabetical.
        awaitTitles(activity, "Zebra", "Apple", "Mango");

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        awaitTitles(activity, "Apple", "Mango", "Zebra");
        // The A to Z order is stored as mode 0; the read defaults to 1, so the write is proved.
        assertEquals(0, app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).getInt("album_songs_sort_mode", 1));
    }

    @Test
    public void artistShowsItsCountsAlbumsAndSongsAndPlayNextPutsASongAfterThePlayingOne() throws Exception {
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 1, 30);
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 2, 30);
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "Second", "Jazz", 1, 30);
        TestSongs.wav(music, "d.wav", "Dog", "Bob", "Third", "Rock", 1, 30);
        MediaStoreStandIn.register(music);
        // The artist id comes from Bee's row. Ann has Bee and Ant on First and Cat on Second,
        // while Dog belongs to Bob.
        Intent intent = new Intent(app, ArtistActivity.class).putExtra("artistId", column(MediaStore.Audio.Media.ARTIST_ID, "Bee"))
                .putExtra("artistTitle", "Ann").putExtra("songsCount", "2 albums");
        ArtistActivity activity = start(ArtistActivity.class, intent);
        awaitTitles(activity, "Ant", "Bee", "Cat");
        assertEquals(Arrays.asList("First", "Second"), texts(activity, R.id.album_title));
        // albums_count shows the songsCount extra as passed, while songs_count counts Ann's three
        // songs.
        assertEquals(Arrays.asList("2 albums"), texts(activity, R.id.albums_count));
        assertEquals(Arrays.asList("3 songs"), texts(activity, R.id.songs_count));

        // Tapping Bee queues the shown list Ant, Bee, Cat and plays Bee at index 1.
        row(activity, "Bee").performClick();
        await(() -> "Bee".equals(currentTitle(activity)));
        row(activity, "Ant").findViewById(R.id.more_button).performClick();
        choose(activity, R.id.option_play_next);
        // Play next puts Ant right after the playing Bee, giving Ant, Bee, Ant, Cat, so the
        // service's playNext reaches it.
        assertEquals(Arrays.asList("Ant", "Bee", "Ant", "Cat"), queueTitles(activity));
        activity.getPlayerService().playNext();
        await(() -> "Ant".equals(currentTitle(activity)));
    }

    @Test
    public void genreListsItsSongsAndDeleteRemovesTheFileAndItsRow() {
        File blue = TestSongs.wav(music, "blue.wav", "Blue", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "azure.wav", "Azure", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "red.wav", "Red", "Bob", "Second", "Rock", 1, 1);
        MediaStoreStandIn.register(music);
        // Only Jazz songs belong to the genre, so Red is left out.
        Intent intent = new Intent(app, GenreActivity.class).putExtra("genreId", genreId("Jazz")).putExtra("genreTitle", "Jazz");
        ActivityController<GenreActivity> controller = startController(GenreActivity.class, intent);
        GenreActivity activity = controller.get();
        // Order within the genre is not asserted, so the titles are sorted before comparing.
        await(() -> sorted(titles(activity)).equals(Arrays.asList("Azure", "Blue")));

        row(activity, "Blue").findViewById(R.id.more_button).performClick();
        choose(activity, R.id.option_delete);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("delete_dialog")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file is deleted asynchronously; once it is gone, its MediaStore row must be gone
        // too, so column() returns null.
        await(() -> !blue.exists());
        assertFalse(blue.exists());
        assertNull(column(MediaStore.Audio.Media._ID, "Blue"));
        await(() -> titles(activity).equals(Arrays.asList("Azure")));
        assertEquals(Arrays.asList("Azure"), titles(activity));

        // A load still running when the screen closes leaves no cursor watching the media store.
        int watching = mediaObservers();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of run, so a reload started by the change
        // below stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        // The idle gives the change time to start a reload, which lands in held.
        ServiceHost.idle(1100);
        controller.pause().stop().destroy();
        // Removed so tearDown does not close this screen a second time.
        started.remove(controller);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // With the normal executor restored, the held loads run only after the screen is
        // destroyed.
        for (Runnable load : held) load.run();
        ServiceHost.idle(100);
        // There must be exactly one observer fewer than before: the destroyed screen's own, with
        // none added by the late load.
        assertEquals(watching - 1, mediaObservers());
    }

    private int mediaObservers() {
        // Counts the observers registered for the external media root URI.
        return shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://media/external")).size();
    }

    @Test
    public void folderListsItsSongsAndAddToQueueAppends() throws Exception {
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 3, 1);
        // Other sits in a subfolder and must not show in this folder's list.
        TestSongs.wav(new File(music, "sub"), "o.wav", "Other", "Bob", "Second", "Rock", 1, 1);
        MediaStoreStandIn store = MediaStoreStandIn.register(music);
        // The folder path is the parent directory of Cat's DATA path, as MediaStoreStandIn stored
        // it.
        String path = new File(column(MediaStore.Audio.Media.DATA, "Cat")).getParent();
        Intent intent = new Intent(app, FolderActivity.class).putExtra("folderTitle", "Music").putExtra("folderPath", path);
        FolderActivity activity = start(FolderActivity.class, intent);
        awaitTitles(activity, "Ant", "Bee", "Cat");

        row(activity, "Ant").performClick();
        await(() -> "Ant".equals(currentTitle(activity)));
        row(activity, "Ant").findViewById(R.id.more_button).performClick();
        choose(activity, R.id.option_add_to_queue);
        // Add to queue appends Ant after the three songs the tap queued, giving four entries.
        await(() -> queueTitles(activity).size() == 4);
        assertEquals(Arrays.asList("Ant", "Bee", "Cat", "Ant"), queueTitles(activity));

        // A song that arrives while searching shows when it matches.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((TextView) activity.findViewById(R.id.search_field)).setText("b");
        // With search open from the menu and b typed, only Bee matches before Bat exists.
        awaitTitles(activity, "Bee");
        TestSongs.wav(music, "bat.wav", "Bat", "Ann", "First", "Jazz", 4, 1);
        // rescan makes MediaStoreStandIn pick up bat.wav; the open search must show it because Bat
        // also matches b.
        store.rescan();
        awaitTitles(activity, "Bat", "Bee");
    }

    @Test
    public void playlistSavesADraggedOrderAndASwipeRemovesASong() throws Exception {
        final PlaylistRepository repository = new PlaylistRepository(app);
        // Mix holds Ant, Bee and Cat in that order.
        final int playlistId = mixPlaylist(repository);
        Intent intent = new Intent(app, PlaylistActivity.class).putExtra("playlistId", playlistId).putExtra("playlistTitle", "Mix");
        ActivityController<PlaylistActivity> controller = startController(PlaylistActivity.class, intent);
        PlaylistActivity activity = controller.get();
        awaitTitles(activity, "Ant", "Bee", "Cat");

        ItemTouchAdapter touch = (ItemTouchAdapter) ((RecyclerView) activity.findViewById(R.id.songs_list)).getAdapter();
        // Two moves carry Ant from 0 to 2: Ant, Bee, Cat becomes Bee, Ant, Cat, then Bee, Cat,
        // Ant.
        touch.onItemMove(0, 1);
        touch.onItemMove(1, 2);
        awaitTitles(activity, "Bee", "Cat", "Ant");
        // The dragged order must reach the database once the screen is paused and stopped, which
        // the poll below checks.
        controller.pause().stop();
        await(() -> titlesOf(background(() -> repository.getPlaylistSongs(playlistId))).equals(Arrays.asList("Bee", "Cat", "Ant")));

        controller.start().resume();
        awaitTitles(activity, "Bee", "Cat", "Ant");
        // Position 1 is Cat, so the playlist becomes Bee, Ant both on disk and on screen.
        touch.onItemDismiss(1);
        await(() -> titlesOf(background(() -> repository.getPlaylistSongs(playlistId))).equals(Arrays.asList("Bee", "Ant")));
        awaitTitles(activity, "Bee", "Ant");

        // A move followed at once by a swipe: Bee, Ant becomes Ant, Bee, and dismissing position 1
        // removes Bee, leaving Ant.
        touch.onItemMove(0, 1);
        touch.onItemDismiss(1);
        await(() -> titlesOf(background(() -> repository.getPlaylistSongs(playlistId))).equals(Arrays.asList("Ant")));
        awaitTitles(activity, "Ant");
    }

    @Test
    public void playlistSearchMovesAndRemovesTheSongsItShows() throws Exception {
        final PlaylistRepository repository = new PlaylistRepository(app);
        final int playlistId = mixPlaylist(repository);
        PlaylistActivity activity = start(PlaylistActivity.class, new Intent(app, PlaylistActivity.class)
                .putExtra("playlistId", playlistId).putExtra("playlistTitle", "Mix"));
        awaitTitles(activity, "Ant", "Bee", "Cat");

        PlaylistSongAdapter adapter = (PlaylistSongAdapter) ((RecyclerView) activity.findViewById(R.id.songs_list)).getAdapter();
        // The filter shows only Ant and Cat, so adapter positions 0 and 1 are those two rows, not
        // the playlist's own positions.
        adapter.updateFilter(true, "ant cat");
        awaitTitles(activity, "Ant", "Cat");
        // Moving Ant after Cat and then removing Cat in the filtered view turns the stored Ant,
        // Bee, Cat into Bee, Cat, Ant, then Bee, Ant.
        adapter.onItemMove(0, 1);
        adapter.onItemDismiss(0);
        await(() -> titlesOf(background(() -> repository.getPlaylistSongs(playlistId))).equals(Arrays.asList("Bee", "Ant")));
        awaitTitles(activity, "Ant");
        // Clearing the filter shows the whole stored order again.
        adapter.updateFilter(false, null);
        awaitTitles(activity, "Bee", "Ant");
    }

    @Test
    public void favoritesListNewestFirstAndClearEmptiesThem() {
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "First", "Jazz", 3, 1);
        MediaStoreStandIn.register(music);
        PlaylistRepository repository = new PlaylistRepository(app);
        // Added as Bee, then Ant, then Cat, so the newest-first list is Cat, Ant, Bee.
        for (String title : new String[]{"Bee", "Ant", "Cat"}) {
            repository.addLastPlayed(column(MediaStore.Audio.Media._ID, title));
        }
        FavoritesActivity activity = start(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        awaitTitles(activity, "Cat", "Ant", "Bee");

        FavoritesSongAdapter adapter = (FavoritesSongAdapter) ((RecyclerView) activity.findViewById(R.id.songs_list)).getAdapter();
        // With the search on bee, Bee is position 0, so dismissing it removes Bee from the
        // favourites.
        adapter.setSearchMode(true, "bee");
        adapter.onItemDismiss(0);
        adapter.setSearchMode(false, null);
        awaitTitles(activity, "Cat", "Ant");

        shadowOf(activity).clickMenuItem(R.id.action_more);
        // Clearing from the more menu empties the list and shows the empty-state message; adding
        // Ant back hides it again.
        choose(activity, R.id.option_clear_favorites);
        awaitTitles(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state_message).getVisibility());
        repository.addLastPlayed(column(MediaStore.Audio.Media._ID, "Ant"));
        awaitTitles(activity, "Ant");
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state_message).getVisibility());
    }

    @Test
    public void lastPlayedListsNewestFirstAndATapQueuesThatList() throws Exception {
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "First", "Jazz", 3, 1);
        MediaStoreStandIn.register(music);
        PlaylistRepository repository = new PlaylistRepository(app);
        // Ant last: the service records the song it loads on start (the first, Ant) as played again.
        for (String title : new String[]{"Cat", "Bee", "Ant"}) {
            repository.recordHistory(app, column(MediaStore.Audio.Media._ID, title));
        }
        LastPlayedActivity activity = start(LastPlayedActivity.class, new Intent(app, LastPlayedActivity.class));
        // Newest first: Ant, then Bee, then Cat.
        awaitTitles(activity, "Ant", "Bee", "Cat");

        row(activity, "Bee").performClick();
        await(() -> "Bee".equals(currentTitle(activity)));
        // Tapping a row queues the whole shown list and plays the tapped song.
        assertEquals(Arrays.asList("Ant", "Bee", "Cat"), queueTitles(activity));
    }

    @Test
    public void recentlyAddedListsTheNewestAndTheMiniPlayerShowsTheSongPlayed() {
        // commit() writes at once, so the screen started below reads the limit of 2.
        app.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putInt("recently_added_max_songs_count", 2).commit();
        long now = System.currentTimeMillis();
        // The files are modified 30, 20 and 10 seconds ago, so with a limit of 2 only Cat and Bee
        // show, newest first.
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 1, 1).setLastModified(now - 30000);
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 2, 1).setLastModified(now - 20000);
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "First", "Jazz", 3, 1).setLastModified(now - 10000);
        MediaStoreStandIn.register(music);
        RecentlyAddedActivity activity = start(RecentlyAddedActivity.class, new Intent(app, RecentlyAddedActivity.class));
        awaitTitles(activity, "Cat", "Bee");

        row(activity, "Bee").performClick();
        // The mini player's title must follow the song the tap plays.
        await(() -> "Bee".contentEquals(((TextView) activity.findViewById(R.id.floating_controls_song_title)).getText()));
    }

    private <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        return startController(type, intent).get();
    }

    private <T extends AppCompatActivity> ActivityController<T> startController(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        // A user acts once the player has loaded its saved queue (here the library); a tap or a
        // drag before that load ends would be undone by it.
        await(() -> !((GlassActivity) controller.get()).getPlayerService().getQueue().isEmpty());
        return controller;
    }

    /** The titles the list shows, in order (album cards and headers have no song_title). */
    private List<String> titles(AppCompatActivity activity) {
        return texts(activity, R.id.song_title);
    }

    private List<String> texts(AppCompatActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.songs_list);
        // Removing the item animator keeps rows that are leaving from being counted as children.
        list.setItemAnimator(null);
        // Robolectric draws no frames, so the list is measured and laid out by hand at 1080 by
        // 5000 pixels, tall enough to bind every row of these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // Rows without the view, such as album cards and headers, are skipped; the rest keep
            // child order.
            if (text != null) result.add(text.getText().toString());
        }
        return result;
    }

    private void awaitTitles(AppCompatActivity activity, String... expected) {
        // The poll's result is ignored, so the assertEquals below fails with the actual titles in
        // its message.
        poll(() -> titles(activity).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), titles(activity));
    }

    private View row(AppCompatActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.songs_list);
        // Called for its layout pass, so the children read below are current.
        titles(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.song_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps a row of the sheet the screen has just shown. */
    private void choose(AppCompatActivity activity, int optionId) {
        // The first idle lets the sheet fragment attach before it is looked up; the second lets
        // the chosen action run.
        ServiceHost.idle(100);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_bottom_sheet");
        sheet.getDialog().findViewById(optionId).performClick();
        ServiceHost.idle(100);
    }

    private void await(Callable<Boolean> condition) {
        // A false from poll, meaning the condition never held, fails the test with the message
        // timed out.
        assertTrue("timed out", poll(condition));
    }

    /** Saves the playlist "Mix" of Ant, Bee and Cat, in that order, and returns its id. */
    private int mixPlaylist(final PlaylistRepository repository) throws Exception {
        TestSongs.wav(music, "a.wav", "Ant", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "b.wav", "Bee", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "c.wav", "Cat", "Ann", "First", "Jazz", 3, 1);
        MediaStoreStandIn.register(music);
        List<PlaylistSong> entries = new ArrayList<>();
        // Each entry carries the MediaStore song id and album id, looked up by title.
        for (String title : new String[]{"Ant", "Bee", "Cat"}) {
            entries.add(new PlaylistSong(0, column(MediaStore.Audio.Media._ID, title), title,
                    column(MediaStore.Audio.Media.ALBUM_ID, title), "First", "Ann"));
        }
        repository.addSongsToNewPlaylist("Mix", entries);
        // The playlist is written asynchronously, so its rows are polled for before the id is
        // read.
        await(() -> !background(() -> repository.getAllPlaylistSongs()).isEmpty());
        // After the reset this is the only playlist, so its first row's id is the id of Mix.
        return background(() -> repository.getAllPlaylistSongs()).get(0).getPlaylistId();
    }

    private String column(String column, String title) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{title}, null)) {
            // Returns the first matching row's value, or null when the cursor is null or no song
            // has that title.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String genreId(String name) {
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + " = ?", new String[]{name}, null)) {
            // Fails the test at once if the genre was not registered.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private String currentTitle(GlassActivity activity) throws Exception {
        return activity.getPlayerService().getCurrentTrack().getTitle();
    }

    private List<String> queueTitles(GlassActivity activity) throws Exception {
        List<String> result = new ArrayList<>();
        for (com.velmerix.music.database.entity.Song song : activity.getPlayerService().getQueue()) {
            result.add(song.getTitle());
        }
        return result;
    }

    /**
     * Package-visible so PlayerActivityTest can read the saved queue playlist.
     */
    static List<String> titlesOf(List<PlaylistSong> songs) {
        List<String> result = new ArrayList<>();
        for (PlaylistSong song : songs) result.add(song.getTitle());
        return result;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, leaving the caller's list as it was.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }

    /** Room refuses queries on the main thread. */
    static <T> T background(Callable<T> call) throws Exception {
        // Runs the call on a new worker thread and blocks for its result; an exception thrown by
        // the call comes back wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
