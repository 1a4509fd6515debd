package com.velmerix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.velmerix.music.adapter.NowPlayingAdapter;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.SongRef;
import com.velmerix.music.fragments.AlbumsFragment;
import com.velmerix.music.fragments.ArtistsFragment;
import com.velmerix.music.fragments.FoldersFragment;
import com.velmerix.music.fragments.GenresFragment;
import com.velmerix.music.fragments.PlaylistsFragment;
import com.velmerix.music.fragments.SongsFragment;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.host.ServiceHost;
import com.velmerix.music.widget.MusicLibraryView;
import com.velmerix.music.widget.NowPlayingView;
import com.velmerix.music.widget.touch.ItemTouchViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The player screen over three WAV files, with the service host and the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Application app;
    private PlayerActivity player;
    private IPlayerService service;
    private LiveData<List<SongRef>> favourites;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        File music = new File(app.getFilesDir(), "Music");
        TestSongs.wav(music, "a.wav", "Alpha", "Ann", "First", "Jazz", 1, 5);
        TestSongs.wav(music, "b.wav", "Bravo", "Ann", "First", "Jazz", 2, 5);
        TestSongs.wav(music, "c.wav", "Charlie", "Bob", "Second", "Rock", 1, 5);
        MediaStoreStandIn.register(music);
        ServiceHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        await(() -> player.getPlayerService() != null && player.getPlayerService().getCurrentTrack() != null);
        service = player.getPlayerService();
        ServiceHost.idle(1500);
    }

    @Test
    public void showsThePlayingSongAndTheButtonsActOnTheService() throws Exception {
        TextView title = player.findViewById(R.id.song_title);
        await(() -> service.getCurrentTrack().getTitle().equals(title.getText().toString()));
        assertEquals("Alpha", title.getText().toString());

        boolean playing = service.isShuffling();
        player.findViewById(R.id.play_button).performClick();
        await(() -> service.isShuffling() != playing);

        player.findViewById(R.id.next_button).performClick();
        await(() -> "Bravo".equals(title.getText().toString()));
        assertEquals(1, service.getQueueSize());
        player.findViewById(R.id.prev_button).performClick();
        await(() -> "Alpha".equals(title.getText().toString()));

        player.findViewById(R.id.shuffle_button).performClick();
        assertTrue(service.isPaused());
        View repeat = player.findViewById(R.id.repeat_button);
        assertEquals(0.2f, repeat.getAlpha(), 0.01f);
        repeat.performClick();
        assertEquals(1f, repeat.getAlpha(), 0.01f);
    }

    @Test
    public void nowPlayingPanelMovesAndRemovesASong() throws Exception {
        NowPlayingView panel = player.findViewById(R.id.now_playing_view);
        panel.toggleSlide(true);
        ServiceHost.idle(1000);
        NowPlayingAdapter adapter = panel.getAdapter();
        RecyclerView.ViewHolder first = panel.getRecyclerView().findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.drag_handle).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        adapter.onItemMove(0, 1);
        ((ItemTouchViewHolder) first).onItemClear();
        await(() -> queueTitles().equals(Arrays.asList("Bravo", "Alpha", "Charlie")));

        adapter.onItemDismiss(2);
        await(() -> queueTitles().equals(Arrays.asList("Bravo", "Alpha")));
    }

    @Test
    public void doubleTapOnTheArtAddsAndRemovesAFavourite() throws Exception {
        String songId = service.getCurrentTrack().getSongId().substring(10);
        favourites = player.getDatabase().getLastPlayed();
        favourites.observeForever(list -> { });
        tapAlbumArt();
        tapAlbumArt();
        await(() -> favourites().contains(songId));
        tapAlbumArt();
        await(() -> !favourites().contains(songId));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        DrawerLayout drawer = player.findViewById(R.id.drawer_layout);
        NavigationView navigation = player.findViewById(R.id.navigation_view);
        int[] items = {R.id.menu_item_eq, R.id.menu_item_settings, R.id.menu_item_about};
        Class<?>[] screens = {EqualizerActivity.class, SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            settle(drawer);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            settle(drawer);
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNotEquals(0, started.getIntExtra("color", 0));
        }
    }

    @Test
    public void libraryTabsListTheLibraryAndTapsOpenTheirScreens() throws Exception {
        player.getDatabase().addSongToNewPlaylist("Road", new PlaylistSong(0, "1", "Alpha", "1", "First", "Ann"));
        MusicLibraryView library = player.findViewById(R.id.music_library_view);
        await(() -> library.getViewPagerAdapter() != null);
        ServiceHost.idle(1000);

        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), rowTitles(SongsFragment.class, R.id.song_title));
        tapRow(SongsFragment.class, "Charlie");
        await(() -> "Charlie".equals(service.getCurrentTrack().getTitle()));

        Object[][] tabs = {
                {AlbumsFragment.class, "Second", AlbumActivity.class, "albumTitle"},
                {ArtistsFragment.class, "Bob", ArtistActivity.class, "artistTitle"},
                {GenresFragment.class, "Rock", GenreActivity.class, "genreTitle"},
                {FoldersFragment.class, "Music", FolderActivity.class, "folderTitle"},
                {PlaylistsFragment.class, "Road", PlaylistActivity.class, "playlistTitle"}};
        for (Object[] tab : tabs) {
            tapRow((Class<?>) tab[0], (String) tab[1]);
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(((Class<?>) tab[2]).getName(), started.getComponent().getClassName());
            assertEquals(tab[1], started.getStringExtra((String) tab[3]));
        }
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
                ServiceHost.idle(200);
                return;
            }
        }
        throw new AssertionError(text + " is not listed in " + tab.getSimpleName());
    }

    private static boolean withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (withText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Robolectric draws no frames, so the drawer's settling (done while drawing) is stepped here. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            ServiceHost.idle(100);
        }
    }

    private void tapAlbumArt() {
        View art = player.findViewById(R.id.album_art);
        int[] at = new int[2];
        art.getLocationOnScreen(at);
        float x = at[0] + art.getWidth() / 2f, y = at[1] + art.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ServiceHost.idle(300);
    }

    private List<String> favourites() {
        List<String> ids = new ArrayList<>();
        for (SongRef song : favourites.getValue()) ids.add(song.getName());
        return ids;
    }

    private List<String> queueTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (com.velmerix.music.database.entity.Song song : service.getQueue()) titles.add(song.getTitle());
        return titles;
    }

    private static void await(Callable<Boolean> condition) {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return;
            } catch (Exception ignored) {
            }
            ServiceHost.idle(100);
        }
        throw new AssertionError("condition not met");
    }
}
