/*
 * Shows the user's favourite songs as a list that can be reordered, swiped, searched and
 * multi-selected, and passes play, queue, playlist and delete actions to the player service and
 * the repository. Two inputs feed the list. A background task queries the device media store into
 * a map from id to song, and a LiveData stream supplies favourite references from the repository.
 * updateSongList runs when either arrives and builds the list only once both are present. A
 * content observer on the query cursor schedules a new load when the media store changes, and
 * needsReload tells playSong whether the player must be sent the whole list again.
 */
package com.velmerix.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.FavoritesSongAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.SongRef;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.FavoritesBottomSheet;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.model.Song;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.widget.SearchBar;
import com.velmerix.music.widget.touch.AdapterDragCallback;
import com.velmerix.music.widget.touch.DragStartListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implements DragStartListener so drag handles inside the adapter's rows can start ItemTouchHelper
 * drags through onStartDrag.
 */
public class FavoritesActivity extends GlassActivity implements DragStartListener {
    private RelativeLayout contentWrapper;
    private RecyclerView songList;
    private RecyclerView.LayoutManager layoutManager;
    private FavoritesSongAdapter songAdapter;
    private Toolbar toolbar;
    private ImageView blurredBackground;
    private FavoritesBottomSheet moreSheet;
    private OptionsBottomSheet actionSheet;
    private SearchBar searchBar;
    private int accentColor = Color.WHITE;
    private LinearLayout multiSelectBar;
    /**
     * Cursor from the last media store query. It is left open so the content observer registered
     * on it keeps receiving changes, and it is closed before each new query and whenever that
     * observer fires.
     */
    private Cursor cursor;
    /**
     * Media store songs keyed by id, set by SongLoadTask. It stays null until the first load
     * finishes, and until then updateSongList does nothing.
     */
    private Map<String, Song> songMap;
    private LiveData<List<SongRef>> favoritesData;
    private ArrayList<Song> songs;
    private LiveData<List<Playlist>> playlistsData;
    /**
     * Latest favourite references from the repository. It is null until the first LiveData
     * emission.
     */
    private List<SongRef> favorites;
    private BackgroundLoader blurLoader;
    private BlurLoader transitioner;
    /**
     * Handler created with the activity on the main thread. It runs loaderRunnable and delivers
     * MediaStoreObserver callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * True when the player may not hold the list as shown. It starts true so the first tap sends
     * the whole list, and it is set again on every favourites emission and every media store
     * change.
     */
    private boolean needsReload = true;
    private boolean loaderStarted = false;
    private ItemTouchHelper touchHelper;
    private boolean useLightStatusBar = false;
    private com.velmerix.music.database.entity.Song currentSong;
    private int statusBarTop = 0;
    /**
     * Kept together with statusBarTop so onDisplayRotated can reapply padding without waiting for
     * a new insets pass.
     */
    private WindowInsets lastInsets = null;
    /**
     * Limits the blur setup in onServiceConnected to the first connection.
     */
    private boolean transitionStarted = false;

    /**
     * Starts a SongLoadTask on the shared thread pool. If the pool rejects it, any pending copy is
     * removed and the runnable re-posts itself one second later, so only one retry is ever queued.
     */
    private Runnable loaderRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                SongLoadTask loaderTask = new SongLoadTask(FavoritesActivity.this);
                loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                loaderStarted = true;
            } catch (RejectedExecutionException e) {
                mHandler.removeCallbacks(loaderRunnable);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Pads the content so it clears the system bars while the window draws without limits, putting
     * the navigation bar size on whichever edge getNavigationBarPosition reports. For example, a
     * 48 px bar on the right with top 63 gives padding of left 0, top 63, right 48 and bottom
     * getFloatingControlsHeight(). A bar at the bottom adds the 48 to the bottom padding instead.
     */
    private void applyInsetPadding(int top) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int invisibleSystemInset = getScreenInset();
        // navigation bar position: 0 bottom, 1 right, 2 left
        int navigationBarPosition = getNavBarPosition();
        int leftSystemInset = navigationBarPosition == 2 ?
                invisibleSystemInset : 0;
        int rightSystemInset = navigationBarPosition == 1 ?
                invisibleSystemInset : 0;
        int bottomSystemInset = navigationBarPosition == 0 ?
                invisibleSystemInset : 0;
        int bottomMaxSystemInset = getFloatingControlsHeight() + bottomSystemInset;
        contentWrapper.setPadding(leftSystemInset, top, rightSystemInset, bottomMaxSystemInset);
    }

    /**
     * Removes the earlier observer first, so repeated calls do not stack callbacks. Each emission
     * marks the player's copy of the list stale, stores the references and rebuilds the list. An
     * empty list makes the empty state message visible.
     */
    private void observeFavorites() {
        if (favoritesData != null) {
            favoritesData.removeObservers(this);
        }
        favoritesData = getDatabase().getLastPlayed();
        favoritesData.observe(this, new Observer<List<SongRef>>() {
            public void onChanged(List<SongRef> _favorites) {
                needsReload = true;
                View empty = findViewById(R.id.empty_state_message);
                empty.setVisibility(_favorites.isEmpty() ? View.VISIBLE : View.GONE);
                favorites = _favorites;
                updateSongList();
            }
        });
    }

    /**
     * Builds the displayed songs by looking up each favourite's name in songMap. Favourites are
     * walked from last to first, so the display reverses repository order: references [a, b, c]
     * show as c, b, a. Names with no matching media store song are gathered and removed from
     * favourites in one repository call instead of one call each.
     */
    private void updateSongList() {
        if (songMap == null || favorites == null) {
            return;
        }
        songs = new ArrayList<>();
        List<String> missingSongs = new ArrayList<>();
        for (int i=favorites.size()-1;i>=0;i--) {
            SongRef favorite = favorites.get(i);
            String songId = favorite.getName();
            if (songMap.containsKey(songId)) {
                songs.add(songMap.get(songId));
            } else {
                missingSongs.add(songId);
            }
        }
        // The adapter receives a new list object on every rebuild, so earlier references to songs
        // go stale.
        songAdapter.setSongs(songs);
        if (!missingSongs.isEmpty()) {
            getDatabase().removeLastPlayed(missingSongs);
        }
    }

    /**
     * Finds the views and wires the adapter and all listeners. It must run after setContentView
     * and after toolbar is assigned, because it reads the toolbar's navigation icon.
     */
    private void setupViews() {
        // Reads the theme's antiAppBackground colour, falling back to opaque black when the theme
        // leaves it unset. The TypedArray is recycled straight after use.
        TypedArray themeAttrs = obtainStyledAttributes(new int[] {
                R.attr.antiAppBackground});
        int antiAppBackgroundColor = themeAttrs.getColor(0, 0xFF000000);
        themeAttrs.recycle();

        // The accent colour comes from the launching intent's "color" extra, defaulting to
        // 0xFF222222. It paints the background and is passed to every sheet in glass mode.
        accentColor = getIntent().getIntExtra("color", 0xFF222222);
        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        toolbar.getNavigationIcon().mutate().setColorFilter(antiAppBackgroundColor, PorterDuff.Mode.SRC_ATOP);
        blurredBackground = findViewById(R.id.blurred_background);
        blurredBackground.setBackgroundColor(accentColor);
        songList = findViewById(R.id.songs_list);
        contentWrapper = findViewById(R.id.content_wrapper);
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // A zero top inset is returned untouched. This means padding is applied only once
                // real status bar insets arrive, and lastInsets keeps the last non-zero set.
                statusBarTop = insets.getSystemWindowInsetTop();
                if (statusBarTop == 0) {
                    return insets;
                }
                lastInsets = insets;
                v.onApplyWindowInsets(insets);
                if (isGlassTheme()) {
                    applyInsetPadding(statusBarTop);
                } else {
                    contentWrapper.setPadding(0, statusBarTop, 0, getFloatingControlsHeight());
                }
                return insets;
            }
        });
        layoutManager = new LinearLayoutManager(this);
        songList.setHasFixedSize(true);
        songList.setLayoutManager(layoutManager);
        // The third argument is the inverse of the glass setting, and the colours come from the
        // base activity.
        songAdapter = new FavoritesSongAdapter(this, this, !isGlassTheme(), getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        // Stable ids let RecyclerView keep row identity across setSongs calls and drag moves,
        // provided the adapter reports an id per item.
        songAdapter.setHasStableIds(true);
        songList.setAdapter(songAdapter);
        songAdapter.setClickListener(new FavoritesSongAdapter.SongClickListener() {
            @Override
            public void onSongClick(Song item) {
                playSong(item);
            }
            @Override
            public void onSongMoreClick(final Song item) {
                // Each tap on a row's more button builds a fresh options sheet with purpose 11 and
                // the tapped song. The sheet is kept in actionSheet so onStop can dismiss it.
                actionSheet = new OptionsBottomSheet();
                final Bundle bundle = new Bundle();
                bundle.putBoolean("glass_enabled", isGlassTheme());
                if (isGlassTheme()) {
                    bundle.putInt("color", accentColor);
                }
                bundle.putInt("purpose", 11);
                bundle.putParcelable("item", item);
                actionSheet.setArguments(bundle);
                actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, Object value) {
                        Song song = (Song) value;
                        switch(option) {
                            case R.id.option_play:
                                playSong(song);
                                break;
                            case R.id.option_add_to_queue:
                                IPlayerService playerService = getPlayerService();
                                if (playerService == null) {
                                    break;
                                }
                                try {
                                    playerService.addSong(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(),
                                            song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                                } catch (Exception e) {}
                                break;
                            case R.id.option_add_to_playlist:
                                // A new five-field Song is built from the selected one before it
                                // is handed to the playlist picker.
                                showAddToPlaylist(0,
                                        new Song(song.getId(), song.getTitle(), song.getAlbumId(),
                                                song.getAlbum(), song.getArtist()),
                                        accentColor);
                                break;
                            case R.id.option_remove_from_favorites:
                                // The adapter is not edited here. The row changes only when the
                                // favourites LiveData emits again and updateSongList rebuilds the
                                // list.
                                getDatabase().removeLastPlayedSong(song.getId());
                                break;
                            case R.id.option_play_next:
                                IPlayerService playerService1 = getPlayerService();
                                if (playerService1 == null) {
                                    break;
                                }
                                try {
                                    playerService1.enqueueNext(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(),
                                            song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                                } catch (Exception e) {}
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(song, accentColor);
                                break;
                            case R.id.option_share:
                                shareSong(song.getId());
                                break;
                            case R.id.option_delete:
                                DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                                Bundle args = new Bundle();
                                args.putBoolean("glass_enabled", isGlassTheme());
                                if (isGlassTheme()) {
                                    args.putInt("color", accentColor);
                                }
                                args.putInt("purpose", 0);
                                args.putParcelable("item", song);
                                dialog.setArguments(args);
                                dialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                        }
                    }
                });
                actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });
        // The adapter reports when selection mode begins and ends, and the multi-select bar
        // follows it.
        songAdapter.setSelectionListener(new FavoritesSongAdapter.SongSelectionListener(){
            @Override
            public void onSelectionStarted() {
                setMultiSelectVisible(true);
            }
            @Override
            public void onSelectionEnded() {
                setMultiSelectVisible(false);
            }
        });
        // ItemTouchHelper handles drags and swipes through the adapter's callback. A swipe removes
        // the song from favourites via the swipe listener below, and onStartDrag feeds drags into
        // it.
        AdapterDragCallback dragCallback = new AdapterDragCallback(songAdapter);
        touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(songList);
        songAdapter.setSwipeListener(new FavoritesSongAdapter.SongSwipeListener() {
            @Override
            public void onSongSwiped(Song item) {
                getDatabase().removeLastPlayedSong(item.getId());
            }
        });
        // In glass mode, each blurred result arrives as a TransitionDrawable that is set on the
        // background and cross-faded over the given duration.
        if (isGlassTheme()) {
            transitioner = new BlurLoader(this);
            transitioner.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
        }
        // Floating playback controls are attached to the content wrapper's parent and then reset.
        attachFloatingControls((ViewGroup) contentWrapper.getParent(), isGlassTheme());
        resetFloatingControls();
        searchBar = findViewById(R.id.search_bar);
        // Typing filters the adapter through search mode. The toolbar is hidden while search is
        // open, faded back in over 100 ms once it closes, and search mode is then switched off.
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String term) {
                songAdapter.setSearchMode(true, term);
            }

            @Override
            public void onSearchOpening() {
                toolbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSearchClosing() {

            }

            @Override
            public void onSearchClosed() {
                toolbar.setAlpha(0);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().alpha(1)
                        .setDuration(100).start();
                songAdapter.setSearchMode(false, null);
            }
        });
        // The bar's back button only leaves selection mode in the adapter. Hiding the bar is left
        // to the selection listener.
        multiSelectBar = findViewById(R.id.multi_select_bar);
        View backButton = multiSelectBar.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songAdapter.exitSelectionMode();
            }
        });
        View moreButton = findViewById(R.id.multi_select_more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiSelectMenu();
            }
        });
    }

    /**
     * Asks the player for its current track and highlights it in the list, using the song id with
     * its first ten characters dropped. Floating controls are refreshed only when the track's song
     * id differs from the last one seen. Any exception from the service call is swallowed, leaving
     * the earlier state in place.
     */
    private void updateCurrentSong() {
        IPlayerService playerService = getPlayerService();
        if (playerService == null) {
            return;
        }
        try {
            com.velmerix.music.database.entity.Song song = playerService.getCurrentTrack();
            if (song == null) {
                return;
            }
            songAdapter.setPlayingSongId(song.getSongId().substring(10));
            if (currentSong != null &&
                    currentSong.getSongId().equals(song.getSongId())) {
                return;
            }
            currentSong = song;
            updateFloatingControls(song);
        } catch (Exception e) {}
    }

    /**
     * Shows or hides the selection bar with a circular reveal centred on its right edge at half
     * height. The radius reaches the far left corner: a 1080 by 168 bar gives cx 1080, cy 84 and a
     * radius of about 1083, enough to cover the whole bar. Showing hides the search bar if it is
     * open, otherwise the toolbar. Hiding shrinks the circle over 150 ms and only then restores
     * whichever of the two applies.
     */
    public void setMultiSelectVisible(boolean visible) {
        if (visible) {
            if (searchBar.isVisible()) {
                searchBar.setVisibility(View.INVISIBLE);
            } else {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }
        Animator anim;
        if (visible) {
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            float finalRadius = (float) Math.hypot(cx, cy);

            anim =
                    ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0, finalRadius);
            // The bar is made visible as the reveal is set up, so the growing circle is drawn from
            // its first frame.
            multiSelectBar.setVisibility(View.VISIBLE);
        }
        else {
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            float initialRadius = (float) Math.hypot(cx, cy);

            anim = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, initialRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    multiSelectBar.setVisibility(View.INVISIBLE);
                    if (searchBar.isVisible()) {
                        searchBar.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
            });
            anim.setDuration(150);
        }
        anim.start();
    }

    /**
     * Forwards drag-handle touches from the adapter to the ItemTouchHelper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * When needsReload is set, the adapter's songs are sent to the player in display order, with
     * the tapped song's index as the start position. For example, list [x, y, z] with y tapped
     * gives playListAt([x, y, z], 1). Otherwise the player is assumed to hold this list already
     * and is told only to play the tapped id. With no player service the call does nothing and
     * needsReload is left unchanged.
     */
    public void playSong(Song song) {
        if (needsReload) {
            IPlayerService playerService = getPlayerService();
            if (playerService == null) {
                return;
            }
            try {
                ArrayList<com.velmerix.music.database.entity.Song> items = new ArrayList<>();
                ArrayList<Song> orderedSongs = songAdapter.getSongs();
                int order = 0;
                int index = 0;
                for (Song orderedSong : orderedSongs) {
                    com.velmerix.music.database.entity.Song songItem = new com.velmerix.music.database.entity.Song(
                            orderedSong.getId(), orderedSong.getTitle(), orderedSong.getAlbumId(),
                            orderedSong.getAlbum(), orderedSong.getArtist(), null);
                    // The index is not fixed at the first match, so if an id appears twice the
                    // later position is used.
                    if (orderedSong.getId().equals(song.getId())) {
                        order = index;
                    }
                    items.add(songItem);
                    index++;
                }
                playerService.playListAt(items, order);
                // The flag is cleared only after playListAt returns normally. If it throws, the
                // next tap performs a full reload again.
                needsReload = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            IPlayerService playerService = getPlayerService();
            if (playerService == null) {
                return;
            }
            try {
                String songId = null;
                ArrayList<Song> songItems = songAdapter.getSongs();
                for (Song item : songItems) {
                    if (item.getId().equals(song.getId())) {
                        songId = item.getId();
                        break;
                    }
                }
                // In the second branch, a tapped id that is not among the adapter's songs plays
                // nothing.
                if (songId == null) {
                    return;
                }
                playerService.selectSong(songId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (songAdapter.isSelectionMode()) {
            songAdapter.exitSelectionMode();
        }
        else if (searchBar.isVisible()) {
            searchBar.hide();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // useLightStatusBar is set only on Oreo and later, so the navigation bar colouring
            // below happens only there. In glass mode with a dark theme it is left as it is.
            useLightStatusBar = true;
            if (isSimpleLightTheme()) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                if (!isSimpleLightTheme()) {
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
                }
            }
        } else {
            if (isSimpleLightTheme()) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (useLightStatusBar) {
            if (isSimpleLightTheme()) {
                window.setNavigationBarColor(Color.WHITE);
            } else if (!isGlassTheme()){
                window.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        setContentView(R.layout.activity_favorites);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.favorites));
        // setupViews needs the toolbar assigned above. The loader and the favourites observer then
        // start the two inputs, in either order, because updateSongList waits for both.
        setupViews();
        scheduleLoader();
        observeFavorites();
        observePlaylists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.favorites_activity_appbar_menu, menu);
        menu.getItem(0).getIcon()
                .setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        menu.getItem(1).getIcon()
                .setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                searchBar.show();
                break;
            case R.id.action_more:
                moreSheet = new FavoritesBottomSheet();
                Bundle bundle = new Bundle();
                bundle.putBoolean("glass_enabled", isGlassTheme());
                if (isGlassTheme()) {
                    bundle.putInt("color", accentColor);
                }
                moreSheet.setArguments(bundle);
                moreSheet.setOptionListener(new FavoritesBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        // Selection mode is left before any favourites-wide action runs.
                        songAdapter.exitSelectionMode();
                        switch(option) {
                            case R.id.option_save_as_playlist:
                                saveAsPlaylist();
                                break;
                            case R.id.option_clear_favorites:
                                getDatabase().clearLastPlayed();
                                break;
                        }
                    }
                });
                moreSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
                break;
        }
        // Every item is also passed on to super, whatever it matched here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens for changes to the media store data behind the cursor. On a change it closes and
     * clears the cursor, marks the player's list stale and schedules a debounced reload.
     */
    private class MediaStoreObserver extends ContentObserver {
        MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            needsReload = true;
            scheduleLoader();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        if (!transitionStarted && isGlassTheme()) {
            transitionStarted = true;
            transitioner = new BlurLoader(this);
            transitioner.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
            blurLoader = new BackgroundLoader();
            blurLoader.setListener(new BackgroundLoader.LoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    transitioner.load(FavoritesActivity.this, bitmap, 200);
                }
            });
            try {
                com.velmerix.music.database.entity.Song song = getPlayerService().getCurrentTrack();
                blurLoader.load(this, null, song.getSongId().substring(10),
                        song.getSongId().substring(10));
            } catch (Exception e) {}
        }
        updateCurrentSong();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(loaderRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        if (moreSheet != null) {
            moreSheet.dismiss();
            moreSheet = null;
        }
        super.onStop();
    }

    /**
     * Queries the media store off the main thread for the id, title, album id, album and artist of
     * every audio item, turns the rows into Song objects and indexes them by id. Only onPreExecute
     * and onPostExecute touch the activity's cursor and songMap fields, and both run on the main
     * thread. If the weakly held context is gone or the query returns null, the result is null and
     * onResult does nothing.
     */
    private class SongLoadTask extends AsyncTask<Void, Void, Pair<Cursor, Map<String, Song>>> {
        WeakReference<Context> contextRef;

        SongLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Closes the previous cursor before the new query, so at most one stays open and
            // observed.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        protected Pair<Cursor, Map<String, Song>> doInBackground(Void... aVoid) {
            Uri mediaStoreUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    BaseColumns._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST,
            };

            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            // The cursor is returned open, because onResult keeps it and registers the change
            // observer on it.
            Cursor cursor = context.getContentResolver().query(mediaStoreUri, projection, null, null, null);
            if (cursor != null) {
                ArrayList<Song> songList = AlbumArtLoader.getSongList(cursor, false,
                        context.getString(R.string.unknown_album),
                        context.getString(R.string.unknown_artist));
                Map<String, Song> songMap = new HashMap<>();
                for (Song song : songList) {
                    // If two rows share an id, the later row replaces the earlier one in the map.
                    songMap.put(song.getId(), song);
                }
                return new Pair<>(cursor, songMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Pair<Cursor, Map<String, Song>> result) {
            onResult(result);
        }

        /**
         * Stores the cursor and map, registers a MediaStoreObserver on the main handler and
         * rebuilds the list. The rebuild waits until favourites have arrived too.
         */
        protected void onResult(Pair<Cursor, Map<String, Song>> result) {
            if (result == null) {
                return;
            }
            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                if (result.first != null) {
                    result.first.close();
                }
                return;
            }
            // A cursor that an overlapping load left here is closed before it is replaced.
            if (cursor != null) {
                cursor.close();
            }
            cursor = result.first;
            if (cursor != null) {
                cursor.registerContentObserver(new MediaStoreObserver(mHandler));
            }
            songMap = result.second;
            updateSongList();
        }
    }

    /**
     * Saves the songs the adapter currently holds, in their current order, as a new playlist with
     * purpose 13. An empty list only shows a toast.
     */
    public void saveAsPlaylist() {
        ArrayList<Song> songs = songAdapter.getSongs();
        if (songs.isEmpty()) {
            Toast.makeText(this, R.string.there_are_no_songs, Toast.LENGTH_SHORT).show();
            return;
        }
        showNewPlaylistForItems(13, songs, accentColor);
    }

    @Override
    public void onMusicLoaded() {
        updateCurrentSong();
    }

    @Override
    public void onFloatingControlsClicked() {
        finish();
        Intent activityIntent = new Intent(this, PlayerActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(activityIntent);
    }

    @Override
    public void onDisplayRotated() {
        if (lastInsets == null) return;
        contentWrapper.onApplyWindowInsets(lastInsets);
        int top = lastInsets.getSystemWindowInsetTop();
        if (isGlassTheme()) {
            applyInsetPadding(top);
        } else {
            contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
        }
    }

    /**
     * Debounces loads. Any pending run is removed, then the first load is posted at once and every
     * later one after a second. A burst of media store changes within one second therefore
     * produces a single query.
     */
    public void scheduleLoader() {
        mHandler.removeCallbacks(loaderRunnable);
        if (!loaderStarted) {
            mHandler.post(loaderRunnable);
        } else {
            mHandler.postDelayed(loaderRunnable, 1000);
        }
    }

    /**
     * Replaces any earlier observer. Each emitted playlist list is sorted in place by lower-cased
     * title before it goes to setPlaylists, so "beta" and "Alpha" end up as Alpha, beta.
     */
    public void observePlaylists() {
        if (playlistsData != null) {
            playlistsData.removeObservers(this);
        }
        playlistsData = getDatabase().getPlaylists();
        playlistsData.observe(this, new Observer<List<Playlist>>() {
            public void onChanged(List<Playlist> playlists) {
                Collections.sort(playlists, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist p1, Playlist p2) {
                        return p1.getTitle().toLowerCase().compareTo(p2.getTitle().toLowerCase());
                    }
                });
                setPlaylists(playlists);
            }
        });
    }

    /**
     * Needs at least one selected song, and shows a toast otherwise. It opens an options sheet
     * with purpose 12 and the selection, stored in actionSheet so onStop can dismiss it.
     */
    public void showMultiSelectMenu() {
        final ArrayList<Song> selectedSongs = songAdapter.getSelectedSongs();
        if (selectedSongs.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }
        actionSheet = new OptionsBottomSheet();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            bundle.putInt("color", accentColor);
        }
        bundle.putInt("purpose", 12);
        bundle.putParcelableArrayList("items", selectedSongs);
        actionSheet.setArguments(bundle);
        actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int option, Object value) {
                // Selection mode ends as soon as an option is chosen, before the action runs on
                // the songs the sheet returned.
                songAdapter.exitSelectionMode();
                ArrayList<Song> songs = (ArrayList<Song>) value;
                switch(option) {
                    case R.id.option_add_to_queue:
                        IPlayerService playerService = getPlayerService();
                        if (playerService != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> playerSongs = new ArrayList<>();
                                for (Song song : songs) {
                                    playerSongs.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(),
                                            song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                                }
                                // The selected songs are turned into player entities and passed to
                                // appendSongs. The toast after this block shows even when there
                                // is no player service.
                                playerService.appendSongs(playerSongs);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        Toast.makeText(FavoritesActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.option_add_to_playlist:
                        ArrayList<Song> addables = new ArrayList<>();
                        for (Song item : songs) {
                            addables.add(new Song(item.getId(), item.getTitle(), item.getAlbumId(),
                                    item.getAlbum(), item.getArtist()));
                        }
                        showAddItemsToPlaylist(1, addables, accentColor);
                        break;
                    case R.id.option_play_next:
                        IPlayerService playerService1 = getPlayerService();
                        if (playerService1 == null) {
                            break;
                        }
                        try {
                            ArrayList<com.velmerix.music.database.entity.Song> playerSongs = new ArrayList<>();
                            for (Song song : songs) {
                                playerSongs.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(),
                                        song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                            }
                            // For play next, the converted songs go to insertSongsAfterCurrent.
                            playerService1.insertSongsAfterCurrent(playerSongs);
                        } catch (Exception e) {}
                        break;
                    case R.id.option_delete:
                        ArrayList<Song> deletables = new ArrayList<>();
                        // Removes duplicate ids, keeping the first occurrence, so the ids [a, b,
                        // a] yield deletables [a, b] before the delete dialog opens with purpose
                        // 1.
                        Map<String, String> uniqueSongs = new HashMap<>();
                        for (Song song : songs) {
                            if (!uniqueSongs.containsKey(song.getId())) {
                                uniqueSongs.put(song.getId(), "");
                                deletables.add(new Song(song.getId(), song.getTitle(), song.getAlbumId(),
                                        song.getAlbum(), song.getArtist()));
                            }
                        }
                        DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                        Bundle args = new Bundle();
                        args.putBoolean("glass_enabled", isGlassTheme());
                        if (isGlassTheme()) {
                            args.putInt("color", accentColor);
                        }
                        args.putInt("purpose", 1);
                        args.putParcelableArrayList("items", deletables);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                    case R.id.option_remove_from_favorites:
                        List<String> songIds = new ArrayList<>();
                        for (Song song : songs) {
                            songIds.add(song.getId());
                        }
                        // Removes every selected id from favourites in one repository call. The
                        // list then updates through the favourites observer.
                        getDatabase().removeLastPlayed(songIds);
                        break;
                }
            }
        });
        actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }
}
