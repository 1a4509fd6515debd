/*
 * Shows the songs of one media-store genre, given by the intent's id, title and accent color, in a
 * filterable list that can start playback through the player service. onCreate sets up the system
 * bars, wires the views in setupViews, then schedules a background query through loadSongs.
 * SongLoadTask stores the resulting cursor in a shared field, watches it with MediaStoreObserver
 * and fills the adapter; a reported change closes that cursor, marks the queue for rebuild and
 * schedules another load. When the player service connects, the current track is synced into the
 * list and floating controls, and in glass mode its artwork is blurred into the background.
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

import com.velmerix.music.adapter.GenreSongAdapter;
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

public class GenreActivity extends GlassActivity {
    /**
     * Read once in onCreate; it chooses the padding strategy, whether the blurred artwork
     * background is built, and whether the accent color is passed to sheets and dialogs.
     */
    private boolean glassEnabled = true;
    private boolean lightStatusBar = false;
    /**
     * Replaced in onCreate by the intent's "color" extra, which falls back to 0xFF222222 when
     * absent, so the white default is seen only before that point.
     */
    private int accentColor = Color.WHITE;
    /**
     * Parsed with Long.valueOf in SongLoadTask, so it must hold a decimal number; a missing or
     * non-numeric extra throws on the background thread.
     */
    private String genreId;
    private LiveData<List<Playlist>> genreSongs;
    private Toolbar toolbar;
    private SearchBar searchBar;

    /**
     * Last track read from the service; syncCurrentSong compares its song id to skip refreshing
     * the floating controls when the track has not changed.
     */
    private com.velmerix.music.database.entity.Song currentSong;
    private OptionsBottomSheet bottomSheet;
    private BlurLoader blurLoader;
    private BackgroundLoader artworkLoader;
    private ImageView blurredBackground;
    private LinearLayout multiSelectBar;

    private RecyclerView songList;
    /**
     * Owned by the activity: onPreExecute and MediaStoreObserver close it before a new load, and
     * onPostExecute replaces it with the new result.
     */
    private Cursor cursor;
    private GenreSongAdapter songAdapter;
    /**
     * Rows of the last completed load, in cursor order; playSong uses this order to build the
     * queue and pick the starting index.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Stays true until one full queue has been handed to the service, and is set back to true
     * whenever the media store reports a change.
     */
    private boolean queueNeedsRebuild = true;
    private RecyclerView.LayoutManager layoutManager;
    private RelativeLayout contentWrapper;

    // Set once a load has been started; later reloads are posted with a delay.
    private boolean genreLoaded;
    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity, the
     * main thread; loads and MediaStoreObserver callbacks run there.
     */
    private Handler mHandler = new Handler();
    /**
     * If the thread pool refuses the task, the same runnable retries every second until it is
     * accepted; genreLoaded becomes true only after a task has been submitted.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new SongLoadTask(GenreActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                genreLoaded = true;
            } catch (RejectedExecutionException e) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Makes sure the blur and artwork loaders are created only once, even when the service
     * connects more than once.
     */
    private boolean initialized = false;
    private boolean sdkAtLeastO = false;
    /**
     * Top system inset from the last non-zero insets, kept so onDisplayRotated can reapply the
     * padding.
     */
    private int topInset = 0;

    /**
     * Last accepted window insets, reapplied when the display is rotated.
     */
    private WindowInsets lastInsets = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        glassEnabled = isGlassTheme();
        lightStatusBar = isSimpleLightTheme();

        Window window = getWindow();

        // Each SDK level gets only the flags it supports: O adds the light navigation bar flag, M
        // the light status bar flag, and Lollipop has neither, so it tints the status bar instead
        // of making it transparent on light themes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkAtLeastO = true;

            // LAYOUT_FULLSCREEN with LAYOUT_STABLE draws the content behind the status bar; the
            // insets listener in setupViews then pads the content back down.
            window.getDecorView().setSystemUiVisibility(
                    lightStatusBar
                            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(
                    lightStatusBar
                            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (!lightStatusBar) {
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }
        }

        // On O and later, light themes get a white navigation bar, dark themes without glass use
        // getNavBarColor, and dark glass keeps the window's existing color.
        if (sdkAtLeastO) {
            if (lightStatusBar) {
                window.setNavigationBarColor(Color.WHITE);
            } else if (!glassEnabled) {
                window.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        setContentView(R.layout.activity_genre);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent myIntent = getIntent();
        // getStringExtra returns null when "genreTitle" is missing, so the toolbar then shows no
        // title.
        getSupportActionBar().setTitle(myIntent.getStringExtra("genreTitle"));
        genreId =  myIntent.getStringExtra("genreId");
        accentColor = getIntent().getIntExtra("color", 0xFF222222);

        // The adapter and views must exist before the queued load's onPostExecute and the playlist
        // observer reach them.
        setupViews();
        loadSongs();
        observeGenreSongs();
    }

    private void setupViews() {
        int iconColor;
        // Resolves the theme's antiAppBackground color to tint the up arrow, falling back to
        // black; the TypedArray is recycled at once because it is a pooled resource.
        TypedArray styledAttributes = obtainStyledAttributes(new int[] {R.attr.antiAppBackground});
        iconColor = styledAttributes.getColor(0, Color.BLACK);
        styledAttributes.recycle();
        // mutate() gives this toolbar its own drawable state, so the color filter does not tint
        // other users of the same icon resource.
        toolbar.getNavigationIcon()
                .mutate()
                .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        blurredBackground = findViewById(R.id.blurred_background);
        blurredBackground.setBackgroundColor(accentColor);

        songList = findViewById(R.id.songs_list);
        contentWrapper = findViewById(R.id.content_wrapper);

        // Insets with a zero top are ignored: padding stays as it was and lastInsets keeps the
        // previous non-zero value, which onDisplayRotated reapplies.
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                topInset = insets.getSystemWindowInsetTop();

                if (topInset == 0) {
                    return insets;
                }

                lastInsets = insets;
                // Setting a listener replaces the view's own insets handling, so the default
                // handling is called here explicitly.
                v.onApplyWindowInsets(insets);

                // Glass mode also pads for the navigation bar through applyContentPadding;
                // otherwise only the top inset and the floating controls height are reserved.
                if (glassEnabled) {
                    applyContentPadding(topInset);
                } else {
                    contentWrapper.setPadding(0, topInset, 0, getFloatingControlsHeight());
                }

                return insets;
            }
        });

        layoutManager = new LinearLayoutManager(this);
        // Declares that adapter changes never resize the RecyclerView itself, so updates skip a
        // full relayout of its parent.
        songList.setHasFixedSize(true);
        songList.setLayoutManager(layoutManager);

        songAdapter = new GenreSongAdapter(this, !glassEnabled, getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        songList.setAdapter(songAdapter);

        // A tap plays the song; the menu button opens an options sheet built for a single song
        // (purpose 0, key "item").
        songAdapter.setItemClickListener(new GenreSongAdapter.SongClickListener() {
            @Override
            public void onSongClick(Song song) {
                playSong(song);
            }

            @Override
            public void onMoreClick(Song song) {
                // Kept in a field so onStop can dismiss it.
                bottomSheet = new OptionsBottomSheet();
                Bundle bundle = new Bundle();
                bundle.putBoolean("glass_enabled", glassEnabled);

                if (glassEnabled) {
                    getPlayerService();
                    bundle.putInt("color", accentColor);
                }

                bundle.putInt("purpose", 0);
                bundle.putParcelable("item", song);
                bottomSheet.setArguments(bundle);

                bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int optionId, Object item) {
                        // The sheet hands back the Parcelable put under "item" above, so the cast
                        // to Song holds for this purpose.
                        Song clickedSong = (Song)item;

                        switch (optionId) {
                            case R.id.option_play:
                                playSong(clickedSong);
                                break;

                            case R.id.option_share:
                                shareSong(clickedSong.getId());
                                break;

                            case R.id.option_add_to_playlist:
                                showAddToPlaylist(0, clickedSong, accentColor);
                                break;

                            case R.id.option_add_to_queue: {
                                IPlayerService service = getPlayerService();
                                if (service != null) {
                                    try {
                                        service.addSong(new com.velmerix.music.database.entity.Song(
                                            clickedSong.getId(),
                                            clickedSong.getTitle(),
                                            clickedSong.getAlbumId(),
                                            clickedSong.getAlbum(),
                                            clickedSong.getArtist(),
                                            clickedSong.getId()));
                                    } catch (Exception ignored) {
                                    }
                                }

                                break;
                            }

                            case R.id.option_play_next: {
                                // With no connected service this option does nothing, and errors
                                // from the call are ignored.
                                IPlayerService service = getPlayerService();
                                if (service != null) {
                                    try {
                                        service.enqueueNext(new com.velmerix.music.database.entity.Song(
                                            clickedSong.getId(),
                                            clickedSong.getTitle(),
                                            clickedSong.getAlbumId(),
                                            clickedSong.getAlbum(),
                                            clickedSong.getArtist(),
                                            clickedSong.getId())
                                        );
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            }

                            case R.id.option_delete: {
                                genreLoaded = false; // next reload runs without delay

                                // Receives the same glass flag, color and purpose 0 as the sheet,
                                // with the single song under "item".
                                DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("glass_enabled", glassEnabled);

                                if (glassEnabled) {
                                    bundle.putInt("color", accentColor);
                                }

                                bundle.putInt("purpose", 0);
                                bundle.putParcelable("item", clickedSong);
                                dialog.setArguments(bundle);

                                dialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                            }

                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(clickedSong, accentColor);
                                break;
                        }
                    }
                });

                bottomSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        songAdapter.setSelectionListener(new GenreSongAdapter.SongSelectionListener() {
            @Override
            public void onSelectionCleared() {
                setMultiSelectMode(false);
            }

            @Override
            public void onSelectionStarted() {
                setMultiSelectMode(true);
            }
        });

        // The controls are attached to the wrapper's parent, making them a sibling of the content;
        // their height is later added to the content's bottom padding.
        attachFloatingControls((ViewGroup)contentWrapper.getParent(), glassEnabled);
        resetFloatingControls();

        searchBar = findViewById(R.id.search_bar);
        // Typing filters the adapter; opening hides the toolbar with INVISIBLE, so it keeps its
        // layout space, and closing fades it back over 100 ms and clears the filter.
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String search) {
                songAdapter.setFilter(true, search);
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
                // Alpha is zeroed before the view becomes visible, so the toolbar fades in instead
                // of flashing at full opacity.
                toolbar.setAlpha(0);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate()
                        .alpha(1)
                        .setDuration(100)
                        .start();

                songAdapter.setFilter(false, null);
            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);

        // Clearing the selection here does not hide the bar; setMultiSelectMode(false) is called
        // from onBackPressed.
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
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
     * Asks the service for the current track, marks it as playing in the adapter, and refreshes
     * the floating controls only when the song id differs from the cached one. Any exception from
     * the service or the track is swallowed, leaving the earlier state on screen.
     */
    private void syncCurrentSong() {
        IPlayerService service = getPlayerService();
        if (service == null) {
            return;
        }
        
        try {
            com.velmerix.music.database.entity.Song current = service.getCurrentTrack();
            if (current == null) {
                return;
            }
            songAdapter.setPlayingSongId(current.getSongId().substring(10));

            // The same song as last time means the floating controls already show it, so the
            // update is skipped.
            if (currentSong != null && currentSong.getSongId().equals(current.getSongId())) {
                return;
            }

            currentSong = current;

            updateFloatingControls(current);

        } catch (Exception ignored) {            
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_activity_appbar_menu, menu);
        // Tints the first item of the inflated menu, so that menu must have at least one item with
        // an icon.
        menu.getItem(0).getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Still delegates to super, so the home/up item and any others are handled there.
        if (item.getItemId() == R.id.action_search) {
            searchBar.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        // Runs once and only in glass mode: the artwork loader's bitmap goes to the blur loader,
        // whose TransitionDrawable is set on the background and faded in over the given duration.
        if (!initialized && glassEnabled) {
            initialized = true;
            blurLoader = new BlurLoader(this);

            blurLoader.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable transition, int duration) {
                    blurredBackground.setImageDrawable(transition);
                    transition.startTransition(duration);
                }
            });

            artworkLoader = new BackgroundLoader();
            artworkLoader.setListener(new BackgroundLoader.LoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    blurLoader.load(GenreActivity.this, bitmap, 200);
                }
            });

            // Loads artwork for the track playing at connection time; if there is no service or no
            // track, the exception is ignored and the background keeps the accent color.
            try {
                IPlayerService service2 = getPlayerService();
                com.velmerix.music.database.entity.Song current = service2.getCurrentTrack();
                artworkLoader.load(this, null, current.getSongId().substring(10), current.getSongId().substring(10));
            } catch (Exception ignored) {
            }
        }

        // Runs on every connection, in glass mode or not, so the playing highlight and controls
        // reflect the service state.
        syncCurrentSong();
    }

    @Override
    protected void onStop() {
        // The sheet is dismissed when the activity stops and the field is cleared, so a later stop
        // does not dismiss it again.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(loadRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMusicLoaded() {
        syncCurrentSong();
    }

    @Override
    public void onFloatingControlsClicked() {
        finish();

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();

        startActivity(intent);
    }

    @Override
    public void onDisplayRotated() {
        // Rotation can move the navigation bar, so the last non-zero insets and the padding are
        // applied again.
        if (lastInsets == null) {
            return;
        }
        contentWrapper.onApplyWindowInsets(lastInsets);
        int top = lastInsets.getSystemWindowInsetTop();
        if (glassEnabled) {
            applyContentPadding(top);
        } else {
            contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
        }
    }

    /**
     * Pads the content for the top inset, the navigation bar and the floating controls. Example:
     * an inset of 48 with controls 64 high gives (0, top, 48, 64) when the bar is on the right,
     * and (0, top, 0, 112) when it is at the bottom.
     */
    private void applyContentPadding(int topInset) {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the navigation bar, which is why the
        // bar's inset has to be added to the padding by hand.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        int inset = getScreenInset();
        int navBar = getNavBarPosition();
        // Navigation bar position: 0 bottom, 1 right, 2 left.
        int left = navBar == 2 ? inset : 0;
        int right = navBar == 1 ? inset : 0;
        int bottom = getFloatingControlsHeight();

        if (navBar == 0) {
            bottom += inset;
        }

        contentWrapper.setPadding(left, topInset, right, bottom);
    }

    /**
     * Hides the toolbar, or the search bar if it is open, and reveals the multi-select bar in a
     * circle from the middle of its right edge; disabling runs the reverse and restores the hidden
     * view when the animation ends.
     */
    public void setMultiSelectMode(boolean enable) {
        if (enable) {
            if (searchBar.isVisible()) {
                searchBar.setVisibility(View.INVISIBLE);
            } else {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }

        Animator animator;

        if (enable) {
            int x = multiSelectBar.getWidth();
            int y = multiSelectBar.getHeight() / 2;

            // The radius is the distance from the center to the far left corners. Example: a
            // 1080×160 bar gives center (1080, 80) and radius hypot(1080, 80) ≈ 1083.
            float radius = (float)Math.hypot(x, y);

            animator = ViewAnimationUtils.createCircularReveal(
                    multiSelectBar,
                    x,
                    y,
                    0,
                    radius);

            // Made visible before the animator starts, or the reveal would run on a hidden view;
            // this path keeps the animator's default duration.
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            int x = multiSelectBar.getWidth();
            int y = multiSelectBar.getHeight() / 2;

            float radius = (float)Math.hypot(x, y);

            animator = ViewAnimationUtils.createCircularReveal(
                    multiSelectBar,
                    x,
                    y,
                    radius,
                    0);

            // The bar can only be hidden once the shrinking circle has finished, so visibility is
            // switched in onAnimationEnd.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    multiSelectBar.setVisibility(View.INVISIBLE);

                    if (searchBar.isVisible()) {
                        searchBar.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
            });

            animator.setDuration(150);
        }

        animator.start();
    }

    /**
     * The first play after a load, or after a media-store change, sends the whole list to the
     * service with the tapped song's index, e.g. songs [a, b, c] with b tapped gives
     * playListAt([a, b, c], 1). Later taps only play the tapped song's id, and only if it is
     * still in the list.
     */
    public void playSong(Song song) {
        if (queueNeedsRebuild) {
            IPlayerService service = getPlayerService();

            if (service == null) {
                return;
            }

            try {
                ArrayList<com.velmerix.music.database.entity.Song> mappedSongs = new ArrayList<>();

                int counter = 0;
                Object result = null;
                int initialTrack = 0;

                for (Song _song : songs) {
                    com.velmerix.music.database.entity.Song currentSong = new
                        com.velmerix.music.database.entity.Song(
                                _song.getId(),
                                _song.getTitle(),
                                _song.getAlbumId(),
                                _song.getAlbum(),
                                _song.getArtist(),
                                null);

                    mappedSongs.add(currentSong);

                    // The loop does not break, so if several rows share an id the last match sets
                    // the starting index.
                    if (currentSong.getSongId().equals(song.getId())) {
                        initialTrack = counter;
                        result = currentSong;
                    }

                    ++counter;
                }

                // If the tapped song is not in the list, nothing is sent and queueNeedsRebuild
                // stays true, so the next tap tries a full queue again.
                if (result != null) {
                    service.playListAt(mappedSongs, initialTrack);
                    queueNeedsRebuild = false;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            IPlayerService service = getPlayerService();

            if (service == null) {
                return;
            }

            try {
                Object result = null;

                // Confirms the song is still in the current list before playing, so a song from an
                // older load is ignored.
                for (Song _song : songs) {
                    if (_song.getId().equals(song.getId())) {
                        result = _song.getId();
                        break;
                    }
                }

                if (result == null) {
                    return;
                }

                service.selectSong(result.toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first ends selection mode, then closes search, and only then finishes the activity.
        if (songAdapter.isSelectionMode()) {
            songAdapter.clearSelection();
        } else if (searchBar.isVisible()) {
            searchBar.hide();
        } else {
            finish();
        }
    }

    /**
     * Removing the pending runnable first merges repeated calls into one load. The first load runs
     * on the next loop pass; later ones wait a second, so a burst of media-store changes causes a
     * single query.
     */
    public void loadSongs() {
        mHandler.removeCallbacks(loadRunnable);

        if (!genreLoaded) {
            mHandler.post(loadRunnable);
        } else {
            mHandler.postDelayed(loadRunnable, 1000);
        }
    }

    /**
     * Replaces any earlier observer before subscribing again, so repeated calls do not stack
     * observers; delivery follows the activity's lifecycle.
     */
    public void observeGenreSongs() {
        if (genreSongs != null) {
            genreSongs.removeObservers(this);
        }

        genreSongs = getDatabase().getPlaylists();
        genreSongs.observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(List<Playlist> data) {
                // Sorts the delivered list in place by lower-cased title, so "beta" and "Alpha"
                // become Alpha, beta; a null title would throw here.
                Collections.sort(data, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist o1, Playlist o2) {
                        return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
                    }
                });

                setPlaylists(data);
            }
        });
    }

    /**
     * Delivered through mHandler, on the main thread. The cursor is closed first so nothing reads
     * the changed data, and the queue is flagged so the next play sends the reloaded list.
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

            queueNeedsRebuild = true;
            loadSongs();
        }
    }

    /**
     * Runs the genre-member query off the main thread. onPreExecute closes the previous cursor on
     * the main thread, and onPostExecute takes ownership of the new one.
     */
    private class SongLoadTask extends AsyncTask<Void, Void, Cursor> {
        WeakReference<Context> contextRef;

        SongLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(genreId));
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST
            };
            // The context is read after the projection is built; if it has been collected, null is
            // returned and onPostExecute leaves the list unchanged.
            Context context = contextRef.get();

            if (context == null) {
                return null;
            }

            // No selection or sort order is given, so rows arrive in the provider's default order,
            // which becomes the list and queue order.
            return context.getContentResolver().query(uri, projection, null, null, null);
        }

        @Override
        protected void onPreExecute() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // A null result means the context was gone or the query failed to return a cursor; the
            // list keeps its previous contents.
            if (cursor == null) {
                return;
            }

            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                cursor.close();
                return;
            }

            // A cursor that an overlapping load left here is closed before it is replaced.
            if (GenreActivity.this.cursor != null) {
                GenreActivity.this.cursor.close();
            }
            GenreActivity.this.cursor = cursor;
            // This observer, attached to the new cursor, is what triggers the reload when the
            // genre's media-store data changes.
            GenreActivity.this.cursor.registerContentObserver(
                    new MediaStoreObserver(mHandler));

            // Converts the rows to Song objects, with the localized unknown-album and
            // unknown-artist strings as fallbacks for missing fields.
            songs = AlbumArtLoader
                    .getSongList(
                            GenreActivity.this.cursor,
                            false,
                            context.getString(R.string.unknown_album),
                            context.getString(R.string.unknown_artist));

            songAdapter.setSongs(songs);

            // The empty-state message is shown only when the genre has no songs.
            if (songs.isEmpty()) {
                findViewById(R.id.empty_state_message).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.empty_state_message).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the options sheet for all selected songs (purpose 1, key "items"); with nothing
     * selected it shows a toast and opens no sheet.
     */
    public void showMultiSelectOptions() {
        ArrayList<Song> items = songAdapter.getSelectedSongs();

        if (items.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }

        bottomSheet = new OptionsBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", glassEnabled);

        if (glassEnabled) {
            bundle.putInt("color", accentColor);
        }

        bundle.putInt("purpose", 1);
        bundle.putParcelableArrayList("items", items);
        bottomSheet.setArguments(bundle);

        bottomSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionId, Object items) {
                // The selection is cleared before any option runs, whichever option was picked.
                songAdapter.clearSelection();

                // The sheet returns the list passed under "items", so the cast holds for purpose
                // 1.
                @SuppressWarnings("unchecked")
                ArrayList<Song> screenItems = (ArrayList<Song>)items;

                switch (optionId) {
                    case R.id.option_play_next: {
                        IPlayerService service = getPlayerService();

                        if (service != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> appendables = new ArrayList<>();

                                for (Song song : screenItems) {
                                    appendables.add(new com.velmerix.music.database.entity.Song(
                                        song.getId(),
                                        song.getTitle(),
                                        song.getAlbumId(),
                                        song.getAlbum(),
                                        song.getArtist(),
                                        song.getId()
                                    ));
                                }

                                service.insertSongsAfterCurrent(appendables);
                            } catch (Exception ignored) {}
                        }

                        break;
                    }

                    case R.id.option_add_to_queue: {
                        IPlayerService service = getPlayerService();

                        if (service != null) {
                            try {
                                ArrayList<com.velmerix.music.database.entity.Song> newQueue = new ArrayList<>();

                                for (Song song : screenItems) {
                                    newQueue.add(new com.velmerix.music.database.entity.Song(
                                        song.getId(),
                                        song.getTitle(),
                                        song.getAlbumId(),
                                        song.getAlbum(),
                                        song.getArtist(),
                                        song.getId()
                                    ));
                                }

                                service.appendSongs(newQueue);
                                Toast.makeText(GenreActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    }

                    case R.id.option_add_to_playlist:
                        // Hands the whole selection to the playlist picker with purpose 1 and the
                        // accent color.
                        showAddItemsToPlaylist(1, screenItems, accentColor);
                        break;

                    case R.id.option_delete: {
                        genreLoaded = false; // next reload runs without delay

                        // Built like the single-song delete dialog but with purpose 1 and the
                        // whole list under "items".
                        DeletePlaylistDialog dialog = new DeletePlaylistDialog();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("glass_enabled", glassEnabled);

                        if (glassEnabled) {
                            bundle.putInt("color", accentColor);
                        }

                        bundle.putInt("purpose", 1);
                        bundle.putParcelableArrayList("items", screenItems);
                        dialog.setArguments(bundle);

                        dialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                    }
                }
            }
        });

        bottomSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }
}
