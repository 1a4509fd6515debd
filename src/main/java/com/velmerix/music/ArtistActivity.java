/*
 * Shows one artist's screen: a header, a grid of the artist's albums and a list of their songs,
 * all read from MediaStore for the artistId passed in the launching Intent. onCreate sets up the
 * window and the views, then scheduleLoads posts Runnables on mHandler that start SongsLoadTask
 * and AlbumsLoadTask. Their results reach ArtistAdapter on the main thread, and the header art
 * loads once both songs and albums are present. A ContentObserver on the songs cursor reschedules
 * both loads when the media store changes. Taps and option sheets turn the adapter's Song models
 * into database entity songs and pass them to the bound IPlayerService, while multi-select, search
 * and inset handling rearrange the toolbar area.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.ArtistAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.Song;
import com.velmerix.music.model.Track;
import com.velmerix.music.widget.SearchBar;
import com.velmerix.music.widget.TagSpacingItemDecoration;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Everything here runs on the main thread except the two AsyncTask background steps, so the fields
 * below are shared by UI callbacks, Handler runnables and task completion callbacks.
 */
public class ArtistActivity extends GlassActivity {

    /**
     * Filled by AlbumsLoadTask; its first entry supplies the album id used for the header art.
     */
    private ArrayList<Track> albums = new ArrayList<>();
    /**
     * The cursor behind the current song list stays open so SongsObserver can watch it. It is
     * closed on a media change, before each new songs query and in onDestroy.
     */
    private Cursor songCursor;
    /**
     * The last song list built from songCursor. Shuffle-all and the non-reload branch of playSong
     * read this list rather than the adapter's possibly filtered one.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private RecyclerView songsList;
    /**
     * Created on the main thread, so every Runnable posted here runs there; scheduleLoads and the
     * rejection retries post to it.
     */
    private Handler mHandler = new Handler();
    private LiveData<List<Playlist>> songsLiveData;
    private GridLayoutManager layoutManager;
    private SearchBar searchBar;
    private LinearLayout multiSelectBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private ImageView albumArt;
    private View contentWrapper;
    private ImageView blurredBackground;
    private ArtistAdapter songAdapter;
    private BackgroundLoader albumArtLoader;
    private BlurLoader blurHelper;
    private LinearLayout toolbarGradientOverlay;
    private OptionsBottomSheet songActionsSheet;
    /**
     * Cancelled in onDestroy when it is set.
     */
    private AsyncTask loadTask = null;
    /**
     * Starts true so that the first song tap builds the player queue, and SongsObserver sets it
     * again when the media changes.
     */
    private boolean reloadNeeded = true;
    /**
     * Ensures the header art is requested at most once, by whichever of the two loaders finishes
     * second.
     */
    private boolean albumArtShown = false;
    /**
     * Colour passed to sheets and dialogs in the glass theme. It is replaced by the palette's
     * dominant colour once header art loads, and this same value is the palette fallback.
     */
    private int accentColor = 0xFF222222;
    private boolean translucentStatusBar = false, appBarCollapsed = false;
    private String artistId;
    private PlaylistRepository musicDatabase;
    /**
     * -1 means the album sort preference has not been read yet; the first album option reads it
     * and caches it here.
     */
    private int sortMode = -1;
    /**
     * The last track the player reported. It is compared by song id so the floating controls are
     * refreshed only when the track changes.
     */
    private com.velmerix.music.database.entity.Song currentSong;
    /**
     * Once these are set, scheduleLoads delays the songs reload by a second instead of posting it
     * at once. Delete actions clear them so that the reload after a deletion runs immediately.
     */
    private boolean songsLoaded = false, albumsLoaded = false;
    /**
     * The top inset and the last insets that carried one are kept so onDisplayRotated can reapply
     * them.
     */
    private int statusBarHeight = 0;
    private WindowInsets lastWindowInsets = null;
    /**
     * True until onStart and again from onStop; onDisplayRotated does nothing while it is set.
     */
    private boolean paused = true;

    /**
     * Refreshes the playing highlight and the floating controls as soon as the player service is
     * bound.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        syncNowPlaying();
    }

    /**
     * Asks the player for its current track and marks it in the adapter. It returns silently when
     * no service is bound or nothing is playing, and any exception from the service is swallowed.
     */
    private void syncNowPlaying() {
        IPlayerService playerService = getPlayerService();
        if (playerService == null)
            return;

        try {
            com.velmerix.music.database.entity.Song nowPlaying = playerService.getCurrentTrack();
            if (nowPlaying == null)
                return;

            // The adapter gets the id with its first ten characters removed. A shorter id throws
            // StringIndexOutOfBoundsException, which the catch below absorbs, and the floating
            // controls are then left unchanged.
            songAdapter.setPlayingSongId(nowPlaying.getSongId().substring(10));

            // Comparing ids means a repeated report of the same track does not redraw the floating
            // controls.
            if (currentSong == null || !currentSong.getSongId().equals(nowPlaying.getSongId())) {
                currentSong = nowPlaying;

                updateFloatingControls(currentSong);
            }
        } catch(Exception ignored){}
    }

    /**
     * Starts a songs query on the shared thread pool. If the pool rejects it, the runnable reposts
     * itself one second later, so it keeps retrying until a task is accepted or its callbacks are
     * removed.
     */
    private Runnable songsLoadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new SongsLoadTask(ArtistActivity.this, artistId).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);

                // Set when the task is queued, not when its results arrive.
                songsLoaded = true;
            } catch (RejectedExecutionException e) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Works like the songs runnable, but a rejection reposts it at 1, 6, 11 and 16 seconds. The
     * removeCallbacks call first clears any attempts still pending, so a later rejection starts
     * the series over.
     */
    private Runnable albumsLoadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new AlbumsLoadTask(ArtistActivity.this,
                        artistId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                albumsLoaded = true;
            } catch (RejectedExecutionException e) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 1000);
                mHandler.postDelayed(this, 6000);
                mHandler.postDelayed(this, 11000);
                mHandler.postDelayed(this, 16000);
            }
        }
    };

    /**
     * A new instance is attached to each songs cursor in onSongsLoaded. Its Handler is mHandler,
     * so onChange runs on the main thread.
     */
    private class SongsObserver extends ContentObserver {
        SongsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The cursor's data is now stale, so it is closed at once and the reload replaces it.
            if (songCursor != null) {
                songCursor.close();
                songCursor = null;
            }

            // The next song tap then rebuilds the player queue from the reloaded list instead of
            // selecting within the old queue.
            reloadNeeded = true;

            // Because songsLoaded is normally true by now, the songs reload is posted one second
            // out. A burst of changes inside that second keeps pushing it back, since
            // scheduleLoads removes pending runnables before posting.
            scheduleLoads();
        }
    }

    /**
     * While reloadNeeded is true, a tap rebuilds the player's whole queue from the adapter's
     * current list, in adapter order, and starts at the tapped song. reloadNeeded is cleared only
     * if the tapped id was found in that list. Once it is false, a tap only looks the id up in
     * songs and passes it to selectSong. A song missing from songs does nothing.
     */
    private void playSong(Song song) {
        // Both branches fetch the service first and do nothing if it is not bound.
        if (reloadNeeded) {
            IPlayerService playerService = getPlayerService();
            if (playerService == null)
                return;

            try {
                ArrayList<com.velmerix.music.database.entity.Song> enqueuedSongs = new ArrayList<>();
                com.velmerix.music.database.entity.Song nowEnqueuedSong = null;

                // i counts every adapter entry, so startIndex is the tapped song's position in the
                // rebuilt queue. For adapter songs [a, b, c] and a tap on b, the queue is [a, b,
                // c] and startIndex is 1. If the id appears twice, the later position wins.
                int startIndex = 0, i = 0;
                for (Song songInPlaylist : songAdapter.getSongs()) {
                    // This local shadows the currentSong field, so the field is not changed here;
                    // the sixth constructor argument is null in this queue.
                    com.velmerix.music.database.entity.Song currentSong = new com.velmerix.music.database.entity.Song(
                            songInPlaylist.getId(), songInPlaylist.getTitle(), songInPlaylist.getAlbumId(),
                            songInPlaylist.getAlbum(), songInPlaylist.getArtist(), null
                    );

                    if (songInPlaylist.getId().equals(song.getId())) {
                        startIndex = i;
                        nowEnqueuedSong = currentSong;
                    }

                    enqueuedSongs.add(currentSong);
                    i++;
                }

                // An exception from the service is printed and reloadNeeded stays true, so the
                // next tap attempts the full rebuild again.
                if (nowEnqueuedSong != null) {
                    playerService.playListAt(enqueuedSongs, startIndex);
                    reloadNeeded = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            IPlayerService playerService = getPlayerService();
            if (playerService == null)
                return;

            try {
                String path = null;
                // Only the id is passed to selectSong as the path; the loop just confirms that the
                // song is still in songs.
                for (Song songInPlaylist : songs)
                    if (songInPlaylist.getId().equals(song.getId())) {
                        path = songInPlaylist.getId();
                        break;
                    }

                if (path == null)
                    return;

                playerService.selectSong(path);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The top inset becomes toolbar margins, while side and bottom insets become contentWrapper
     * padding chosen by getNavBarPosition. Position 2 always gets left padding; with
     * translucentStatusBar, position 1 gets right padding and position 0 gets extra bottom
     * padding. Example: position 0, translucent, inset 126 px and floating controls 200 px give a
     * bottom padding of 326.
     */
    private void applyTopInset(int topInset) {
        if (translucentStatusBar)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        int smallerSideInset = getScreenInset();
        int navbarPosition = getNavBarPosition();

        int leftPadding = navbarPosition == 2 ? smallerSideInset : 0;
        int rightPadding = translucentStatusBar && navbarPosition == 1 ?
                smallerSideInset : 0;
        int bottomPadding = getFloatingControlsHeight() +
                (translucentStatusBar && navbarPosition == 0 ? smallerSideInset : 0);

        // Top padding stays 0 because the top inset is applied as margins instead.
        contentWrapper.setPadding(leftPadding, 0, rightPadding, bottomPadding);
        setToolbarTopMargin(topInset);
    }

    /**
     * The casts require the toolbar's parent to be a FrameLayout and the parent of the search and
     * multi-select bars to be a CoordinatorLayout; a layout that moves them throws
     * ClassCastException here. searchBar and multiSelectBar must already be assigned when this
     * runs.
     */
    private void setToolbarTopMargin(int topMargin) {
        (((FrameLayout.LayoutParams)
                toolbar.getLayoutParams())).topMargin = topMargin;

        (((CoordinatorLayout.LayoutParams)
                searchBar.getLayoutParams())).topMargin = topMargin;

        (((CoordinatorLayout.LayoutParams)
                multiSelectBar.getLayoutParams())).topMargin = topMargin;
    }

    /**
     * Requires the toolbar and its up icon to be set up first, which onCreate does. The insets
     * listener registered here reaches searchBar and multiSelectBar, which are looked up further
     * down in this method.
     */
    private void initViews() {
        // The theme attribute supplies the tint for the up arrow, with black as the fallback when
        // the theme lacks it. The array is recycled right after it is read.
        TypedArray typedArray = obtainStyledAttributes(new int[] { R.attr.antiAppBackground });
        int appBgColor = typedArray.getColor(0, 0xFF000000);
        typedArray.recycle();

        // mutate() gives this toolbar its own copy of the drawable, so the tint does not spread to
        // other users of the same icon resource.
        toolbar.getNavigationIcon().mutate().setColorFilter(
                appBgColor, PorterDuff.Mode.SRC_ATOP);

        toolbarGradientOverlay = findViewById(R.id.toolbar_gradient_overlay);
        contentWrapper = findViewById(R.id.content_wrapper);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        appBar = findViewById(R.id.appbar);
        albumArt = findViewById(R.id.album_art);
        blurredBackground = findViewById(R.id.blurred_background);

        songsList = findViewById(R.id.songs_list);

        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // Insets without a top value pass through without touching the layout and are not
                // saved. Only insets that have a top value are kept for onDisplayRotated.
                statusBarHeight = windowInsets.getSystemWindowInsetTop();

                if (statusBarHeight == 0)
                    return windowInsets;

                lastWindowInsets = windowInsets;

                view.onApplyWindowInsets(windowInsets);
                applyTopInset(statusBarHeight);

                return windowInsets;
            }
        });

        // The compact layout uses four columns and the other layout two; the span lookup below
        // must use the same counts.
        layoutManager = new GridLayoutManager(this, usesCompactLayout() ? 4 : 2);
        songsList.setLayoutManager(layoutManager);

        final int padding = getResources().getDimensionPixelSize(R.dimen.thirtytwo_dp);
        songsList.addItemDecoration(new TagSpacingItemDecoration(usesCompactLayout(), padding));

        songAdapter = new ArtistAdapter(this, padding, !isGlassTheme(),
                getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());

        // Positions 0 and 1 take the full width, albums sit one per column from position 2 up to
        // albums.size() + 1, and every position after that is full width again. With three albums
        // in the two-column layout, positions 0 and 1 span 2, positions 2 to 4 span 1, and
        // position 5 onward spans 2. While filtering, every row is full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (usesCompactLayout()) {
                    if (songAdapter.isFiltering())
                        return 4;

                    return position <= 1 ? 4 :
                            position < songAdapter.getAlbums().size() + 2 ? 1 : 4;
                }

                if (songAdapter.isFiltering())
                    return 2;

                return position <= 1 ? 2 :
                        position < songAdapter.getAlbums().size() + 2 ? 1 : 2;
            }
        });

        songsList.setAdapter(songAdapter);

        // totalScrollRange is captured on the first callback and reused. The bar counts as
        // collapsed when the offset equals minus that range, for example offset -600 with a range
        // of 600. The art and gradient then fade out over 200 ms and fade back in on the next
        // offset, which is handled only while appBarCollapsed is set.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (totalScrollRange == -1)
                    totalScrollRange = appBarLayout.getTotalScrollRange();

                if (totalScrollRange + verticalOffset == 0) {
                    appBarCollapsed = true;

                    albumArt.animate()
                            .alpha(0.0f)
                            .setDuration(200)
                            .start();

                    toolbarGradientOverlay.animate()
                            .alpha(0.0f)
                            .setDuration(200)
                            .start();
                } else if (appBarCollapsed) {
                    appBarCollapsed = false;

                    albumArt.animate()
                            .alpha(1.0f)
                            .setDuration(200)
                            .start();

                    toolbarGradientOverlay.animate()
                            .alpha(1.0f)
                            .setDuration(200)
                            .start();
                }
            }
        });

        songAdapter.setAlbumListener(new ArtistAdapter.AlbumActionListener() {
            @Override
            public void onAlbumClick(Track album) {
                Intent intent = new Intent(ArtistActivity.this, AlbumActivity.class);

                // These three extras carry the tapped album to AlbumActivity.
                intent.putExtra("albumId", album.getId());
                intent.putExtra("albumTitle", album.getTitle());
                intent.putExtra("albumArtist", album.getArtist());

                ArtistActivity.this.startActivity(intent);
            }

            @Override
            public void onAlbumMoreClick(Track album) {
                // The sheet is kept in a field so that onStop can dismiss it.
                songActionsSheet = new OptionsBottomSheet();

                Bundle list = new Bundle();

                list.putBoolean("glass_enabled", isGlassTheme());

                if (isGlassTheme())
                    list.putInt("color", accentColor);

                list.putInt("purpose", 2); // Album...
                list.putParcelable("item", album);

                songActionsSheet.setArguments(list);

                songActionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int optionCode, Object item) {
                        // The sort mode is read from the shared preference on the first option,
                        // defaulting to 0, and later options reuse the cached value.
                        if (sortMode == -1)
                            sortMode = getSharedPreferences("settings_prefs",
                                    MODE_PRIVATE).getInt("album_songs_sort_mode", 0);

                        switch (optionCode) {
                            case R.id.option_add_to_queue:
                                PlaylistRepository.queueAlbum(ArtistActivity.this, ((Track) item).getId(), sortMode);
                                break;
                            case R.id.option_play:
                                PlaylistRepository.playAlbum(ArtistActivity.this, ((Track) item).getId(), sortMode);
                                break;
                            case R.id.option_play_next:
                                PlaylistRepository.playAlbumNext(ArtistActivity.this, ((Track) item).getId(), sortMode);
                                break;
                            case R.id.option_add_to_playlist:
                                showAddToPlaylistWithSort(2, (Track) item, accentColor, sortMode);
                                break;
                            case R.id.option_delete:
                                // Clearing albumsLoaded makes the next scheduleLoads start the
                                // album reload at once instead of one second later.
                                albumsLoaded = false;

                                DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();

                                Bundle args = new Bundle();

                                args.putBoolean("glass_enabled", isGlassTheme());

                                if (isGlassTheme())
                                    args.putInt("color", accentColor);

                                args.putInt("purpose", 2); // Album...
                                args.putParcelable("item", (Track) item);

                                deletePlaylistDialog.setArguments(args);
                                deletePlaylistDialog.show(getSupportFragmentManager(),
                                        "delete_dialog");
                                break;
                        }
                    }
                });

                songActionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        songAdapter.setSongListener(new ArtistAdapter.SongActionListener() {
            @Override
            public void onSongClick(final Song song) {
                // Follows the same path as the option sheet's play option.
                playSong(song);
            }

            @Override
            public void onSongMoreClick(final Song song) {
                songActionsSheet = new OptionsBottomSheet();

                Bundle list = new Bundle();

                list.putBoolean("glass_enabled", isGlassTheme());

                if (isGlassTheme())
                    list.putInt("color", accentColor);

                list.putInt("purpose", 0);
                list.putParcelable("item", song);

                songActionsSheet.setArguments(list);

                songActionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int optionCode, Object item) {
                        // Every case takes its song from item, the object the sheet hands back.
                        Song toOperateOn = (Song) item;

                        IPlayerService playerService;

                        switch (optionCode) {
                            case R.id.option_play:
                                playSong(toOperateOn);
                                break;
                            case R.id.option_play_next:
                                playerService = getPlayerService();
                                if (playerService == null)
                                    break;

                                try {
                                    // Unlike the queue rebuild in playSong, these entities pass
                                    // the song id as the sixth argument instead of null.
                                    playerService.enqueueNext(
                                            new com.velmerix.music.database.entity.Song(
                                                    toOperateOn.getId(), toOperateOn.getTitle(),
                                                    toOperateOn.getAlbumId(), toOperateOn.getAlbum(),
                                                    toOperateOn.getArtist(), toOperateOn.getId()));
                                } catch (Exception ignored) {}
                                break;
                            case R.id.option_add_to_queue:
                                playerService = getPlayerService();
                                if (playerService == null)
                                    break;

                                try {
                                    playerService.addSong(
                                            new com.velmerix.music.database.entity.Song(
                                                    toOperateOn.getId(), toOperateOn.getTitle(),
                                                    toOperateOn.getAlbumId(), toOperateOn.getAlbum(),
                                                    toOperateOn.getArtist(), toOperateOn.getId()));
                                } catch (Exception ignored) {}
                                break;
                            case R.id.option_add_to_playlist:
                                showAddToPlaylist(0, toOperateOn, accentColor);
                                break;
                            case R.id.option_share:
                                shareSong(toOperateOn.getId());
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(toOperateOn, accentColor);
                                break;
                            case R.id.option_delete:
                                // Clearing songsLoaded makes the next scheduleLoads post the songs
                                // reload immediately rather than after one second.
                                songsLoaded = false;

                                DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();

                                Bundle args = new Bundle();

                                args.putBoolean("glass_enabled", isGlassTheme());

                                if (isGlassTheme())
                                    args.putInt("color", accentColor);

                                args.putInt("purpose", 0); // Song...
                                args.putParcelable("item", toOperateOn);

                                deletePlaylistDialog.setArguments(args);
                                deletePlaylistDialog.show(getSupportFragmentManager(),
                                        "delete_dialog");
                                break;
                        }
                    }
                });

                songActionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }

            // Shuffles the full songs list and ignores any search filter in the adapter. It does
            // nothing when the service is not bound, and errors from the service are swallowed.
            @Override
            public void onShuffleAllClick() {
                IPlayerService playerService = getPlayerService();
                if (playerService == null)
                    return;

                // Clearing reloadNeeded first means later song taps go to selectSong instead of
                // replacing the queue built here.
                try {
                    reloadNeeded = false;

                    ArrayList<com.velmerix.music.database.entity.Song> shuffleSongs =
                            new ArrayList<>();

                    for (Song song : songs) {
                        shuffleSongs.add(new com.velmerix.music.database.entity.Song(
                                song.getId(), song.getTitle(), song.getAlbumId(),
                                song.getAlbum(), song.getArtist(), null));
                    }

                    playerService.shufflePlay(shuffleSongs);
                } catch (Exception e) {}
            }
        });

        // The start and end of a selection drive the circular reveal of the multi-select bar.
        songAdapter.setSelectionListener(new ArtistAdapter.SelectionListener() {
            @Override
            public void onSelectionStarted() {
                setMultiSelectVisible(true);
            }

            @Override
            public void onSelectionCleared() {
                setMultiSelectVisible(false);
            }
        });

        // When header art arrives, it is blurred into the background in the glass theme and a
        // palette is generated asynchronously. The palette's dominant colour becomes accentColor
        // and the header colour, with the field's default as the fallback.
        albumArtLoader = new BackgroundLoader();
        albumArtLoader.setListener(new BackgroundLoader.LoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (isGlassTheme())
                    blurHelper.load(ArtistActivity.this, bitmap, 200);

                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        accentColor = palette.getDominantColor(0xFF222222);

                        songAdapter.setHeaderColor(accentColor);
                    }
                });
            }
        });

        // blurHelper exists only in the glass theme, which matches the isGlassTheme check before
        // blurHelper.load above.
        if (isGlassTheme()) {
            blurHelper = new BlurLoader(this);
            blurHelper.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable drawable, int duration) {
                    // The TransitionDrawable crossfades to the new blurred image over the duration
                    // the loader reports.
                    blurredBackground.setImageDrawable(drawable);
                    drawable.startTransition(duration);
                }
            });
        }

        // The floating controls attach to the content wrapper's parent, and their height feeds the
        // bottom padding in applyTopInset.
        attachFloatingControls((ViewGroup) contentWrapper.getParent(), translucentStatusBar);
        resetFloatingControls();

        searchBar = findViewById(R.id.search_bar);
        // Opening the search hides the toolbar and the art. Closing fades the toolbar back in over
        // 100 ms and clears the filter, and it restores the art and gradient only outside the
        // compact layout.
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchOpening() {
                toolbar.setVisibility(View.INVISIBLE);
                albumArt.setVisibility(View.GONE);

                if (!usesCompactLayout())
                    toolbarGradientOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onSearchClosing() {}

            @Override
            public void onSearchClosed() {
                toolbar.setAlpha(0f);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().alpha(1f).setDuration(100).start();

                if (!usesCompactLayout()) {
                    albumArt.setVisibility(View.VISIBLE);
                    toolbarGradientOverlay.setVisibility(View.VISIBLE);
                }

                songAdapter.setFiltering(false, null);
            }

            @Override
            public void onSearchTermChanged(String term) {
                songAdapter.setFiltering(true, term);
            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);

        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songAdapter.clearSelection();
            }
        });

        findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMultiSelectMenu();
            }
        });

        // In the compact layout the art and gradient are hidden from the start, and the search
        // close handler never shows them again.
        if (usesCompactLayout()) {
            albumArt.setVisibility(View.GONE);
            toolbarGradientOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The bar grows from, or shrinks to, the middle of its right edge, with a radius that reaches
     * the far corner. For a 1080 by 112 bar the centre is (1080, 56) and the radius is about 1081.
     * Showing the bar hides the search bar if it is visible and the toolbar otherwise; hiding
     * waits for the 150 ms animation to end before restoring one of them.
     */
    public void setMultiSelectVisible(boolean show) {
        if (show)
            if (searchBar.isVisible())
                searchBar.setVisibility(View.INVISIBLE);
            else
                toolbar.setVisibility(View.INVISIBLE);

        Animator revealAnimator;

        if (show) {
            int x = multiSelectBar.getWidth();
            int y = multiSelectBar.getHeight() / 2;
            float finalRadius = (float) Math.hypot(x, y);

            revealAnimator = ViewAnimationUtils.createCircularReveal(
                    multiSelectBar, x, y, 0, finalRadius);

            // The bar is made visible right away so that the reveal can be seen as it starts.
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            int x = multiSelectBar.getWidth();
            int y = multiSelectBar.getHeight() / 2;
            float finalRadius = (float) Math.hypot(x, y);

            revealAnimator = ViewAnimationUtils.createCircularReveal(
                    multiSelectBar, x, y, finalRadius, 0);

            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    multiSelectBar.setVisibility(View.INVISIBLE);

                    if (searchBar.isVisible())
                        searchBar.setVisibility(View.VISIBLE);
                    else
                        toolbar.setVisibility(View.VISIBLE);
                }
            });

            revealAnimator.setDuration(150);
        }

        revealAnimator.start();
    }

    /**
     * Back first ends multi-select, then closes the search bar, and only after that leaves the
     * screen. Pending load runnables are removed before finishing so that no query starts for a
     * closing screen.
     */
    @Override
    public void onBackPressed() {
        if (songAdapter.isSelectionMode()) {
            songAdapter.clearSelection();

            return;
        }

        if (searchBar.isVisible())
            searchBar.hide();
        else {
            mHandler.removeCallbacks(songsLoadRunnable);
            mHandler.removeCallbacks(albumsLoadRunnable);

            finish();
        }
    }

    /**
     * Window flags are set before setContentView, and the toolbar and up button are set before
     * initViews, which tints the up icon. artistId must be read before scheduleLoads, because both
     * load tasks capture it when they are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // Only API 26 and up sets translucentStatusBar, which later enables the no-limits layout
        // and the side and bottom inset padding. API 23 to 25 get a transparent status bar without
        // it. API 21 and 22 use a fixed colour in the light theme, because the light status bar
        // flag used above needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            translucentStatusBar = true;
            window.getDecorView().setSystemUiVisibility(
                    isSimpleLightTheme() ?
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR :
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(
                    isSimpleLightTheme() ?
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE :
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (!isSimpleLightTheme())
                window.setStatusBarColor(Color.TRANSPARENT);
            else
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
        }

        setContentView(R.layout.activity_artist);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" ");

        // Used as the MediaStore artist id. AlbumsLoadTask parses it as a long, so it must be a
        // decimal number.
        artistId = getIntent().getStringExtra("artistId");

        musicDatabase = new PlaylistRepository(getApplication());

        initViews();
        scheduleLoads();
        observeSongs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.artist_activity_appbar_menu, menu);

        // Only the first menu item's icon is tinted with the primary text colour.
        menu.getItem(0).getIcon().setColorFilter(
                getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    /**
     * Removing every callback and message stops pending loads and rejection retries from starting
     * after destroy. The songs cursor is then closed and dropped.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null)
            loadTask.cancel(false);

        mHandler.removeCallbacksAndMessages(null);

        if (songCursor != null) {
            songCursor.close();
            songCursor = null;
        }

        super.onDestroy();
    }

    /**
     * Only the search action is handled here, and every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search)
            searchBar.show();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        paused = false;
    }

    /**
     * Any open option sheet is dismissed and dropped here.
     */
    @Override
    protected void onStop() {
        paused = true;

        if (songActionsSheet != null) {
            songActionsSheet.dismiss();
            songActionsSheet = null;
        }

        super.onStop();
    }

    /**
     * Called once the player's music is ready, so the highlight and floating controls can catch
     * up.
     */
    @Override
    public void onMusicLoaded() {
        syncNowPlaying();
    }

    /**
     * The player is started in a new, cleared task after this screen finishes. Pending loads are
     * removed first so that none start during the switch.
     */
    @Override
    public void onFloatingControlsClicked() {
        Intent intent = new Intent(ArtistActivity.this, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mHandler.removeCallbacks(songsLoadRunnable);
        mHandler.removeCallbacks(albumsLoadRunnable);

        finish();

        startActivity(intent);
    }

    /**
     * Reapplies the saved insets after a rotation, but only while the screen is started and after
     * a callback that carried a top inset.
     */
    @Override
    public void onDisplayRotated() {
        if (paused)
            return;

        if (lastWindowInsets == null)
            return;

        contentWrapper.onApplyWindowInsets(lastWindowInsets);
        applyTopInset(statusBarHeight);
    }

    /**
     * Runs the songs query off the main thread. onPreExecute and onSongsLoaded run on the main
     * thread, so they can safely touch songCursor and the adapter.
     */
    private class SongsLoadTask extends AsyncTask {
        private WeakReference<Context> contextRef;
        String artistId;

        SongsLoadTask(Context context, String artistId) {
            contextRef = new WeakReference<>(context);
            this.artistId = artistId;
        }

        /**
         * Closing the old cursor before the query starts means no stale cursor stays open while
         * the new one loads.
         */
        @Override
        protected void onPreExecute() {
            if (songCursor != null) {
                songCursor.close();
                songCursor = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return querySongs();
        }

        @Override
        protected void onPostExecute(Object result) {
            onSongsLoaded((Cursor) result);
        }

        /**
         * Selects every external audio row whose artist id equals artistId, with these five
         * columns, in the provider's default order. The query may return null, and onSongsLoaded
         * handles that case.
         */
        protected Cursor querySongs(Void... params) {
            String select = MediaStore.Audio.Media.ARTIST_ID + " = ?";

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] projection = {
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST
            };

            String[] selection = { artistId };

            return getContentResolver().query(uri, projection, select, selection, null);
        }

        /**
         * If the context reference has been cleared, this returns without touching any state.
         */
        protected void onSongsLoaded(Cursor cursor) {
            Context context;
            if ((context = contextRef.get()) == null)
                return;

            // A load that finishes after the screen is destroyed only closes its cursor.
            if (isDestroyed()) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            // A cursor that an overlapping load left here is closed before it is replaced.
            if (songCursor != null)
                songCursor.close();
            songCursor = cursor;

            if (songCursor == null)
                return;

            // Each new cursor gets its own observer, so a media change reschedules both loads.
            songCursor.registerContentObserver(new SongsObserver(mHandler));

            songs = AlbumArtLoader.getSongList(
                    songCursor, true,
                    context.getString(R.string.unknown_album),
                    context.getString(R.string.unknown_artist)
            );

            // An artist with no songs closes the screen, for example after the last song is
            // deleted. Pending loads are removed first.
            if (songs.isEmpty()) {
                mHandler.removeCallbacks(songsLoadRunnable);
                mHandler.removeCallbacks(albumsLoadRunnable);

                finish();

                return;
            }

            // The header text comes from the launching Intent's extras plus a plural count of the
            // loaded songs.
            songAdapter.setSongs(songs);
            songAdapter.setArtistDetails(getIntent().getStringExtra("artistTitle"),
                    getIntent().getStringExtra("songsCount"), getResources().getQuantityString(
                            R.plurals.num_songs, songs.size(), songs.size()));

            // Header art needs both the first song's id and the first album's id. It is requested
            // here only if the albums have already arrived; otherwise onAlbumsLoaded requests it.
            if (!albumArtShown && !albums.isEmpty()) {
                albumArtShown = true;

                albumArtLoader.load(ArtistActivity.this, albumArt,
                        songs.get(0).getId(), albums.get(0).getId());
            }
        }
    }

    /**
     * Loads the artist's albums off the main thread and passes them to the adapter. cancelled
     * records a cancellation seen in the background step, so that onAlbumsLoaded drops the result.
     */
    private class AlbumsLoadTask extends AsyncTask {
        private WeakReference<Context> contextRef;
        private boolean cancelled = false;
        private String artistId;

        private AlbumsLoadTask(Context context, String artistId) {
            contextRef = new WeakReference<>(context);
            this.artistId = artistId;
        }

        protected ArrayList<Track> loadAlbums(Void... voids) {
            if (isCancelled()) {
                cancelled = true;

                return null;
            }

            Context context;
            if ((context = contextRef.get()) == null)
                return null;

            // artistId must parse as a long; otherwise NumberFormatException is thrown in the
            // background step.
            Uri uri = MediaStore.Audio.Artists.Albums.getContentUri(
                    "external", Long.parseLong(artistId));

            String[] albumCursorColumns = {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            };

            Cursor albumCursor = getContentResolver().query(uri,
                    albumCursorColumns, null, null, null);

            if (albumCursor != null) {
                ArrayList<Track> albumList = AlbumArtLoader.getAlbums(
                        context, albumCursor,
                        context.getString(R.string.unknown_album),
                        context.getString(R.string.unknown_artist)
                );

                // The album cursor is closed as soon as the list is built, unlike the songs
                // cursor, which is kept for its observer.
                albumCursor.close();

                return albumList;
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbums();
        }

        @Override
        protected void onPostExecute(Object result) {
            onAlbumsLoaded((ArrayList<Track>) result);
        }

        /**
         * A cancelled load or a failed query leaves the previous albums and adapter state in
         * place.
         */
        protected void onAlbumsLoaded(ArrayList<Track> list) {
            if (cancelled || list == null)
                return;

            albums = list;

            songAdapter.setAlbums(list);

            if (!albumArtShown && !songs.isEmpty()) {
                albumArtShown = true;

                albumArtLoader.load(ArtistActivity.this, albumArt,
                        songs.get(0).getId(), albums.get(0).getId());
            }
        }
    }

    /**
     * Pending runnables are removed first, so repeated calls never stack. Songs load at once the
     * first time and one second later after that. Albums load at once only until the first task is
     * accepted, and every call also queues album loads at 1, 6, 11 and 16 seconds, so one call can
     * start up to five album queries.
     */
    public void scheduleLoads() {
        mHandler.removeCallbacks(songsLoadRunnable);
        mHandler.removeCallbacks(albumsLoadRunnable);

        if (!songsLoaded)
            mHandler.post(songsLoadRunnable);
        else
            mHandler.postDelayed(songsLoadRunnable, 1000);

        if (!albumsLoaded)
            mHandler.post(albumsLoadRunnable);

        mHandler.postDelayed(albumsLoadRunnable, 1000);
        mHandler.postDelayed(albumsLoadRunnable, 6000);
        mHandler.postDelayed(albumsLoadRunnable, 11000);
        mHandler.postDelayed(albumsLoadRunnable, 16000);
    }

    /**
     * Removes the observers of any earlier LiveData before subscribing, so calling this again does
     * not double the updates. The observer is tied to this activity's lifecycle.
     */
    public void observeSongs() {
        if (songsLiveData != null)
            songsLiveData.removeObservers(this);

        songsLiveData = getDatabase().getPlaylists();
        songsLiveData.observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(List<Playlist> playlists) {
                // Sorts the received list in place by title, ignoring case through toLowerCase in
                // the default locale, before it goes to setPlaylists.
                Collections.sort(playlists, new Comparator<Playlist>() {
                    public int comparePlaylists(Playlist a, Playlist b) {
                        return a.getTitle().toLowerCase().compareTo(b.getTitle().toLowerCase());
                    }

                    @Override
                    public int compare(Playlist o1, Playlist o2) {
                        return comparePlaylists(o1, o2);
                    }
                });

                setPlaylists(playlists);
            }
        });
    }

    /**
     * Needs at least one selected song; with none, it shows a toast and opens nothing.
     */
    public void showMultiSelectMenu() {
        final ArrayList<Song> selectedSongs = songAdapter.getSelectedSongs();
        if (selectedSongs.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs,
                    Toast.LENGTH_SHORT).show();

            return;
        }

        songActionsSheet = new OptionsBottomSheet();

        Bundle list = new Bundle();

        list.putBoolean("glass_enabled", isGlassTheme());

        if (isGlassTheme())
            list.putInt("color", accentColor);

        list.putInt("purpose", 1);
        list.putParcelableArrayList("items", selectedSongs);
        songActionsSheet.setArguments(list);

        songActionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int optionCode, Object groupAsObj) {
                // The selection is cleared before any action runs. The songs to act on come from
                // the object the sheet returns, not from the adapter.
                songAdapter.clearSelection();

                ArrayList<Song> selection = (ArrayList<Song>) groupAsObj;

                switch (optionCode) {
                    case R.id.option_add_to_queue:
                        try {
                            IPlayerService playerService = getPlayerService();
                            if (playerService != null) {
                                ArrayList<com.velmerix.music.database.entity.Song> enqueuedSongs =
                                        new ArrayList<>();

                                for (Song song : selection)
                                    enqueuedSongs.add(new com.velmerix.music.database.entity.Song(
                                            song.getId(), song.getTitle(), song.getAlbumId(),
                                            song.getAlbum(), song.getArtist(), song.getId()));

                                playerService.appendSongs(enqueuedSongs);

                                // The toast is shown only when a service was bound and appendSongs
                                // did not throw.
                                Toast.makeText(
                                        ArtistActivity.this, R.string.songs_added_to_queue,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        break;
                    case R.id.option_play_next:
                        try {
                            IPlayerService playerService = getPlayerService();
                            if (playerService == null)
                                break;

                            ArrayList<com.velmerix.music.database.entity.Song> enqueuedSongs =
                                    new ArrayList<>();

                            for (Song song : selection)
                                enqueuedSongs.add(new com.velmerix.music.database.entity.Song(
                                        song.getId(), song.getTitle(), song.getAlbumId(),
                                        song.getAlbum(), song.getArtist(), song.getId()));

                            playerService.insertSongsAfterCurrent(enqueuedSongs);
                        } catch (Exception ignored) {}

                        break;
                    case R.id.option_add_to_playlist:
                        showAddItemsToPlaylist(1, selection, accentColor);
                        break;
                    case R.id.option_delete:
                        // As with a single-song delete, the next scheduleLoads then reloads the
                        // songs at once.
                        songsLoaded = false;

                        DeletePlaylistDialog deletePlaylistDialog = new DeletePlaylistDialog();

                        Bundle args = new Bundle();

                        args.putBoolean("glass_enabled", isGlassTheme());

                        if (isGlassTheme())
                            args.putInt("color", accentColor);

                        args.putInt("purpose", 1);
                        args.putParcelableArrayList("items", selection);

                        deletePlaylistDialog.setArguments(args);
                        deletePlaylistDialog.show(getSupportFragmentManager(),
                                "delete_dialog");
                        break;
                }
            }
        });

        songActionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }
}
