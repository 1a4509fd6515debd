/*
 * Shows the device's most recently added audio tracks in a searchable list that supports
 * multi-select, capped at a count read from preferences. onCreate sets up the window and views,
 * then scheduleReload posts reloadRunnable, which runs LoadSongsTask on the thread pool. The task's
 * cursor becomes Song models that are handed to RecentlyAddedSongAdapter, and a SongObserver on
 * that cursor closes it and schedules a new load when the media store changes. Taps and option
 * sheets turn model Songs into database Song entities for the player service, and needsReload
 * decides whether a tap sends the whole list or plays a single path. In glass mode, the current
 * track's artwork is blurred into the background once the service first connects.
 */
package com.velmerix.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Menu;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.RecentlyAddedSongAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Song;
import com.velmerix.music.widget.SearchBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Relies on GlassActivity for the player service, database, floating controls and theme colours.
 * getPlayerService is treated as possibly null, so every service path checks it first and swallows
 * exceptions from the call.
 */
public class RecentlyAddedActivity extends GlassActivity {

    private ImageView blurredBackground;
    private RecyclerView songList;
    private LinearLayout multiSelectBar;
    private SearchBar searchBar;
    /**
     * Result of the latest media-store query. It is closed and nulled before a new query replaces
     * it and when SongObserver fires, so a stale cursor is never read again.
     */
    private Cursor cursor;
    private RelativeLayout contentWrapper;
    private RecentlyAddedSongAdapter songAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private OptionsBottomSheet optionsSheet;
    /**
     * Defaults only; onCreate overwrites both from the theme before any view is built.
     */
    private boolean glassEnabled, lightStatusBar;
    /**
     * Starts white, then setupViews replaces it with the launching intent's "color" extra. Dialogs
     * receive it under "color" only when glass mode is on.
     */
    private int accentColor;

    /**
     * Songs built from the last cursor. playSong searches this list, so it must describe what the
     * adapter is showing.
     */
    private ArrayList<Song> songs;
    private BackgroundLoader artworkLoader;
    private BlurLoader blurHelper;
    /**
     * needsReload stays true until playSong has sent the full list to the service, and
     * SongObserver sets it again. serviceBound makes the glass setup in onServiceConnected run
     * once. contentLoaded false makes the next scheduleReload run at once instead of a second
     * later.
     */
    private boolean needsReload, serviceBound, navBarTinted, contentLoaded;
    /**
     * Holds the LiveData from getDatabase().getPlaylists(); observeSongs swaps it and detaches the
     * previous observers.
     */
    private LiveData<List<Playlist>> recentSongs;
    private Handler mHandler;
    /**
     * Last track seen by updateCurrentSong, kept so repeated callbacks for the same track skip the
     * follow-up work.
     */
    private com.velmerix.music.database.entity.Song currentSong;
    private int topInset;
    /**
     * Saved by the insets listener so onDisplayRotated can replay them after rotation.
     */
    private WindowInsets lastInsets;
    private Toolbar toolbar;
    /**
     * Becomes the LIMIT of the media-store query; onCreate replaces the default from preferences
     * before the first load.
     */
    private int maxSongs;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * reloads and observer callbacks are posted back to that thread.
     */
    public RecentlyAddedActivity() {
        glassEnabled = true;
        lightStatusBar = false;
        accentColor = 0xFFFFFFFF;
        songs = new ArrayList<>();
        needsReload = true;
        mHandler = new Handler();
        serviceBound = false;
        navBarTinted = false;
        contentLoaded = false;
        topInset = 0;
        lastInsets = null;
        maxSongs = 100;
    }

    // Starts the loading task, retrying a second later if the executor rejects it
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // contentLoaded is set once the task is accepted, not when it finishes, so any later
            // scheduleReload is debounced by a second. If the pool rejects the task, this same
            // runnable is reposted every second until the executor accepts it.
            try {
                new LoadSongsTask(RecentlyAddedActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                contentLoaded = true;
            } catch (RejectedExecutionException e) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * One instance is registered on each new cursor. Because it gets mHandler, its onChange runs
     * on the handler's thread, where the cursor field is also written.
     */
    private class SongObserver extends ContentObserver {

        SongObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Close the old cursor first so no second change notice arrives from it while the
            // reload is pending.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // Forces the next tap to rebuild the service's whole track list from fresh data
            // instead of playing a single path.
            needsReload = true;
            scheduleReload();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags must be read before the window flags below, which branch on them.
        glassEnabled = isGlassTheme();
        lightStatusBar = isSimpleLightTheme();
        {
            Window w = getWindow();
            // API 26+ can draw dark status and navigation icons, API 23–25 only dark status icons,
            // and API 21–22 neither. For a light theme, that last group gets a solid status bar
            // colour instead of a transparent one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                navBarTinted = true;
                w.getDecorView().setSystemUiVisibility(
                        !lightStatusBar ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                w.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                w.getDecorView().setSystemUiVisibility(
                        !lightStatusBar ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                w.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                if (!lightStatusBar)
                    w.setStatusBarColor(Color.TRANSPARENT);
                else
                    w.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }
            // navBarTinted is only set in the API 26+ branch, so the navigation bar colour changes
            // only there. Light themes get white, and non-glass dark themes get the theme colour;
            // glass with a dark theme keeps the default.
            if (navBarTinted) {
                if (lightStatusBar)
                    w.setNavigationBarColor(Color.WHITE);
                else if (!glassEnabled)
                    w.setNavigationBarColor(getAppBackgroundColor());
            }
        }
        // The layout must be inflated before the toolbar lookup, and the toolbar must be the
        // action bar before it can be configured.
        setContentView(R.layout.activity_recently_added);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recently Added");
        setupViews();
        SharedPreferences prefs = getSharedPreferences("settings_prefs", MODE_PRIVATE);
        // Read before scheduleReload so the first query already uses the stored limit.
        maxSongs = prefs.getInt("recently_added_max_songs_count", 100);
        // contentLoaded is still false here, so the first load is posted immediately rather than
        // after the one-second delay.
        scheduleReload();
        observeSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_activity_appbar_menu, menu);
        // Only the first menu item's icon is tinted to the toolbar icon colour; any other items
        // keep their own.
        MenuItem item = menu.getItem(0);
        item.getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    private void setupViews() {
        // Falls back to opaque black if the theme lacks antiAppBackground; the TypedArray is
        // recycled right after the one read.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
        int antiBackground = a.getColor(0, 0xFF000000);
        a.recycle();
        accentColor = getIntent().getIntExtra("color", 0xFF222222);
        Drawable tintedNavArrow = toolbar.getNavigationIcon();
        // mutate gives this toolbar its own drawable state, so the tint does not spread to other
        // users of the same icon.
        tintedNavArrow.mutate().setColorFilter(antiBackground, PorterDuff.Mode.SRC_ATOP);
        blurredBackground = findViewById(R.id.blurred_background);
        // The accent colour fills the background until a blurred artwork image, if any, is faded
        // over it.
        blurredBackground.setBackgroundColor(accentColor);
        songList = findViewById(R.id.songs_list);

        contentWrapper = findViewById(R.id.content_wrapper);
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                topInset = insets.getSystemWindowInsetTop();
                // A zero top inset is ignored without saving it, so padding and lastInsets from
                // the last nonzero pass stay in effect.
                if (topInset == 0)
                    return insets;
                lastInsets = insets;
                // Default inset handling runs first; the padding set next overrides whatever it
                // applied.
                v.onApplyWindowInsets(insets);
                // Glass mode also pads the side where the navigation bar sits; otherwise only the
                // top inset and the floating-controls height at the bottom are applied.
                if (glassEnabled)
                    applyTopPadding(topInset);
                else
                    contentWrapper.setPadding(0, topInset, 0, getFloatingControlsHeight());
                return insets;
            }
        });

        layoutManager = new LinearLayoutManager(this);
        songList.setHasFixedSize(true);
        songList.setLayoutManager(layoutManager);
        // The second argument is the inverse of glass mode; the two colours come from the current
        // theme.
        songAdapter = new RecentlyAddedSongAdapter(this, !glassEnabled, getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        songList.setAdapter(songAdapter);

        songAdapter.setSongActionListener(new RecentlyAddedSongAdapter.SongActionListener() {
            @Override
            public void onSongClicked(Song song) {
                playSong(song);
            }

            @Override
            public void onMoreClicked(final Song song) {
                // The sheet is kept in a field so onStop can dismiss it.
                optionsSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                args.putBoolean("glass_enabled", glassEnabled);
                if (glassEnabled) {
                    getPlayerService();
                    args.putInt("color", accentColor);
                }
                // Purpose 0 goes with a single "item" parcelable; the multi-select sheet uses
                // purpose 1 with an "items" list.
                args.putInt("purpose", 0);
                args.putParcelable("item", song);
                optionsSheet.setArguments(args);
                optionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int id, Object item) {
                        Song selectedSong = (Song) item;
                        switch (id) {
                            case R.id.option_play:
                                playSong(selectedSong);
                                break;
                            case R.id.option_play_next: {
                                IPlayerService service = getPlayerService();
                                if (service == null)
                                    break;
                                try {
                                    // The model Song's id is passed as both the first and last
                                    // constructor arguments. Any exception from the service is
                                    // swallowed, so a failed call leaves the screen unchanged.
                                    com.velmerix.music.database.entity.Song songToInsert = new com.velmerix.music.database.entity.Song(selectedSong.getId(), selectedSong.getTitle(), selectedSong.getAlbumId(), selectedSong.getAlbum(), selectedSong.getArtist(), selectedSong.getId());
                                    service.enqueueNext(songToInsert);
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            case R.id.option_add_to_queue: {
                                IPlayerService service = getPlayerService();
                                if (service == null)
                                    break;
                                try {
                                    com.velmerix.music.database.entity.Song songToInsert = new com.velmerix.music.database.entity.Song(selectedSong.getId(), selectedSong.getTitle(), selectedSong.getAlbumId(), selectedSong.getAlbum(), selectedSong.getArtist(), selectedSong.getId());
                                    service.addSong(songToInsert);
                                } catch (Exception ignored) {
                                }
                                break;
                            }
                            case R.id.option_add_to_playlist: {
                                showAddToPlaylist(0, selectedSong, accentColor);
                                break;
                            }
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(selectedSong, accentColor);
                                break;
                            case R.id.option_share:
                                shareSong(selectedSong.getId());
                                break;
                            case R.id.option_delete: {
                                // Clearing contentLoaded makes the reload triggered after a
                                // deletion run at once instead of after the one-second debounce.
                                contentLoaded = false;
                                DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                                Bundle args = new Bundle();
                                args.putBoolean("glass_enabled", glassEnabled);
                                if (glassEnabled)
                                    args.putInt("color", accentColor);
                                args.putInt("purpose", 0);
                                args.putParcelable("item", selectedSong);
                                dialog.setArguments(args);
                                dialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                            }
                        }
                    }
                });
                optionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });
        // Starting a selection swaps the toolbar for the multi-select bar; clearing it swaps back.
        songAdapter.setSelectionListener(new RecentlyAddedSongAdapter.SelectionListener() {
            @Override
            public void onSelectionStarted() {
                toggleMultiSelect(true);
            }

            @Override
            public void onSelectionCleared() {
                toggleMultiSelect(false);
            }
        });

        // The floating controls go into contentWrapper's parent, so they sit beside the padded
        // content rather than inside it.
        attachFloatingControls((ViewGroup) contentWrapper.getParent(), glassEnabled);
        resetFloatingControls();

        searchBar = findViewById(R.id.search_bar);
        // Every term change filters the adapter. Closing the search fades the hidden toolbar back
        // in over 100 ms and turns search mode off.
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
                toolbar.animate().alpha(1).setDuration(100).start();
                songAdapter.setSearchMode(false, null);
            }
        });
        multiSelectBar = findViewById(R.id.multi_select_bar);
        // The bar's back button only clears the selection; the adapter's onSelectionCleared
        // callback then hides the bar.
        View cancelSelection = multiSelectBar.findViewById(R.id.back_button);
        cancelSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songAdapter.clearSelection();
            }
        });
        findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultiSelectOptions();
            }
        });
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets content draw under the system bars, so the padding alone keeps it
     * clear. For example, with the navigation bar at the bottom, screenInset 48 and controls
     * height 56, the padding is (0, topInset, 0, 104).
     */
    private void applyTopPadding(int topInset) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int screenInset = getScreenInset();
        // Navigation bar position: 2 = left, 1 = right, 0 = bottom
        int navBarPosition = getNavBarPosition();
        int leftPadding = navBarPosition == 2 ? screenInset : 0;
        int rightPadding = navBarPosition == 1 ? screenInset : 0;
        int bottomPadding = getFloatingControlsHeight() + (navBarPosition == 0 ? screenInset : 0);
        contentWrapper.setPadding(leftPadding, topInset, rightPadding, bottomPadding);
    }

    @Override
    protected void onStop() {
        // The sheet is dismissed on stop and the field nulled, so a later stop does not dismiss it
        // again.
        if (optionsSheet != null) {
            optionsSheet.dismiss();
            optionsSheet = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(reloadRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Only the search action is handled here; every item still reaches the superclass.
            searchBar.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFloatingControlsClicked() {
        finish();
        Intent intent = new Intent(this, PlayerActivity.class);
        // NEW_TASK with CLEAR_TASK makes the player screen the root of a fresh task, dropping this
        // activity from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Runs once per activity and only in glass mode. Artwork flows from BackgroundLoader's
        // bitmap into BlurLoader with 200, and the resulting TransitionDrawable is faded in over
        // the given duration.
        if (!serviceBound && glassEnabled) {
            serviceBound = true;
            blurHelper = new BlurLoader(this);
            blurHelper.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
            artworkLoader = new BackgroundLoader();
            artworkLoader.setListener(new BackgroundLoader.LoadListener() {
                @Override
                public void onLoaded(Bitmap image) {
                    blurHelper.load(RecentlyAddedActivity.this, image, 200);
                }
            });
            try {
                com.velmerix.music.database.entity.Song currentSong = getPlayerService().getCurrentTrack();
                // The stored song id loses its first ten characters, the same trimmed form
                // updateCurrentSong gives the adapter. A missing service, a missing track or a
                // shorter id throws, and the error is ignored, so the accent colour stays.
                String songId = currentSong.getSongId().substring(10);
                artworkLoader.load(this, null, songId, songId);
            } catch (Exception ignored) {
            }
        }
        // Runs on every connection, in glass mode or not, so the current-song highlight is
        // refreshed.
        updateCurrentSong();
    }

    @Override
    public void onPlaylistsCleaned() {
        // Goes through the debounced path, so this merges with any reload already pending.
        scheduleReload();
    }

    @Override
    public void onMusicLoaded() {
        updateCurrentSong();
    }

    public void observeSongs() {
        // Detaching the previous LiveData's observers lets this be called again without duplicate
        // callbacks.
        if (recentSongs != null)
            recentSongs.removeObservers(this);
        recentSongs = getDatabase().getPlaylists();
        recentSongs.observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(List<Playlist> songs) {
                onSongsChanged(songs);
            }

            public void onSongsChanged(List<Playlist> playlists) {
                // Sorts in place by lower-cased title using String.compareTo, so "beta" and
                // "Alpha" become "Alpha", "beta" regardless of case before setPlaylists receives
                // them.
                Collections.sort(playlists, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist first, Playlist second) {
                        return compareByTitle(first, second);
                    }

                    private int compareByTitle(Playlist one, Playlist other) {
                        return one.getTitle().toLowerCase().compareTo(other.getTitle().toLowerCase());
                    }
                });
                setPlaylists(playlists);
            }
        });
    }

    /**
     * The adapter gets the trimmed id on every call so its highlight follows the player. The
     * follow-up call is made only when the full song id differs from the last one seen, and any
     * exception, such as a missing track, is ignored.
     */
    private void updateCurrentSong() {
        IPlayerService service = getPlayerService();
        if (service == null)
            return;
        try {
            final com.velmerix.music.database.entity.Song song = service.getCurrentTrack();
            if (song == null)
                return;
            String currentSongId = song.getSongId().substring(10);
            songAdapter.setCurrentSongId(currentSongId);
            if (currentSong != null && currentSong.getSongId().equals(song.getSongId()))
                return;
            currentSong = song;
            updateFloatingControls(currentSong);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onDisplayRotated() {
        // Replays the last saved insets and recomputes the padding, since the navigation bar may
        // have moved to another side.
        if (lastInsets == null)
            return;
        contentWrapper.onApplyWindowInsets(lastInsets);
        int top = lastInsets.getSystemWindowInsetTop();
        if (glassEnabled)
            applyTopPadding(top);
        else
            contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
    }

    /**
     * Removing the pending runnable first collapses bursts into one load. For example, three
     * changes within a second after content loaded give a single query one second after the last
     * change.
     */
    public void scheduleReload() {
        mHandler.removeCallbacks(reloadRunnable);
        if (!contentLoaded)
            mHandler.post(reloadRunnable);
        else
            mHandler.postDelayed(reloadRunnable, 1000);
    }

    /**
     * Activity fields are only written in onPreExecute and onPostExecute, which run on the main
     * thread; the background step only queries. The weak reference is checked before the query and
     * again before delivering results.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, Cursor> {

        WeakReference<Context> contextRef;

        LoadSongsTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // The old cursor is closed before the background query starts, so the observer on it
            // stops reporting.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        protected Cursor doInBackground(Void... args) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST};
            // The limit rides on the sort clause, so the query returns the newest maxSongs rows by
            // DATE_ADDED. For example, with maxSongs 100 the order becomes "date_added DESC LIMIT
            // 100".
            String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT " + maxSongs;
            Context context = contextRef.get();
            if (context == null)
                return null;
            else
                return context.getContentResolver().query(uri, projection, null, null, sortOrder);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // A null result, from a failed query or a collected context, leaves the previous list
            // and songs untouched.
            if (cursor == null)
                return;
            Context context = contextRef.get();
            if (context == null)
                return;
            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                cursor.close();
                return;
            }
            // A cursor that an overlapping load left here is closed before it is replaced.
            if (RecentlyAddedActivity.this.cursor != null)
                RecentlyAddedActivity.this.cursor.close();
            RecentlyAddedActivity.this.cursor = cursor;
            // Each new cursor gets its own observer, since the old cursor and its registration
            // were closed in onPreExecute.
            RecentlyAddedActivity.this.cursor.registerContentObserver(new SongObserver(mHandler));
            // false and the two placeholder strings are passed as is; the placeholders give text
            // for tracks without album or artist.
            songs = AlbumArtLoader.getSongList(RecentlyAddedActivity.this.cursor, false, context.getString(R.string.unknown_album), context.getString(R.string.unknown_artist));
            songAdapter.setSongs(songs);

        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then closes search, and only then finishes the
        // activity.
        if (songAdapter.isSelectionMode()) {
            songAdapter.clearSelection();
        } else if (searchBar.isVisible()) {
            searchBar.hide();
        } else
            finish();
    }

    public void toggleMultiSelect(boolean show) {
        // Whichever header is showing, the search bar or the toolbar, is hidden under the
        // multi-select bar.
        if (show) {
            if (searchBar.isVisible())
                searchBar.setVisibility(View.INVISIBLE);
            else
                toolbar.setVisibility(View.INVISIBLE);
        }
        Animator anim;
        if (show) {
            // The reveal is centred on the bar's right edge at half height, so its radius is the
            // distance to the far corner. For example, a 1080×168 bar gives centre (1080, 84) and
            // radius about 1083.3.
            int centerX = multiSelectBar.getWidth();
            int centerY = multiSelectBar.getHeight() / 2;
            float finalRadius = (float) Math.hypot(centerX, centerY);
            anim = ViewAnimationUtils.createCircularReveal(multiSelectBar, centerX, centerY, 0f, finalRadius);
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            int centerX = multiSelectBar.getWidth();
            int centerY = multiSelectBar.getHeight() / 2;
            float initialRadius = (float) Math.hypot(centerX, centerY);
            anim = ViewAnimationUtils.createCircularReveal(multiSelectBar, centerX, centerY, initialRadius, 0f);
            // Hiding plays the reveal in reverse over 150 ms and restores the header only after it
            // ends; showing uses the default duration.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    multiSelectBar.setVisibility(View.INVISIBLE);
                    if (searchBar.isVisible())
                        searchBar.setVisibility(View.VISIBLE);
                    else
                        toolbar.setVisibility(View.VISIBLE);
                }
            });
            anim.setDuration(150);
        }
        anim.start();
    }

    public void showMultiSelectOptions() {
        final ArrayList<Song> selectedSongs = songAdapter.getSelectedSongs();
        // An empty selection only shows a toast, and no sheet is created.
        if (selectedSongs.isEmpty()) {
            Toast.makeText(RecentlyAddedActivity.this, R.string.select_one_or_more_songs,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        optionsSheet = new OptionsBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", glassEnabled);
        if (glassEnabled)
            args.putInt("color", accentColor);
        args.putInt("purpose", 1);
        args.putParcelableArrayList("items", selectedSongs);
        optionsSheet.setArguments(args);
        optionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int id, Object item) {
                // Clearing the selection first fires onSelectionCleared, which hides the
                // multi-select bar before the option is handled.
                songAdapter.clearSelection();
                // The sheet passes back the list it was given under "items", so the cast matches
                // the arguments built above.
                ArrayList<Song> items = (ArrayList<Song>) item;
                switch (id) {
                    case R.id.option_add_to_playlist: {
                        showAddItemsToPlaylist(1, items, accentColor);
                        break;
                    }
                    case R.id.option_add_to_queue: {
                        IPlayerService service = getPlayerService();
                        if (service != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> songsToEnqueue = new ArrayList<>();
                                for (Song song : items)
                                    songsToEnqueue.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                                // The converted selection goes to the service's appendSongs; the
                                // toast shows only when that call succeeds.
                                service.appendSongs(songsToEnqueue);
                                Toast.makeText(RecentlyAddedActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case R.id.option_play_next: {
                        IPlayerService service = getPlayerService();
                        if (service == null)
                            break;
                        try {
                            ArrayList<com.velmerix.music.database.entity.Song> songsToInsert = new ArrayList<>();
                            for (Song song : items)
                                songsToInsert.add(new com.velmerix.music.database.entity.Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist(), song.getId()));
                            // The play-next option hands the selection to the service's
                            // insertSongsAfterCurrent.
                            service.insertSongsAfterCurrent(songsToInsert);
                        } catch (Exception ignored) {
                        }
                        break;
                    }
                    case R.id.option_delete: {
                        contentLoaded = false;
                        DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("glass_enabled", glassEnabled);
                        if (glassEnabled)
                            bundle.putInt("color", accentColor);
                        // Purpose 1 with an "items" list, mirroring the sheet that opened this
                        // dialog.
                        bundle.putInt("purpose", 1);
                        bundle.putParcelableArrayList("items", items);
                        dialog.setArguments(bundle);
                        dialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                    }
                }
            }
        });
        optionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }

    /**
     * While needsReload is true, a tap sends the whole list with the tapped song's index. After
     * that succeeds, later taps only play one path until SongObserver sets the flag again.
     */
    public void playSong(Song song) {
        if (needsReload) {
            IPlayerService service = getPlayerService();
            if (service == null)
                return;
            try {
                ArrayList<com.velmerix.music.database.entity.Song> songsToInsert = new ArrayList<>();
                com.velmerix.music.database.entity.Song preferredSong = null;
                int indexToPlay = 0;
                int index = 0;
                for (Song songToInsert : songs) {
                    // Unlike the other conversions, the last argument is null; the match below
                    // compares the entity's getSongId with the model id.
                    com.velmerix.music.database.entity.Song converted = new com.velmerix.music.database.entity.Song(songToInsert.getId(), songToInsert.getTitle(), songToInsert.getAlbumId(), songToInsert.getAlbum(), songToInsert.getArtist(), null);
                    // The loop does not break, so with duplicate ids the last match wins. For
                    // example, tapping the third row normally gives indexToPlay 2.
                    if (converted.getSongId().equals(song.getId())) {
                        indexToPlay = index;
                        preferredSong = converted;
                    }
                    songsToInsert.add(converted);
                    index++;
                }
                // If the tapped song is not in the current list, nothing is sent and needsReload
                // stays true, so the next tap tries the full path again.
                if (preferredSong == null)
                    return;
                service.playListAt(songsToInsert, indexToPlay);
                needsReload = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            IPlayerService service = getPlayerService();
            if (service == null)
                return;
            try {
                String pathToPlay = null;
                // Here the first matching id wins, and its id is what selectSong receives; a song
                // missing from the list plays nothing.
                for (Song songToInsert : songs) {
                    if (songToInsert.getId().equals(song.getId())) {
                        pathToPlay = songToInsert.getId();
                        break;
                    }
                }
                if (pathToPlay == null)
                    return;
                else
                    service.selectSong(pathToPlay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
