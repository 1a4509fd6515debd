/*
 * Shows the user's recently played songs by joining two sources that load on their own schedules:
 * a database history list observed through LiveData, and a MediaStore audio query run on a
 * background AsyncTask that yields a map from song id to Song. Each source stores its result in a
 * field and calls mergeSongs, which fills the adapter only once both are present and asks the
 * database to drop history ids that MediaStore no longer has. The query cursor is kept open with a
 * content observer, so a MediaStore change closes it and schedules a throttled reload through the
 * shared Handler. Taps hand the list to the bound IPlayerService, rebuilding the service queue
 * whenever needsReload shows that either source changed since the last rebuild, while option
 * sheets queue, add to playlists or delete one or several songs. Theme-dependent system bar
 * colours, window-inset padding and, for the glass theme, a blurred artwork background are set up
 * around the list.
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
import android.provider.MediaStore;
import android.util.Pair;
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

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.SongListAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.ArtistRef;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Song;
import com.velmerix.music.widget.SearchBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Screen for the played-song history; it depends on the bound player service for playback and on
 * the database for history and playlists, and reuses floating controls and dialogs provided by
 * GlassActivity.
 */
public class LastPlayedActivity extends GlassActivity {
    private ImageView blurredBackground;
    private SearchBar searchBar;
    private LinearLayout multiSelectBar;
    private Toolbar toolbar;
    private RecyclerView songsList;
    private RecyclerView.LayoutManager layoutManager;
    private SongListAdapter songAdapter;
    private RelativeLayout contentWrapper;
    private com.velmerix.music.database.entity.Song currentSong;
    private BlurLoader blurHelper;
    private BackgroundLoader artworkLoader;
    /**
     * Created on the UI thread, so the refresh runnable and the MediaStore observer callbacks it
     * carries run on the main looper and may touch views and fields without locking.
     */
    private Handler mHandler = new Handler();
    /**
     * The last MediaStore query cursor, held open after reading so its registered observer keeps
     * firing; every path that replaces it closes the old one first, and onDestroy closes it last.
     */
    private Cursor cursor;
    private int accentColor = Color.WHITE;
    /**
     * True when the player queue must be rebuilt from the adapter list on the next tap; set by
     * history changes and MediaStore changes, cleared only after playListAt succeeds.
     */
    private boolean needsReload = true;
    private OptionsBottomSheet songActionSheet;
    private LiveData<List<com.velmerix.music.database.entity.Playlist>> playlistsLiveData;
    /**
     * False until the first load task has been handed to the executor; from then on
     * scheduleRefresh delays each reload by one second instead of posting it at once.
     */
    private boolean refreshPosted = false;
    private LiveData<List<ArtistRef>> historyLiveData;
    /**
     * Song id to MediaStore Song, replaced wholesale by each finished load; null until the first
     * load completes, which makes mergeSongs wait.
     */
    private Map<String, Song> mediaById;
    /**
     * Latest history list from LiveData, read by mergeSongs from its end to its start; null until
     * the first delivery.
     */
    private List<ArtistRef> historyEntries;
    /**
     * Rebuilt from scratch on every merge and handed to the adapter, so no entries carry over
     * between merges.
     */
    private ArrayList<Song> mergedSongs;

    /**
     * Set only on Android O and later, and used afterwards to decide whether the navigation bar
     * colour is changed at all.
     */
    private boolean lightStatusBar = false;
    /**
     * Top system inset from the latest inset callback; it is overwritten even by a zero value,
     * which the listener otherwise ignores.
     */
    private int topInset = 0;
    /**
     * Last insets with a non-zero top, kept so onDisplayRotated can recompute padding without
     * waiting for a new inset pass.
     */
    private WindowInsets lastInsets = null;
    /**
     * Guards onServiceConnected so the artwork and blur loaders are built only on the first
     * connection, not on every reconnect.
     */
    private boolean blurInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is fetched before super.onCreate, but every flag and colour change below
        // happens after it.
        Window w = getWindow();
        super.onCreate(savedInstanceState);
        //Status bar flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only this branch enables the navigation bar colouring further down; M and Lollipop
            // leave the navigation bar unchanged.
            lightStatusBar = true;
            if (isSimpleLightTheme()) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            w.setStatusBarColor(0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isSimpleLightTheme()) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            w.setStatusBarColor(0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (!isSimpleLightTheme()) {
                w.setStatusBarColor(0);
            } else {
                w.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }
        }
        // Navigation bar flags 
        if (lightStatusBar) {
            // Light theme gets a white navigation bar, other non-glass themes the app background
            // colour; the glass theme keeps the system default.
            if (isSimpleLightTheme()) {
                w.setNavigationBarColor(Color.WHITE);
            } else if (!isGlassTheme()) {
                w.setNavigationBarColor(getAppBackgroundColor());
            }
        }
        // The layout must be inflated before the toolbar and setupViews look up their views by id.
        setContentView(R.layout.activity_last_played);
        // Initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.last_played));
        // setupViews must run before either loader is started, because mergeSongs, reached from
        // both the history observer and the load task, writes to songAdapter.
        setupViews();
        scheduleRefresh();
        observeHistory();
        observePlaylists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the first menu item's icon is tinted with the primary text colour, so the order of
        // items in the menu resource matters.
        getMenuInflater().inflate(R.menu.playlist_activity_appbar_menu, menu);
        menu.getItem(0).getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening the search bar does not consume the event; super still runs, which also handles
        // the toolbar's up button.
        if (id == R.id.action_search) {
            searchBar.show();
        }

        // Any item other than search, including home, is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the list, its click and selection listeners, the search bar, the multi-select bar and
     * the inset handling; it reads the accent colour from the launching intent, so it depends on
     * the intent being set.
     */
    private void setupViews() {
        TypedArray ta = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
        int antiColor = ta.getColor(0, Color.BLACK);
        ta.recycle();
        // The caller may pass the accent colour as the "color" extra; without it the background
        // falls back to 0xFF222222, replacing the white field default.
        accentColor = getIntent().getIntExtra("color", 0xFF222222);
        toolbar.getNavigationIcon().mutate().setColorFilter(antiColor, PorterDuff.Mode.SRC_ATOP);
        blurredBackground = findViewById(R.id.blurred_background);
        blurredBackground.setBackgroundColor(accentColor);
        songsList = findViewById(R.id.songs_list);
        contentWrapper = findViewById(R.id.content_wrapper);
        // Insets are consumed here rather than through fitsSystemWindows so that padding can also
        // reserve room for the floating controls at the bottom.
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                topInset = insets.getSystemWindowInsetTop();
                // A zero top inset is treated as an incomplete pass: padding and lastInsets are
                // left as they were.
                if (topInset == 0)
                    return insets;
                // Saved before padding is applied so a later rotation can replay exactly these
                // insets.
                lastInsets = insets;
                v.onApplyWindowInsets(insets);
                if (isGlassTheme()) {
                    applyWindowPadding(topInset);
                } else {
                    contentWrapper.setPadding(0, topInset, 0, getFloatingControlsHeight());
                }
                return insets;
            }
        });
        layoutManager = new LinearLayoutManager(this);
        songsList.setHasFixedSize(true);
        songsList.setLayoutManager(layoutManager);
        // The second argument is true for every theme except glass, and the two highlight colours
        // mark the playing row and the multi-selected rows.
        songAdapter = new SongListAdapter(this, !isGlassTheme(), getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        songsList.setAdapter(songAdapter);
        songAdapter.setItemClickListener(new SongListAdapter.ItemClickListener() {
            @Override
            public void onSongClick(Song song) {
                playSong(song);
            }

            @Override
            public void onMoreClick(final Song song) {
                // A new sheet per tap; the field keeps the latest one so onStop can dismiss it.
                songActionSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                args.putBoolean("glass_enabled", isGlassTheme());
                if (isGlassTheme()) {
                    args.putInt("color", accentColor);
                }
                // Purpose 0 with the "item" key is the single-song form; the multi-select sheet
                // uses purpose 1 with "items".
                args.putInt("purpose", 0);
                args.putParcelable("item", song);
                songActionSheet.setArguments(args);
                songActionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, Object item) {
                        Song selectedSong = (Song) item;
                        switch (option) {
                            case R.id.option_play:
                                playSong(selectedSong);
                                break;
                            case R.id.option_play_next:
                                // Without a bound service the option silently does nothing; the
                                // song is converted to the database entity type the service
                                // expects, with its id passed in both id positions.
                                IPlayerService service = getPlayerService();
                                if (service == null)
                                    break;
                                try {
                                    service.enqueueNext(new com.velmerix.music.database.entity.Song(
                                            selectedSong.getId(),
                                            selectedSong.getTitle(),
                                            selectedSong.getAlbumId(),
                                            selectedSong.getAlbum(),
                                            selectedSong.getArtist(),
                                            selectedSong.getId()
                                    ));
                                } catch (Exception e) {
                                }
                                break;
                            case R.id.option_add_to_queue:
                                IPlayerService service1 = getPlayerService();
                                if (service1 == null)
                                    break;
                                try {
                                    service1.addSong(new com.velmerix.music.database.entity.Song(
                                            selectedSong.getId(),
                                            selectedSong.getTitle(),
                                            selectedSong.getAlbumId(),
                                            selectedSong.getAlbum(),
                                            selectedSong.getArtist(),
                                            selectedSong.getId()
                                    ));
                                } catch (Exception e) {
                                }
                                break;
                            case R.id.option_add_to_playlist:
                                // The playlist dialog receives a fresh Song built from the five
                                // core fields rather than the adapter's own instance.
                                showAddToPlaylist(0, new Song(selectedSong.getId(), selectedSong.getTitle(), selectedSong.getAlbumId(), selectedSong.getAlbum(), selectedSong.getArtist()), accentColor);
                                break;
                            case R.id.option_share:
                                shareSong(selectedSong.getId());
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(selectedSong, accentColor);
                                break;
                            case R.id.option_delete:
                                // Deletion goes through a confirmation dialog that receives the
                                // song itself; this screen performs no deletion directly.
                                DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                                Bundle args = new Bundle();
                                args.putBoolean("glass_enabled", isGlassTheme());
                                if (isGlassTheme()) {
                                    args.putInt("color", accentColor);
                                }
                                args.putInt("purpose", 0);
                                args.putParcelable("item", selectedSong);
                                dialog.setArguments(args);
                                dialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                        }
                    }
                });
                songActionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });
        // Entering selection mode reveals the multi-select bar and leaving it hides the bar again,
        // so the bar tracks the adapter's selection state.
        songAdapter.setSelectionListener(new SongListAdapter.SelectionListener() {
            @Override
            public void onSelectionStart() {
                animateMultiSelectBar(true);
            }

            @Override
            public void onSelectionEnd() {
                animateMultiSelectBar(false);
            }
        });

        // Only the glass theme gets a blurred artwork background; the blur result cross-fades into
        // the background image over the duration given by the loader.
        if (isGlassTheme()) {
            blurHelper = new BlurLoader(this);
            blurHelper.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
        }

        // The floating controls are attached to the wrapper's parent, not the wrapper, so the
        // wrapper's bottom padding can make room for them.
        attachFloatingControls(((ViewGroup) contentWrapper.getParent()), isGlassTheme());
        resetFloatingControls();

        // Search filtering happens inside the adapter; the toolbar is hidden while the search bar
        // is open and faded back in over 100 ms once it has closed.
        searchBar = findViewById(R.id.search_bar);
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String term) {
                // Each change of the term re-filters the adapter's list; onSearchClosed turns the
                // filter off again by passing false and null.
                songAdapter.setFilter(true, term);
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
                toolbar.setAlpha(0f);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().alpha(1f).setDuration(100).start();
                songAdapter.setFilter(false, null);
            }
        });

        // The back button leaves selection mode through clearSelection, which reaches
        // onSelectionEnd and so hides this bar.
        multiSelectBar = findViewById(R.id.multi_select_bar);
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songAdapter.clearSelection();
            }
        });
        findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMultiSelectActions();
            }
        });
    }

    /**
     * Pulls the current track from the service; any failure, a missing service or no current track
     * leaves the screen unchanged.
     */
    private void updateCurrentSong() {
        IPlayerService service = getPlayerService();
        if (service == null)
            return;
        try {
            com.velmerix.music.database.entity.Song newSong = service.getCurrentTrack();
            if (newSong == null) {
                return;
            }
            // The playing highlight is refreshed on every call, even when the track is unchanged,
            // using the song id with its first ten characters removed.
            songAdapter.setPlayingSongId(newSong.getSongId().substring(10));
            // Floating controls are redrawn only when the song id differs from the one shown, so
            // repeated music-loaded events for the same track cost nothing.
            if (currentSong != null && currentSong.getSongId().equals(newSong.getSongId())) {
                return;
            }
            currentSong = newSong;
            updateFloatingControls(currentSong);
        } catch (Exception e) {
        }

    }

    /**
     * Safe to call repeatedly: the old LiveData loses its observers before a new one is requested,
     * so only one history observer is ever active.
     */
    private void observeHistory() {
        if (historyLiveData != null) {
            historyLiveData.removeObservers(this);
        }
        historyLiveData = getDatabase().getHistory();
        historyLiveData.observe(this, new Observer<List<ArtistRef>>() {
            @Override
            public void onChanged(List<ArtistRef> artists) {
                // Any history change invalidates the queue last sent to the service, so the next
                // tap rebuilds it.
                needsReload = true;
                if (artists.isEmpty()) {
                    findViewById(R.id.empty_state_message).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.empty_state_message).setVisibility(View.GONE);
                }
                // The list is stored even when empty; merging an empty history clears the adapter
                // while the empty-state message shows.
                historyEntries = artists;
                mergeSongs();
            }
        });
    }

    /**
     * Runs on the UI thread after either source updates and does nothing until both have arrived,
     * so the two loads may finish in any order.
     */
    private void mergeSongs() {
        if (mediaById == null || historyEntries == null)
            return;
        // incorporate history entries information into media songs
        mergedSongs = new ArrayList<>();
        List<String> missingSongs = new ArrayList<>();
        // Walks history backwards and uses each entry's name as the song id; for history [a, b, c]
        // where b is not in MediaStore, the list becomes [c, a] and b is collected as missing.
        for (int i = historyEntries.size() - 1; i >= 0; --i) {
            ArtistRef entry = historyEntries.get(i);
            String songId = entry.getName();
            if (mediaById.containsKey(songId)) {
                Song media = mediaById.get(songId);
                mergedSongs.add(media);
            } else {
                missingSongs.add(songId);
            }
        }
        // The adapter receives the merged list before any stale ids are removed, so removed ids
        // never appear on screen.
        songAdapter.setSongs(mergedSongs);
        // Ids whose files MediaStore no longer reports are removed from history in one call; the
        // database is only touched when there is at least one.
        if (!missingSongs.isEmpty()) {
            getDatabase().removeHistory(missingSongs);
        }
    }

    // Show Options at toolbar-level when in multi-select mode 
    public void animateMultiSelectBar(boolean appear) {
        // Appearing hides whichever of search bar and toolbar is showing; disappearing restores it
        // only after the reveal ends, so the two never overlap on screen.
        Animator createReveal = null;
        if (appear) {
            if (searchBar.isVisible())
                searchBar.setVisibility(View.INVISIBLE);
            else
                toolbar.setVisibility(View.INVISIBLE);
        }
        if (appear) {
            // reveal origin at the middle of the bar's right edge
            int cx = multiSelectBar.getWidth();
            // The radius reaches the far corners from the middle of the right edge; for a 1080 x
            // 168 bar, cy is 84 and the radius is about 1083.3.
            int cy = multiSelectBar.getHeight() / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);

            // The bar must be made visible for the growing reveal to show; the appear animation
            // keeps the default duration.
            createReveal = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0, finalRadius);
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            // reveal origin at the middle of the bar's right edge
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);
            createReveal = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, finalRadius, 0);
            // Visibility is reset only when the shrink finishes, otherwise the bar would vanish
            // before the circle closes.
            createReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    multiSelectBar.setVisibility(View.INVISIBLE);
                    if (searchBar.isVisible())
                        searchBar.setVisibility(View.VISIBLE);
                    else
                        toolbar.setVisibility(View.VISIBLE);
                }
            });
            // The hide animation is fixed at 150 ms.
            createReveal.setDuration(150);
        }
        createReveal.start();
    }

    /**
     * When needsReload is set, the whole adapter list is sent to the service as a new queue,
     * starting at the tapped song. Later taps only switch tracks inside that queue. If the tapped
     * id is not in the list, playback starts at index 0. needsReload is cleared only when
     * playListAt succeeds, so a failed call rebuilds the queue on the next tap.
     */
    public void playSong(Song song) {
        if (needsReload) {
            IPlayerService service = getPlayerService();
            if (service == null)
                return;
            try {
                ArrayList<com.velmerix.music.database.entity.Song> temp = new ArrayList<>();
                int index = 0;
                int songIndex = 0;
                // The queue is built from the adapter's current list, so an active search filter
                // may limit which songs are sent.
                for (Song lpSong : songAdapter.getSongs()) {
                    com.velmerix.music.database.entity.Song lpSong2 = new com.velmerix.music.database.entity.Song(
                            lpSong.getId(),
                            lpSong.getTitle(),
                            lpSong.getAlbumId(),
                            lpSong.getAlbum(),
                            lpSong.getArtist(),
                            null);
                    // The loop does not stop at a match, so the last matching position wins: for
                    // ids [x, y, x] and a tap on x, songIndex ends at 2.
                    if (lpSong.getId().equals(song.getId())) {
                        songIndex = index;
                    }
                    temp.add(lpSong2);
                    index++;
                }
                service.playListAt(temp, songIndex);
                needsReload = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            IPlayerService service = getPlayerService();
            if (service == null)
                return;
            // A song is selected by id only if it is still in the adapter list; otherwise the tap
            // is ignored.
            String songId = null;
            try {
                for (Song lpSong : songAdapter.getSongs()) {
                    if (lpSong.getId().equals(song.getId())) {
                        songId = lpSong.getId();
                        break;
                    }
                }
                if (songId == null)
                    return;
                service.selectSong(songId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reacts to changes behind the open MediaStore cursor; because the Handler runs on the main
     * looper, onChange may close the cursor and reschedule without locking.
     */
    private class MediaStoreObserver extends ContentObserver {

        MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The cursor is closed right away; the reload it schedules opens a fresh one and
            // registers a new observer on it.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // A MediaStore change may add or remove songs, so the queue sent to the service is
            // treated as stale.
            needsReload = true;
            scheduleRefresh();
        }

    }

    @Override
    public void onBackPressed() {
        if (songAdapter.isSelectionMode()) {
            songAdapter.clearSelection();
        } else if (searchBar.isVisible()) {
            searchBar.hide();
        } else {
            finish();
        }
    }

    // Put triggering access to cursor from the UI thread to seperate worker thread
    private class LoadMediaTask extends AsyncTask<Void, Void, Pair<Cursor, Map<String, Song>>> {
        /**
         * Held weakly so the worker thread does not keep a finished activity reachable; a cleared
         * reference makes the query return null.
         */
        WeakReference<Context> contextRef;

        LoadMediaTask(Context c) {
            contextRef = new WeakReference<>(c);
        }

        /**
         * Runs on a worker thread and reads only the five projected columns; it returns null when
         * the context is gone or the resolver returns no cursor, and the caller then changes
         * nothing.
         */
        protected Pair<Cursor, Map<String, Song>> queryMedia(Void... voids) {
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST
            };

            Context context = contextRef.get();
            if (context == null)
                return null;

            // No selection, arguments or sort order, so every external audio item is read and
            // history order alone decides the displayed order.
            Cursor c = context.getContentResolver().query(contentUri, projection, null, null, null);

            if (c != null) {
                // The two string resources are passed as fallback labels for songs without album
                // or artist values.
                ArrayList<Song> songs = AlbumArtLoader.getSongList(c, false,
                        context.getString(R.string.unknown_album),
                        context.getString(R.string.unknown_artist));
                // If two songs share an id, the later one in the list replaces the earlier one in
                // the map.
                Map<String, Song> mediaById = new HashMap<>();
                for (Song song : songs) {
                    mediaById.put(song.getId(), song);
                }
                return new Pair<>(c, mediaById);
            }
            return null;
        }

        /**
         * Runs on the UI thread; a null result leaves the previous cursor, map and list in place.
         */
        protected void handleResult(Pair<Cursor, Map<String, Song>> result) {
            if (result == null)
                return;
            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                if (result.first != null)
                    result.first.close();
                return;
            }
            // The cursor stays open after reading only so its content observer keeps reporting
            // MediaStore changes. It is closed before the next query starts, and here when an
            // overlapping load left one.
            if (cursor != null)
                cursor.close();
            // The new cursor becomes the one onDestroy and the next load will close.
            cursor = result.first;
            if (cursor != null)
                cursor.registerContentObserver(new MediaStoreObserver(mHandler));
            // The map is replaced before merging, so mergeSongs sees only the latest MediaStore
            // contents.
            mediaById = result.second;
            mergeSongs();
        }

        @Override
        protected Pair<Cursor, Map<String, Song>> doInBackground(Void... voids) {
            return queryMedia(voids);
        }

        /**
         * The parameter named cursor shadows the activity field; handleResult works with the field
         * and the pair separately.
         */
        @Override
        protected void onPostExecute(Pair<Cursor, Map<String, Song>> cursor) {
            handleResult(cursor);
        }

        @Override
        protected void onPreExecute() {
            // Close the previous cursor resource
            if (cursor != null) {
                // Closing on the UI thread before the query starts also stops the old observer
                // from firing during the load.
                cursor.close();
                cursor = null;
            }
        }
    }

    // Posts the refresh Runnable. After the first load, further refreshes
    // are delayed so that MediaStore is not queried too frequently
    public void scheduleRefresh() {
        // Clear pending task immediately
        mHandler.removeCallbacks(refreshRunnable);
        // The first refresh is posted at once; after that, removing the pending runnable and
        // posting with a one-second delay merges a burst of changes into one load, for example
        // three changes within half a second lead to a single query one second after the last.
        if (!refreshPosted) {
            mHandler.post(refreshRunnable);
        } else {
            // Otherwise, update once per second
            mHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Starts one load task on the shared thread pool so several tasks can run side by side;
     * handleResult closes any cursor a finished overlapping load left behind.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new LoadMediaTask(LastPlayedActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Set only after the task was accepted, so a rejected first attempt keeps later
                // refreshes on the immediate path.
                refreshPosted = true;
            } catch (RejectedExecutionException e) {
                // Retry form time to time
                mHandler.removeCallbacks(refreshRunnable);
                // A full executor is retried every second until a task is accepted; removing the
                // callback first keeps a single retry pending.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Computes glass-theme padding when the window is allowed to draw behind the system bars; nav
     * bar position 1 puts the screen inset on the right, 2 on the left, 0 adds it to the bottom,
     * and any other value adds none.
     */
    private void applyWindowPadding(int topInset) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        int verticalInset = getScreenInset();
        int rotation = getNavBarPosition();
        int rightInset = (rotation == 1) ? verticalInset : 0;
        int leftInset = (rotation == 2) ? verticalInset : 0;
        // For example, a 200 px controls height, position 0 and a 126 px inset give 326 px of
        // bottom padding; positions 1 and 2 leave just the 200 px.
        int bottomInset = getFloatingControlsHeight() + ((rotation == 0) ? verticalInset : 0);
        contentWrapper.setPadding(leftInset, topInset, rightInset, bottomInset);
    }

    /**
     * Runs on each service connection; the loaders are set up only once, but the current song is
     * refreshed on every connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // The service is needed here because the background artwork comes from the track it is
        // currently playing.
        if (!blurInitialized && isGlassTheme()) {
            blurInitialized = true;
            blurHelper = new BlurLoader(this);
            blurHelper.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });

            // Loaded artwork is passed to the blur loader with the value 200, and the blurred
            // result is shown through the listener set above.
            artworkLoader = new BackgroundLoader();
            artworkLoader.setListener(new BackgroundLoader.LoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    blurHelper.load(LastPlayedActivity.this, bitmap, 200);
                }
            });
            try {
                // A missing service or no current track throws here and is ignored, leaving the
                // plain accent-colour background.
                com.velmerix.music.database.entity.Song first = getPlayerService().getCurrentTrack();
                artworkLoader.load(this, null, first.getSongId().substring(10), first.getSongId().substring(10));
            } catch (Exception ignored) {
            }
        }
        // Runs even when blur setup was skipped, so the highlight and floating controls match the
        // service on every connection.
        updateCurrentSong();
    }

    @Override
    protected void onStop() {

        // The sheet is dismissed when the screen stops, and the reference is dropped so it is not
        // reused.
        if (songActionSheet != null) {
            songActionSheet.dismiss();
            songActionSheet = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending refresh first stops a new query from being posted after the cursor
        // is closed; a task already running closes its own cursor through the isDestroyed check.
        mHandler.removeCallbacks(refreshRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    /**
     * History change notifications re-subscribe through observeHistory, which swaps in a fresh
     * LiveData from the database.
     */
    @Override
    public void onLastPlayedSongsChanged() {
        observeHistory();
    }

    @Override
    public void onMusicLoaded() {
        updateCurrentSong();
    }

    /**
     * Leaves this screen and opens the player as the only activity of a new task, clearing any
     * task stack below it.
     */
    @Override
    public void onFloatingControlsClicked() {
        finish();
        Intent musicPlayer = new Intent(this, PlayerActivity.class);
        musicPlayer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(musicPlayer);
    }

    /**
     * Without saved insets, for example before the first non-zero inset pass, rotation changes
     * nothing.
     */
    @Override
    public void onDisplayRotated() {
        // The navigation bar can change sides on rotation, so the saved insets are re-applied and
        // the padding is recomputed.
        if (lastInsets == null)
            return;
        // The saved insets are replayed so the wrapper recomputes its own inset handling before
        // the padding is set.
        contentWrapper.onApplyWindowInsets(lastInsets);
        int top = lastInsets.getSystemWindowInsetTop();
        if (isGlassTheme()) {
            applyWindowPadding(top);
        } else {
            contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
        }
    }

    /**
     * Keeps the activity's playlist list in step with the database, ordered by title.
     */
    public void observePlaylists() {
        if (playlistsLiveData != null) {
            playlistsLiveData.removeObservers(this);
        }
        playlistsLiveData = getDatabase().getPlaylists();
        playlistsLiveData.observe(this, new Observer<List<com.velmerix.music.database.entity.Playlist>>() {
            @Override
            public void onChanged(List<com.velmerix.music.database.entity.Playlist> playlists) {
                //  Sort the playlist
                Collections.sort(playlists, new Comparator<com.velmerix.music.database.entity.Playlist>() {
                    // Titles are compared in lowercase, so "abc" and "Abc" sort together; the list
                    // from LiveData is sorted in place before being passed to setPlaylists.
                    @Override
                    public int compare(com.velmerix.music.database.entity.Playlist playlist, com.velmerix.music.database.entity.Playlist t1) {
                        return playlist.getTitle().toLowerCase().compareTo(t1.getTitle().toLowerCase());
                    }
                });
                setPlaylists(playlists);
            }
        });
    }

    /**
     * Builds the multi-song sheet from the current selection; an empty selection shows a hint and
     * opens no sheet.
     */
    public void showMultiSelectActions() {
        //  Perform the muliselect action, see what we have selected
        ArrayList<Song> songs = songAdapter.getSelectedSongs();
        if (songs.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<Song> finalSongs = songs;
        // The field is reused so onStop dismisses this sheet just as it does the single-song one.
        songActionSheet = new OptionsBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            args.putInt("color", accentColor);
        }
        args.putInt("purpose", 1);
        args.putParcelableArrayList("items", finalSongs);
        songActionSheet.setArguments(args);
        songActionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int option, Object item) {
                // The selection is cleared as soon as any option is picked, before the option
                // runs, so even a failed action leaves selection mode.
                songAdapter.clearSelection();
                // The sheet hands back the same list it received under "items".
                ArrayList<Song> selectedSongs = (ArrayList<Song>) item;
                switch (option) {
                    case R.id.option_play_next:
                        IPlayerService service = getPlayerService();
                        if (service == null)
                            break;
                        try {
                            // Songs are converted in selection order and inserted after the
                            // current track as one batch.
                            ArrayList<com.velmerix.music.database.entity.Song> toSongs = new ArrayList<>();
                            for (Song fromSong : selectedSongs) {
                                com.velmerix.music.database.entity.Song toSong = new com.velmerix.music.database.entity.Song(
                                        fromSong.getId(),
                                        fromSong.getTitle(),
                                        fromSong.getAlbumId(),
                                        fromSong.getAlbum(),
                                        fromSong.getArtist(),
                                        fromSong.getId()
                                );
                                toSongs.add(toSong);
                            }
                            service.insertSongsAfterCurrent(toSongs);
                        } catch (Exception e) {
                        }
                        break;
                    case R.id.option_add_to_queue:
                        IPlayerService service2 = getPlayerService();
                        if (service2 != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> toSongs = new ArrayList<>();
                                for (Song fromSong : selectedSongs) {
                                    com.velmerix.music.database.entity.Song toSong = new com.velmerix.music.database.entity.Song(
                                            fromSong.getId(),
                                            fromSong.getTitle(),
                                            fromSong.getAlbumId(),
                                            fromSong.getAlbum(),
                                            fromSong.getArtist(),
                                            fromSong.getId()
                                    );
                                    toSongs.add(toSong);
                                }
                                // The toast is shown only when appendSongs returns without
                                // throwing.
                                service2.appendSongs(toSongs);
                                Toast.makeText(LastPlayedActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.option_add_to_playlist:
                        // Songs are copied as given, so a song selected twice is added twice; only
                        // the delete path removes duplicates.
                        ArrayList<Song> toAdd = new ArrayList<>();
                        for (Song song : selectedSongs) {
                            toAdd.add(new Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist()));
                        }
                        showAddItemsToPlaylist(1, toAdd, accentColor);
                        break;
                    case R.id.option_delete:
                        ArrayList<Song> toDelete = new ArrayList<>();
                        // Used as a set of ids already taken: for the selection [a, b, a],
                        // toDelete becomes [a, b].
                        Map<String, String> seen = new HashMap<>();
                        for (Song song : selectedSongs) {
                            if (!seen.containsKey(song.getId())) {
                                seen.put(song.getId(), "");
                                toDelete.add(new Song(song.getId(), song.getTitle(), song.getAlbumId(), song.getAlbum(), song.getArtist()));
                            }
                        }
                        // The dialog receives only unique songs and does the deletion after the
                        // user confirms.
                        DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                        Bundle args = new Bundle();
                        args.putBoolean("glass_enabled", isGlassTheme());
                        if (isGlassTheme()) {
                            args.putInt("color", accentColor);
                        }
                        args.putInt("purpose", 1);
                        args.putParcelableArrayList("items", toDelete);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                }
            }
        });

        // Shown under the same tag as the single-song sheet.
        songActionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }
}
