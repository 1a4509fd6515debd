/*
 * Shows the songs of one album, read from the device media store by album id, as a list with a
 * collapsing artwork header, search, sorting and multi-select, and passes chosen songs to the
 * player service. onCreate sets up the window and views and then calls scheduleRefresh. That posts
 * refreshTask, which runs AlbumSongsLoader in the background; the cursor it returns fills songs,
 * the adapter and the header artwork. A content observer on that cursor starts the same cycle
 * again when the media store changes. The cursor, songs, sortMode, accentColor and queueNeedsReset
 * are shared by the loader, the observer and the UI callbacks, which all run on the main thread.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.SongAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Song;
import com.velmerix.music.widget.SearchBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class AlbumActivity extends GlassActivity {
    private RecyclerView.LayoutManager layoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private ImageView albumArt;
    private LinearLayout toolbarGradientOverlay;
    private ImageView blurredBackground;
    private RecyclerView songsList;

    /**
     * Read from the "albumId" intent extra in onCreate and bound as the only selection argument of
     * the media store query.
     */
    private String albumId;
    /**
     * The album's songs in display order. The loader replaces the whole list, sortSongs reorders
     * it in place, and playSong builds the player queue from it.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private SongAdapter adapter;

    private View contentWrapper;
    private SearchBar searchBar;
    private LinearLayout multiSelectBar;

    /**
     * While true, the next playSong sends the whole album to the service. It is cleared after a
     * successful playListAt or on shuffle, and set again by AlbumObserver whenever the media
     * store changes.
     */
    private boolean queueNeedsReset = true;

    /**
     * Starting header and sheet colour until the palette listener in onCursorLoaded replaces it.
     * It is passed to sheets and dialogs only when glass mode is on.
     */
    private int accentColor = -14540254;

    /**
     * Set only on API 26 and above. It decides whether the right and bottom navigation-bar padding
     * is applied and whether FLAG_LAYOUT_NO_LIMITS is added.
     */
    private boolean hasStatusBarPadding = false;
    /**
     * Remembers the collapsed state, so the fade back in runs once on leaving the collapsed
     * position rather than on every scroll offset.
     */
    private boolean isAppBarCollapsed = false;
    /**
     * When false, the next scheduleRefresh posts the reload at once; when true, it waits 1000 ms.
     * refreshTask sets it after each load starts, and the delete options clear it.
     */
    private boolean needsRefresh = false;
    /**
     * topInset and lastInsets keep the latest non-zero system inset so onDisplayRotated can apply
     * them again without a new inset dispatch.
     */
    private int topInset = 0;
    private WindowInsets lastInsets = null;

    /**
     * True between onStop and onStart; onDisplayRotated does nothing while it is set.
     */
    private boolean isStopped = true;

    /**
     * Created only when glass mode is on, so it is null otherwise; every use is behind an
     * isGlassEnabled check.
     */
    private BlurLoader blurTransitioner;

    /**
     * 0 sorts by lower-cased title; any other value sorts by duration in sortSongs. The value is
     * stored under "album_songs_sort_mode" and is also given to the adapter and to readSongs.
     */
    private int sortMode;

    /**
     * The activity owns the latest album cursor. It is closed before each new load and whenever
     * AlbumObserver reports a change.
     */
    private Cursor cursor;

    /**
     * Created with the activity on the main thread, so refreshTask and AlbumObserver callbacks run
     * there too.
     */
    private Handler mHandler = new Handler();
    private AsyncTask loadTask = null;
    /**
     * The last track sent to the floating controls, so updateNowPlaying can skip repeat updates
     * for the same song id.
     */
    private com.velmerix.music.database.entity.Song currentItem;

    /**
     * Kept so a later observeAlbumSongs call can remove the observers it added before.
     */
    private LiveData<List<Playlist>> songsLiveData;

    private BackgroundLoader artworkLoader;
    /**
     * The open options sheet, kept so onStop can dismiss it.
     */
    private OptionsBottomSheet actionSheet;

    private void playSong(Song song) {
        // Build the queue from this album on first play; afterwards just jump to the track
        if (queueNeedsReset) {
            // If the service is not bound yet, nothing is played and queueNeedsReset stays true,
            // so the next tap tries the full build again.
            IPlayerService iPlayerService = getPlayerService();
            if (iPlayerService == null) {
                return;
            }

            try {
                // Each album song is copied into a player entity with a null last argument. The
                // tapped song's position is recorded by matching ids. For example, with songs [A,
                // B, C] and B tapped, targetIndex is 1 and playListAt gets all three with index
                // 1.
                ArrayList<com.velmerix.music.database.entity.Song> arrayListSongs = new ArrayList<>();
                com.velmerix.music.database.entity.Song target = null;
                int targetIndex = 0;
                int i = 0;
                for (Song localSong : songs) {
                    final com.velmerix.music.database.entity.Song playerSong = new com.velmerix.music.database.entity.Song(
                        localSong.getId(),
                        localSong.getTitle(),
                        localSong.getAlbumId(),
                        localSong.getAlbum(),
                        localSong.getArtist(),
                        null
                    );

                    if (localSong.getId().equals(song.getId())) {
                        target = playerSong;
                        targetIndex = i;
                    }
                    arrayListSongs.add(playerSong);
                    i++;
                }

                // If the tapped id is no longer in songs, for example after a reload, the queue is
                // left alone and the flag stays set.
                if (target == null) {
                    return;
                }

                iPlayerService.playListAt(arrayListSongs, targetIndex);

                // Cleared only after playListAt returns normally; an exception jumps past it, so
                // a failed build is retried on the next tap.
                queueNeedsReset = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            IPlayerService iPlayerService = getPlayerService();
            if (iPlayerService == null) return;
            try {
                // Checks that the song is still in this album before asking the service to play it
                // by id. A song missing from songs is ignored. Service exceptions are swallowed.
                String targetId = null;
                for (Song localSong : songs) {
                    if (localSong.getId().equals(song.getId())) {
                        targetId = localSong.getId();
                        break;
                    }
                }

                if (targetId == null) {
                    return;
                }

                iPlayerService.selectSong(targetId);
            } catch (Exception e) {

            }
        }
    }

    private void applyTopInset(int topInset) {
        if (hasStatusBarPadding) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // getNavBarPosition picks the padded side. 2 pads the left by getScreenInset in every
        // case. 1 pads the right and 0 pads the bottom, but only when hasStatusBarPadding is set.
        int leftPadding = getNavBarPosition() == 2 ? getScreenInset() : 0;
        int rightPadding = hasStatusBarPadding && getNavBarPosition() == 1 ? getScreenInset() : 0;
        int bottomPadding = hasStatusBarPadding && getNavBarPosition() == 0 ? getScreenInset() : 0;

        // The bottom always reserves getFloatingControlsHeight, so the last rows stay above the
        // floating controls, plus the navigation-bar inset when the bar is at the bottom.
        contentWrapper.setPadding(
            leftPadding,
            0,
            rightPadding,
            getFloatingControlsHeight() + bottomPadding
        );

        applyToolbarTopMargin(topInset);
    }

    /**
     * Pushes the toolbar, search bar and multi-select bar below the status bar. The casts require
     * the toolbar's parent to be a FrameLayout and the other two to sit in a CoordinatorLayout;
     * any other parent throws ClassCastException.
     */
    private void applyToolbarTopMargin(int topInset) {
        ((FrameLayout.LayoutParams) toolbar.getLayoutParams()).topMargin = topInset;

        ((CoordinatorLayout.LayoutParams) searchBar.getLayoutParams()).topMargin = topInset;

        ((CoordinatorLayout.LayoutParams) multiSelectBar.getLayoutParams()).topMargin = topInset;
    }

    /**
     * Sorts songs in place and does not notify the adapter; callers must pass the list on
     * afterwards. Mode 0 compares titles after toLowerCase. Any other mode sorts by ascending
     * duration, so durations 200000 and 180000 give the 180000 song first.
     */
    private void sortSongs(int mode) {
        if (mode == 0) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song first, Song second) {
                    return first.getTitle().toLowerCase().compareTo(second.getTitle().toLowerCase());
                }
            });
        } else {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song first, Song second) {
                    return ((Integer) first.getTrackNumber()).compareTo(second.getTrackNumber());
                }
            });
        }
    }

    private void initViews() {
        // Reads the theme's antiAppBackground colour, falling back to black, and uses it to tint
        // the back arrow. mutate() keeps the tint off the shared drawable instance.
        TypedArray attributes = obtainStyledAttributes(new int[] {
                R.attr.antiAppBackground
        });
        int antiAppBackground = attributes.getColor(0, Color.BLACK);
        attributes.recycle();

        // Requires onCreate to have set toolbar and a navigation icon before this runs.
        Drawable drawable = toolbar.getNavigationIcon().mutate();
        drawable.setColorFilter(antiAppBackground, PorterDuff.Mode.SRC_ATOP);

        toolbarGradientOverlay = findViewById(R.id.toolbar_gradient_overlay);

        contentWrapper = findViewById(R.id.content_wrapper);

        appBar = findViewById(R.id.appbar);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        albumArt = findViewById(R.id.album_art);
        blurredBackground = findViewById(R.id.blurred_background);
        songsList = findViewById(R.id.songs_list);

        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // A zero top inset is returned untouched, which keeps the previous layout.
                // Non-zero insets are saved for onDisplayRotated and applied through
                // applyTopInset.
                topInset = insets.getSystemWindowInsetTop();
                if (topInset == 0) {
                    return insets;
                }

                lastInsets = insets;
                v.onApplyWindowInsets(insets);

                applyTopInset(topInset);

                return insets;
            }
        });

        layoutManager = new LinearLayoutManager(this);
        songsList.setLayoutManager(layoutManager);

        // The sort mode from preferences defaults to 1 and is read before the adapter is built,
        // because the adapter takes it as a constructor argument.
        SharedPreferences prefs = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
        sortMode = prefs.getInt("album_songs_sort_mode", 1);
        adapter = new SongAdapter(this, sortMode, !isGlassTheme(), getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        songsList.setAdapter(adapter);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // The total scroll range is cached on the first callback. The bar counts as collapsed
            // when range plus offset is 0: with a range of 600, offset -600 fades the art and
            // gradient out over 200 ms, and any later offset such as -590 fades them in once.
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                if (totalScrollRange + offset == 0) {
                    isAppBarCollapsed = true;
                    albumArt.animate().alpha(0f).setDuration(200L).start();
                    toolbarGradientOverlay.animate().alpha(0f).setDuration(200L).start();
                } else if (isAppBarCollapsed) {
                    isAppBarCollapsed = false;
                    albumArt.animate().alpha(1f).setDuration(200L).start();
                    toolbarGradientOverlay.animate().alpha(1f).setDuration(200L).start();
                }
            }
        });

        adapter.setActionListener(new SongAdapter.SongActionListener() {
            @Override
            public void onSongClick(Song song) {
                playSong(song);
            }

            @Override
            public void onShuffleAll() {
                IPlayerService iPlayerService = getPlayerService();
                if (iPlayerService == null) return;
                try {
                    // Cleared before the service call, so later taps use selectSong even if
                    // shufflePlay throws. The whole album is sent with no start position.
                    queueNeedsReset = false;
                    ArrayList<com.velmerix.music.database.entity.Song> arrayListSongs = new ArrayList<>();
                    for (Song localSong : songs) {
                        final com.velmerix.music.database.entity.Song playerSong = new com.velmerix.music.database.entity.Song(
                                localSong.getId(),
                                localSong.getTitle(),
                                localSong.getAlbumId(),
                                localSong.getAlbum(),
                                localSong.getArtist(),
                                null
                        );
                        arrayListSongs.add(playerSong);
                    }
                    iPlayerService.shufflePlay(arrayListSongs);
                } catch (Exception e) {

                }
            }

            @Override
            public void onSongMoreClick(Song song) {
                // Purpose 0 passes one song under "item"; the colour is added only in glass mode.
                actionSheet = new OptionsBottomSheet();

                Bundle args = new Bundle();

                args.putBoolean("glass_enabled", isGlassTheme());
                if (isGlassTheme()) {
                    args.putInt("color", accentColor);
                }

                args.putInt("purpose", 0);
                args.putParcelable("item", song);

                actionSheet.setArguments(args);

                actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int resId, Object item) {
                        Song song = (Song) item;
                        IPlayerService iPlayerService;

                        switch (resId) {
                            case R.id.option_share:
                                shareSong(song.getId());
                                break;
                            case R.id.option_play_next:
                                iPlayerService = getPlayerService();
                                if (iPlayerService == null) break;
                                try {
                                    // Unlike playSong, which passes null, this entity gets the
                                    // song id as its last argument.
                                    iPlayerService.enqueueNext(new com.velmerix.music.database.entity.Song(
                                            song.getId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist(),
                                            song.getId()
                                    ));
                                } catch (Exception e) {

                                }
                                break;
                            case R.id.option_add_to_queue:
                                iPlayerService = getPlayerService();
                                if (iPlayerService == null) break;
                                try {
                                    iPlayerService.addSong(new com.velmerix.music.database.entity.Song(
                                            song.getId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist(),
                                            song.getId()
                                    ));
                                } catch (Exception e) {

                                }
                                break;
                            case R.id.option_add_to_playlist:
                                showAddToPlaylist(0, song, accentColor);
                                break;
                            case R.id.option_play:
                                playSong(song);
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(song, accentColor);
                                break;
                            case R.id.option_delete:
                                // Cleared so that the next scheduleRefresh, such as the one from
                                // AlbumObserver after a deletion, reloads at once instead of after
                                // 1000 ms.
                                needsRefresh = false;

                                DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();

                                Bundle args = new Bundle();

                                args.putBoolean("glass_enabled", isGlassTheme());
                                if (isGlassTheme()) {
                                    args.putInt("color", accentColor);
                                }

                                args.putInt("purpose", 0);
                                args.putParcelable("item", song);

                                deletePlaylistDialog.setArguments(args);
                                deletePlaylistDialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                        }
                    }
                });
                actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });
        adapter.setSelectionListener(new SongAdapter.SelectionListener() {
            @Override
            public void onSelectionStarted() {
                toggleMultiSelect(true);
            }

            @Override
            public void onSelectionCleared() {
                toggleMultiSelect(false);
            }
        });

        if (isGlassTheme()) {
            blurTransitioner = new BlurLoader(this);
            blurTransitioner.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
        }

        // Floating controls are attached to the wrapper's parent and reset before any track is
        // known; updateNowPlaying fills them once the service answers.
        attachFloatingControls((ViewGroup) contentWrapper.getParent(), hasStatusBarPadding);
        resetFloatingControls();

        searchBar = findViewById(R.id.search_bar);
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchTermChanged(String term) {
                // Each term change filters the adapter; closing the search calls setFilter(false,
                // null) to show every song again.
                adapter.setFilter(true, term);
            }

            @Override
            public void onSearchOpening() {
                // The toolbar is made INVISIBLE, not GONE, so it keeps its space while hidden.
                toolbar.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.GONE);
                if (!usesCompactLayout()) {
                    toolbarGradientOverlay.setVisibility(View.GONE);
                }
            }
            @Override
            public void onSearchClosing() {}
            @Override
            public void onSearchClosed() {
                // The toolbar is faded in from 0 over 100 ms. The art and gradient are restored
                // only outside the compact layout, which keeps them hidden for good.
                toolbar.setAlpha(0f);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().alpha(1f).setDuration(100L).start();
                if (!usesCompactLayout()) {
                    albumArt.setVisibility(View.VISIBLE);
                    toolbarGradientOverlay.setVisibility(View.VISIBLE);
                }
                adapter.setFilter(false, null);
            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelection();
            }
        });
        findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionMenu();
            }
        });

        // The compact layout hides the artwork header from the start; the search callbacks respect
        // this when they restore views.
        if (usesCompactLayout()) {
            albumArt.setVisibility(View.GONE);
            toolbarGradientOverlay.setVisibility(View.GONE);
        }
    }

    private void updateNowPlaying() {
        // Asks the service for the current track and marks it as playing in the adapter. When the
        // song id matches currentItem, the floating controls are not updated again. Any exception
        // from the service is swallowed.
        IPlayerService iPlayerService = getPlayerService();
        if (iPlayerService == null) return;
        try {
            final com.velmerix.music.database.entity.Song playerSong = iPlayerService.getCurrentTrack();
            if (playerSong == null) {
                return;
            }
            adapter.setPlayingSongId(playerSong.getSongId().substring(10));
            if (currentItem != null && currentItem.getSongId().equals(playerSong.getSongId())) {
                return;
            }
            currentItem = playerSong;

            updateFloatingControls(playerSong);
        } catch (Exception e) {

        }
    }

    public void toggleMultiSelect(boolean show) {
        // Before the bar appears, whichever of the search bar and toolbar is showing is hidden, so
        // only one of them sits in the top slot.
        if (show) {
            if (searchBar.isVisible()) {
                searchBar.setVisibility(View.INVISIBLE);
            } else {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }

        Animator reveal;
        if (show) {
            // The reveal is centred on the bar's right edge at half height. The radius is the
            // hypotenuse so the circle reaches the far left corner: a 1080×160 bar gives cx 1080,
            // cy 80 and a radius of about 1083.
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;
            float finalRadius = (float) Math.hypot(cx, cy);
            reveal = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0f, finalRadius);
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;
            float initialRadius = (float) Math.hypot(cx, cy);
            // Hiding runs the reveal in reverse over 150 ms. Only when it ends is the bar made
            // invisible and the search bar or toolbar brought back, so the two never overlap while
            // it animates.
            reveal = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, initialRadius, 0f);
            reveal.addListener(new AnimatorListenerAdapter() {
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
            reveal.setDuration(150L);
        }
        reveal.start();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, then closes the search, and finishes only when neither
        // is active.
        if (adapter.isSelectionMode()) {
            adapter.clearSelection();
        } else if (searchBar.isVisible()) {
            searchBar.hide();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // API 26+ makes both status and navigation bars light when requested and enables the inset
        // padding; API 23–25 can only make the status bar light. API 21–22 has no light status bar
        // flag, so a colour resource is used instead of transparency. Below 21 the window is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // For API >= 26
            hasStatusBarPadding = true;
            if (isSimpleLightTheme()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // For API >= 23
            if (isSimpleLightTheme()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (isSimpleLightTheme()) {
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            } else {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }

        // The layout must be set before any findViewById, and the toolbar before initViews, which
        // tints its navigation icon.
        setContentView(R.layout.activity_album);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        albumId = intent.getStringExtra("albumId");

        getSupportActionBar().setTitle(" ");

        initViews();

        // needsRefresh starts false, so this first load is posted at once, not after a delay.
        scheduleRefresh();

        observeAlbumSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_activity_appbar_menu, menu);

        // Tints the first two menu items, so the menu resource must hold at least two items with
        // icons.
        menu.getItem(0).getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        menu.getItem(1).getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // cancel(false) does not interrupt a running task; it only stops its result from being
            // delivered.
            loadTask.cancel(false);
        }
        mHandler.removeCallbacks(refreshTask);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_search:
                searchBar.show();
                break;
            case R.id.action_sort:
                // Toggles the stored mode: a stored 0 becomes 1, and anything else becomes 0. With
                // the default of 1, the first tap switches to title order. The list is re-sorted,
                // pushed to the adapter, and saved for the next visit.
                SharedPreferences prefs = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
                boolean sortAlphabetically = (
                        prefs.getInt(
                                "album_songs_sort_mode",
                                1
                        ) == 0);

                this.sortMode = sortAlphabetically ? 1 : 0;
                sortSongs(this.sortMode);
                adapter.setSongs(songs, false);
                adapter.setSortMode(this.sortMode);
                prefs.edit().putInt("album_songs_sort_mode", this.sortMode).apply();
                Toast.makeText(
                    this,
                    this.sortMode == 0 ? "Sorted A-Z" : "Sorted by Track Number",
                    Toast.LENGTH_SHORT
                ).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // The service may bind after the songs load, so now-playing is refreshed here as well as
        // in onMusicLoaded.
        updateNowPlaying();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        // The sheet is dismissed and dropped on stop, so its listener does not outlive the visible
        // activity.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        super.onStop();
    }

    @Override
    public void onMusicLoaded() {
        updateNowPlaying();
    }

    @Override
    public void onFloatingControlsClicked() {
        finish();

        Intent intent = new Intent(this, PlayerActivity.class);
        // The player screen is started in a new, cleared task, and this activity finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    public void onDisplayRotated() {
        // While stopped, the saved insets are not applied again; they are replayed the next time
        // it runs while started.
        if (isStopped) return;
        if (lastInsets == null) return;

        contentWrapper.onApplyWindowInsets(lastInsets);
        applyTopInset(topInset);
    }

    public void scheduleRefresh() {
        // Removing any pending run first means repeated calls collapse into one reload, run
        // immediately or 1000 ms later depending on needsRefresh.
        mHandler.removeCallbacks(refreshTask);
        if (!needsRefresh) {
            mHandler.post(refreshTask);
        } else {
            mHandler.postDelayed(refreshTask, 1000);
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // A new loader is created for every run. needsRefresh is set once it starts, so
                // refreshes that follow quickly are delayed by 1000 ms. If the thread pool rejects
                // the task, the same runnable is posted again after 1000 ms.
                loadTask = new AlbumSongsLoader(AlbumActivity.this, albumId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                needsRefresh = true;
            } catch (RejectedExecutionException e) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public void observeAlbumSongs() {
        // Old observers are removed first, so calling this again never leaves two observers on the
        // live list.
        if (this.songsLiveData != null) {
            this.songsLiveData.removeObservers(this);
        }
        this.songsLiveData = getDatabase().getPlaylists();
        this.songsLiveData.observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                applySongs((List<Playlist>) o);
            }

            void applySongs(List<Playlist> playlists) {
                // The list is sorted in place by lower-cased title before it is passed to
                // setPlaylists.
                Collections.sort(playlists, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist first, Playlist second) {
                        return first.getTitle().toLowerCase().compareTo(second.getTitle().toLowerCase());
                    }
                });
                setPlaylists(playlists);
            }
        });
    }

    private class AlbumSongsLoader extends AsyncTask<Void, Void, Cursor> {
        /**
         * onCursorLoaded returns early once this reference has been cleared.
         */
        private WeakReference<Context> contextRef;
        private String albumId;

        AlbumSongsLoader(Context context, String albumId) {
            contextRef = new WeakReference<>(context);
            this.albumId = albumId;
        }

        /**
         * Runs on a background thread through doInBackground. It selects media store audio rows
         * whose ALBUM_ID equals albumId, which is passed as a bound argument rather than
         * concatenated. No sort order is given; readSongs orders the rows using sortMode.
         */
        protected Cursor queryAlbumSongs(Void... args) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TRACK
            };
            String selectionClause = MediaStore.Audio.Media.ALBUM_ID + " = ?";
            String[] selectionArgs = new String[] { albumId };
            Cursor cursor = getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
            return cursor;
        }

        /**
         * Runs on the main thread after the query. A null cursor leaves the previous songs and
         * adapter as they were.
         */
        protected void onCursorLoaded(Cursor _cursor) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                if (_cursor != null) {
                    _cursor.close();
                }
                return;
            }

            // A cursor that an overlapping load left here is closed before it is replaced.
            if (cursor != null) {
                cursor.close();
            }
            cursor = _cursor;
            if (cursor == null) {
                return;
            }

            // The observer is registered on this cursor, so closing the cursor in onPreExecute or
            // AlbumObserver is what ends the watch for each load.
            cursor.registerContentObserver(new AlbumObserver(mHandler));

            songs = AlbumArtLoader.getSongsSorted(
                cursor,
                true,
                sortMode,
                getString(R.string.unknown_album),
                getString(R.string.unknown_artist)
            );

            // An album with no remaining songs, for example after every track was deleted, closes
            // the screen.
            if (songs.isEmpty()) {
                finish();
                return;
            }

            adapter.setSongs(songs, true);
            // Title and artist come from intent extras, and the song count from the plural
            // resource. For example, 12 songs use the quantity string for 12.
            adapter.setHeaderInfo(
                getIntent().getStringExtra("albumTitle"),
                getIntent().getStringExtra("albumArtist"),
                getResources().getQuantityString(
                        R.plurals.num_songs,
                        songs.size(),
                        songs.size()
                )
            );

            artworkLoader = new BackgroundLoader();
            // Once the artwork bitmap arrives, glass mode blends in a blurred copy over 200 ms.
            // The palette then runs asynchronously to set accentColor and the header colour, so
            // sheets opened earlier still use the previous colour.
            artworkLoader.setListener(new BackgroundLoader.LoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (isGlassTheme()) {
                        blurTransitioner.load(AlbumActivity.this, bitmap, 200);
                    }

                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            accentColor = palette.getDominantColor(-14540254);
                            adapter.setHeaderColor(accentColor);
                        }
                    });
                }
            });
            // The artwork is looked up with the first song's id together with the album id, which
            // is why the empty list is rejected before this point.
            artworkLoader.load(AlbumActivity.this, albumArt, songs.get(0).getId(), AlbumActivity.this.albumId);
        }

        @Override
        protected Cursor doInBackground(Void... args) {
            return queryAlbumSongs(args);
        }

        @Override
        protected void onPostExecute(Cursor _cursor) {
            onCursorLoaded(_cursor);
        }

        @Override
        protected void onPreExecute() {
            // The previous cursor is closed on the main thread before the new query starts, so
            // only one album cursor is open at a time.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    private class AlbumObserver extends ContentObserver {
        AlbumObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // A media store change drops the current cursor, marks the player queue for a full
            // rebuild on the next play, and reloads; with needsRefresh set, the reload waits 1000
            // ms, which groups bursts of changes.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            queueNeedsReset = true;

            scheduleRefresh();
        }
    }

    public void showSelectionMenu() {
        ArrayList<Song> items = adapter.getSelectedSongs();
        // With nothing selected, only a toast is shown and no sheet opens.
        if (items.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }

        actionSheet = new OptionsBottomSheet();

        Bundle args = new Bundle();

        args.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            args.putInt("color", accentColor);
        }

        // Purpose 1 passes the selection as a list under "items", unlike the single "item" of
        // purpose 0.
        args.putInt("purpose", 1);
        args.putParcelableArrayList("items", items);

        actionSheet.setArguments(args);

        actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int resId, Object object) {
                // The selection is cleared before any option runs; the chosen songs arrive through
                // the listener argument rather than from the adapter.
                adapter.clearSelection();
                ArrayList<Song> items = (ArrayList<Song>) object;
                IPlayerService iPlayerService;

                switch (resId) {
                    case R.id.option_add_to_queue:
                        iPlayerService = getPlayerService();
                        if (iPlayerService != null) {
                            try {
                                final ArrayList<com.velmerix.music.database.entity.Song> arrayListSongs = new ArrayList<>();
                                for (Song song : items) {
                                    final com.velmerix.music.database.entity.Song playerSong = new com.velmerix.music.database.entity.Song(
                                            song.getId(),
                                            song.getTitle(),
                                            song.getAlbumId(),
                                            song.getAlbum(),
                                            song.getArtist(),
                                            song.getId()
                                    );
                                    arrayListSongs.add(playerSong);
                                }
                                // Each selected song becomes an entity with its id as the last
                                // argument, and the list goes to appendSongs.
                                iPlayerService.appendSongs(arrayListSongs);
                                Toast.makeText(AlbumActivity.this, R.string.song_added_to_queue, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.option_play_next:
                        iPlayerService = getPlayerService();
                        if (iPlayerService == null) break;
                        try {
                            final ArrayList<com.velmerix.music.database.entity.Song> arrayListSongs = new ArrayList<>();
                            for (Song song : items) {
                                final com.velmerix.music.database.entity.Song playerSong = new com.velmerix.music.database.entity.Song(
                                        song.getId(),
                                        song.getTitle(),
                                        song.getAlbumId(),
                                        song.getAlbum(),
                                        song.getArtist(),
                                        song.getId()
                                );
                                arrayListSongs.add(playerSong);
                            }
                            // Same conversion as above, with the list given to
                            // insertSongsAfterCurrent.
                            iPlayerService.insertSongsAfterCurrent(arrayListSongs);
                        } catch (Exception e) {

                        }
                        break;
                    case R.id.option_add_to_playlist:
                        showAddItemsToPlaylist(1, items, accentColor);
                        break;
                    case R.id.option_delete:
                        // Cleared for the same reason as the single-song delete: the reload that
                        // follows runs at once.
                        needsRefresh = false;

                        DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();

                        Bundle args = new Bundle();

                        args.putBoolean("glass_enabled", isGlassTheme());
                        if (isGlassTheme()) {
                            args.putInt("color", accentColor);
                        }

                        args.putInt("purpose", 1);
                        args.putParcelableArrayList("items", items);

                        deletePlaylistDialog.setArguments(args);
                        deletePlaylistDialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                }
            }
        });
        actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }
}
