/*
 * Exercises PlayerActivity's library panel across its six tabs. Setup writes three WAV files in
 * one Music folder, registers that folder with MediaStoreStandIn, saves Alpha's id as the last
 * played song so the tabs are set up at launch, and adds a playlist named Road. The test slides
 * the panel open, waits for the song list, taps Bravo and waits until the player service plays it,
 * then taps one row in each of the other five tabs and checks which activity started and what
 * title extra it got. Helpers find a tab's fragment among the fragment manager's fragments and
 * walk view trees for lists and text.
 */
package com.velmerix.music;

import static com.velmerix.music.Await.poll;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.database.PlaylistRepositoryTest;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.fragments.AlbumsFragment;
import com.velmerix.music.fragments.ArtistsFragment;
import com.velmerix.music.fragments.FoldersFragment;
import com.velmerix.music.fragments.GenresFragment;
import com.velmerix.music.fragments.PlaylistsFragment;
import com.velmerix.music.fragments.SongsFragment;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.host.ShadowClockedAudioTrack;
import com.velmerix.music.widget.MusicLibraryView;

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

/**
 * The library panel's six tabs over the MediaStore stand-in and the service host, on a later launch
 * (the last song's art shows at once, which sets the tabs up); songs play for their length.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClockedAudioTrack.class)
public class LibraryTabsTest {
    private PlayerActivity player;

    @Before
    public void start() {
        PlaylistRepositoryTest.resetDatabase();
        Application app = RuntimeEnvironment.getApplication();
        File music = new File(app.getFilesDir(), "Music");
        // Alpha and Bravo share Ann, First and Jazz while Charlie alone has Bob, Second and Rock,
        // so albums, artists and genres each list two entries and the tapped one is unique.
        TestSongs.wav(music, "a.wav", "Alpha", "Ann", "First", "Jazz", 1, 1);
        TestSongs.wav(music, "b.wav", "Bravo", "Ann", "First", "Jazz", 2, 1);
        TestSongs.wav(music, "c.wav", "Charlie", "Bob", "Second", "Rock", 1, 1);
        MediaStoreStandIn.register(music);
        ServiceHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[]{"Alpha"}, null);
        cursor.moveToFirst();
        // commit writes synchronously, so the saved id is in place before the activity reads it at
        // launch.
        app.getSharedPreferences("player_prefs", 0).edit().putString("last_played_song_id", cursor.getString(0)).commit();
        cursor.close();
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The playlist is added after launch, so the Playlists tab must show it from the database
        // while the screen is running.
        player.getDatabase().addSongToNewPlaylist("Road", new PlaylistSong(0, "1", "Alpha", "1", "First", "Ann"));
    }

    @Test
    public void eachTabListsTheLibraryAndATapOpensItsScreen() {
        MusicLibraryView library = player.findViewById(R.id.music_library_view);
        // Waits for the pager adapter to exist before sliding the panel open; await fails the test
        // if it never appears.
        await(() -> library.getViewPagerAdapter() != null);
        library.requestSlide(true);
        // The titles are compared as an ordered list, so the check also holds the order Alpha,
        // Bravo, Charlie.
        await(() -> rowTitles(SongsFragment.class, R.id.song_title).equals(Arrays.asList("Alpha", "Bravo", "Charlie")));
        tapRow(SongsFragment.class, "Bravo");
        await(() -> "Bravo".equals(player.getPlayerService().getCurrentTrack().getTitle()));

        // Each entry holds the tab's fragment class, the row text to tap, the activity expected to
        // start and the extra key that must carry the row text.
        Object[][] tabs = {
                {AlbumsFragment.class, "Second", AlbumActivity.class, "albumTitle"},
                {ArtistsFragment.class, "Bob", ArtistActivity.class, "artistTitle"},
                {GenresFragment.class, "Rock", GenreActivity.class, "genreTitle"},
                {FoldersFragment.class, "Music", FolderActivity.class, "folderTitle"},
                {PlaylistsFragment.class, "Road", PlaylistActivity.class, "playlistTitle"}};
        for (Object[] tab : tabs) {
            tapRow((Class<?>) tab[0], (String) tab[1]);
            // getNextStartedActivity removes the intent it returns, so each turn of the loop sees
            // only the activity its own tap started.
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(((Class<?>) tab[2]).getName(), started.getComponent().getClassName());
            assertEquals(tab[1], started.getStringExtra((String) tab[3]));
            // Bob has a single album, so the artist screen is given "1 album" as songsCount.
            if (tab[2] == ArtistActivity.class) assertEquals("1 album", started.getStringExtra("songsCount"));
        }
        // Favorites is opened by its own view in the Playlists tab, not by a list row.
        fragment(PlaylistsFragment.class).getView().findViewById(R.id.favorites).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    private Fragment fragment(Class<?> type) {
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError(type.getSimpleName() + " is not in the pager");
    }

    private List<View> rows(Class<?> tab) {
        // The list is the first RecyclerView found depth-first in the fragment's view; its current
        // children are the rows, so only rows laid out are seen.
        RecyclerView list = find(fragment(tab).getView(), RecyclerView.class);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> rowTitles(Class<?> tab, int titleId) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(tab)) titles.add(((TextView) row.findViewById(titleId)).getText().toString());
        return titles;
    }

    private void tapRow(Class<?> tab, String text) {
        for (View row : rows(tab)) {
            if (withText(row, text)) {
                row.performClick();
                // Idling the main looper runs the work the click posted, such as starting an
                // activity or playback, before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not listed in " + tab.getSimpleName());
    }

    private static boolean withText(View view, String text) {
        // A row matches when any TextView inside it shows exactly the text; contentEquals compares
        // the CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (withText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked before its children, and the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void await(Callable<Boolean> condition) {
        // poll reports a timeout as false, so it is turned into a failure here instead of passing
        // silently.
        if (!poll(condition)) throw new AssertionError("condition not met");
    }
}
