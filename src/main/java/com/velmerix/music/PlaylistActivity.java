/*
 * Shows the songs of one playlist, picked by the "playlistId" intent extra, in a list that can be
 * reordered, filtered and multi-selected, and sends taps on songs to the player service. onCreate
 * sets the window chrome from the API level and theme, then setupViews wires the adapter, the drag
 * helper, the search bar and the selection bar, and only after that the LiveData observers start,
 * since they feed songAdapter. Rows flow from the database LiveData into PlaylistSongAdapter.
 * playSong either rebuilds the service queue from the adapter list or plays a single path,
 * depending on queueNeedsRefresh, which observer updates and reorders set. Reordered rows are
 * written back in onStop, and in glass mode the first song's artwork gives the blurred background
 * and the accent color passed to the option sheets.
 */
package com.velmerix.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmerix.music.adapter.PlaylistSongAdapter;
import com.velmerix.music.artwork.BackgroundLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.widget.SearchBar;
import com.velmerix.music.widget.touch.AdapterDragCallback;
import com.velmerix.music.widget.touch.DragStartListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistActivity extends GlassActivity implements DragStartListener {

    /*
     * The views of this activity and their helpers
     */
    private Toolbar toolbar;
    private ImageView blurredBackground;
    private RelativeLayout contentWrapper;
    private RecyclerView songsList;
    private RecyclerView.LayoutManager layoutManager;
    private PlaylistSongAdapter songAdapter;
    private ItemTouchHelper itemTouchHelper;
    private SearchBar searchBar;
    private LinearLayout multiSelectBar;

    /**
     * Kept so observeSongs can detach the old observer before it queries again.
     */
    private LiveData<List<PlaylistSong>> playlistSongs;
    /**
     * Kept for the same reason in observePlaylists, so repeated calls never stack observers on
     * this activity.
     */
    private LiveData<List<Playlist>> playlists2;

    private BlurLoader blurHelper;
    private BackgroundLoader paletteLoader;
    private OptionsBottomSheet optionsSheet;

    /**
     * Holds -1 when the intent carries no playlist ID, and observeSongs then loads nothing.
     */
    private int playlistId;

    /**
     * Last track fetched from the service. refreshCurrentSong compares its song ID with the new
     * one to skip redundant floating-control updates.
     */
    private Song currentSong;

    /*
     * Various flags
     */
    private boolean glassEnabled = true;
    private boolean lightStatusBar = false;
    /**
     * Starts true so the first tap always loads the whole list as the queue. It is set again on
     * every data change and reorder, and cleared after a successful playListAt.
     */
    private boolean queueNeedsRefresh = true;

    /**
     * Dark grey fallback, replaced by the palette color of the first song's artwork in glass mode.
     * Sheets and dialogs receive it only when glass is enabled.
     */
    private int accentColor = 0xFF222222;

    /**
     * Set only in the Android O and later branch of onCreate, and it gates every navigation bar
     * color change.
     */
    private boolean navBarColorSupported = false;

    //top padding for RL should be this if not 0 for whatever reason
    private int systemInsetTop = 0;
    /**
     * Last insets seen with a nonzero top. onDisplayRotated replays them.
     */
    private WindowInsets lastInsets = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both flags are read before the window setup and setContentView, because the bar colors,
        // the padding and the adapter's configuration depend on them.
        glassEnabled = isGlassTheme();
        lightStatusBar = isSimpleLightTheme();

        //draw application beyond status bar
        Window w = getWindow();

        // Below Lollipop the window is left as it is and content is not drawn behind the status
        // bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //do nothing
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Lollipop up to M: content is drawn behind the status bar, but no light status bar
            // flag is used here, so a light theme gets a solid status bar color instead of a
            // transparent one.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            if (!lightStatusBar) {
                w.setStatusBarColor(Color.TRANSPARENT);
            } else {
                w.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // M up to O adds the light status bar flag, so dark icons stay readable over a light
            // theme and the bar can stay transparent.
            if (lightStatusBar) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            w.setStatusBarColor(Color.TRANSPARENT);
        } else {

            // O and later can also tint the navigation bar, so the light navigation bar flag is
            // added with the light status bar flag.
            navBarColorSupported = true;
            if (lightStatusBar) {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            w.setStatusBarColor(Color.TRANSPARENT);
        }

        // A light theme gets a white navigation bar, and a dark theme without glass gets
        // getAppBackgroundColor(). A dark glass theme keeps the system default.
        if (navBarColorSupported) {
            //setting navbar color
            if (lightStatusBar) {
                w.setNavigationBarColor(Color.WHITE);
            } else if (!glassEnabled) {
                w.setNavigationBarColor(getAppBackgroundColor());
            }
        }

        setContentView(R.layout.activity_playlist);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the intent, so a missing extra gives a null title.
        getSupportActionBar().setTitle(getIntent().getStringExtra("playlistTitle"));

        setupViews();

        //start observing live stuff
        playlistId = getIntent().getIntExtra("playlistId", -1);
        // Runs after setupViews, because both observers push data into songAdapter and the palette
        // code uses blurHelper.
        observeSongs();
        observePlaylists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_activity_appbar_menu, menu);

        // Assumes the search action is the first item of the menu resource. Its icon is tinted to
        // match the theme's icon color.
        MenuItem search = menu.getItem(0);
        search.getIcon().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_search) {
            // The search bar opens and the toolbar hides through its listener. The item is still
            // passed on to the superclass.
            searchBar.show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {

        // Resolves the theme's antiAppBackground color, black if unset. The TypedArray must be
        // recycled once read.
        final TypedArray r = obtainStyledAttributes(new int[]{R.attr.antiAppBackground});
        int bkgCol = r.getColor(0, Color.BLACK);
        r.recycle();

        //set the proper color for the back button
        Drawable backBtn = toolbar.getNavigationIcon().mutate();
        // The icon was mutated above, so this tint does not spread to other users of the same
        // drawable.
        backBtn.setColorFilter(bkgCol, PorterDuff.Mode.SRC_ATOP);

        blurredBackground = findViewById(R.id.blurred_background);
        songsList = findViewById(R.id.songs_list);
        contentWrapper = findViewById(R.id.content_wrapper);

        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets with a zero top are ignored. The earlier padding and lastInsets stay in
                // place, so a zero reading never wipes a good layout.
                systemInsetTop = insets.getSystemWindowInsetTop();
                if (systemInsetTop == 0) return insets;

                lastInsets = insets;

                // The view's own inset handling still runs before the padding below replaces its
                // padding.
                v.onApplyWindowInsets(insets);

                // Glass mode also pads the side or bottom where the navigation bar sits (see
                // applyTopPadding). Otherwise only the top inset and the floating controls height
                // at the bottom are reserved.
                if (glassEnabled) {
                    applyTopPadding(systemInsetTop);
                } else {
                    contentWrapper.setPadding(0, systemInsetTop, 0, getFloatingControlsHeight());
                }

                return insets;
            }
        });

        layoutManager = new LinearLayoutManager(this);

        // Optimization
        songsList.setHasFixedSize(true);
        songsList.setLayoutManager(layoutManager);
        // The adapter gets the inverse of the glass flag plus the theme's text colors. It also
        // acts as the drag start listener through this activity.
        songAdapter = new PlaylistSongAdapter(this, this, !glassEnabled, getCurrentSongHighlightColor(), getMultiSelectedHighlightColor());
        // Stable IDs let the RecyclerView keep row identity across setSongs calls and drag moves.
        songAdapter.setHasStableIds(true);
        songsList.setAdapter(songAdapter);

        songAdapter.setSongListener(new PlaylistSongAdapter.SongListener() {

            @Override
            public void onSongClick(PlaylistSong song) {
                playSong(song);
            }

            @Override
            public void onMoreClick(final PlaylistSong song) {
                // A new sheet per tap, stored in optionsSheet so onStop can dismiss it.
                optionsSheet = new OptionsBottomSheet();
                Bundle args = new Bundle();
                args.putBoolean("glass_enabled", glassEnabled);
                if (glassEnabled) args.putInt("color", accentColor);
                args.putInt("purpose", 5);
                args.putParcelable("item", song);

                optionsSheet.setArguments(args);

                optionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int id, Object item) {

                        // The single-song sheet hands back the same PlaylistSong it was given as
                        // "item".
                        PlaylistSong playlistSong = (PlaylistSong) item;

                        switch (id) {
                            case R.id.option_add_to_queue:

                                IPlayerService service = getPlayerService();
                                // With no bound service the option does nothing, and service
                                // exceptions are swallowed.
                                if (service == null) break;

                                try {
                                    service.addSong(new Song(
                                            playlistSong.getSongId(),
                                            playlistSong.getTitle(),
                                            playlistSong.getAlbumId(),
                                            playlistSong.getAlbum(),
                                            playlistSong.getArtist(),
                                            playlistSong.getSongId()
                                    ));

                                } catch (Exception e) {
                                }
                                break;
                            case R.id.option_add_to_playlist:
                                com.velmerix.music.model.Song modelSong = new com.velmerix.music.model.Song(
                                        playlistSong.getSongId(),
                                        playlistSong.getTitle(),
                                        playlistSong.getAlbumId(),
                                        playlistSong.getAlbum(),
                                        playlistSong.getArtist()
                                );
                                // Converted to the model Song type that the add-to-playlist dialog
                                // takes.
                                showAddToPlaylist(0, modelSong, accentColor);
                                break;
                            case R.id.option_share:
                                shareSong(playlistSong.getSongId());
                                break;
                            case R.id.option_play_next:

                                IPlayerService service1 = getPlayerService();
                                if (service1 == null) break;

                                try {
                                    service1.enqueueNext(new Song(
                                            playlistSong.getSongId(),
                                            playlistSong.getTitle(),
                                            playlistSong.getAlbumId(),
                                            playlistSong.getAlbum(),
                                            playlistSong.getArtist(),
                                            playlistSong.getSongId()
                                    ));
                                } catch (Exception e) {
                                }
                                break;

                            case R.id.option_play:
                                // Goes through playSong, so it rebuilds the queue when the list
                                // has changed since the last play.
                                playSong(playlistSong);
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(playlistSong, accentColor);
                                break;
                            case R.id.option_delete:

                                // The confirmation dialog gets the same glass, color and purpose
                                // arguments as the sheet.
                                com.velmerix.music.dialog.DeletePlaylistDialog confirmDialog = new com.velmerix.music.dialog.DeletePlaylistDialog();
                                Bundle args2 = new Bundle();
                                args2.putBoolean("glass_enabled", glassEnabled);
                                if (glassEnabled) args2.putInt("color", accentColor);
                                args2.putInt("purpose", 5);
                                args2.putParcelable("item", playlistSong);

                                confirmDialog.setArguments(args2);

                                confirmDialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                            case R.id.option_remove_from_playlist:
                                // The database call takes a list, so the single song is wrapped in
                                // one.
                                List<PlaylistSong> itemList = new ArrayList<>();
                                itemList.add(playlistSong);
                                getDatabase().removePlaylistSongs(itemList);
                                break;

                        }
                    }
                });

                optionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });


        songAdapter.setSelectionListener(new PlaylistSongAdapter.SelectionListener() {
            @Override
            public void onSelectionStart() {
                // The selection bar is revealed when the adapter enters selection mode and hidden
                // when it leaves it.
                setMultiSelectVisible(true);
            }

            @Override
            public void onSelectionEnd() {
                setMultiSelectVisible(false);
            }
        });

        // The drag callback works directly on the adapter. startDrag below passes drag requests
        // from row handles to this helper.
        AdapterDragCallback callback = new AdapterDragCallback(songAdapter);
        // Attach a "helper" to the RecyclerView which will manage the ItemTouchHelper Callbacks
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(songsList);


        songAdapter.setDataChangeListener(new PlaylistSongAdapter.DataChangeListener() {
            @Override
            public void onSongRemoved(final PlaylistSong song) {
                List<PlaylistSong> s = new ArrayList<>();
                s.add(song);

                // A drag swaps the rows' ids, so a changed order is saved first, on the same
                // serial executor; then removing a row deletes that playlist entry right away.
                if (songAdapter.consumeOrderChanged()) {
                    getDatabase().updatePlaylistSongs(new ArrayList<>(songAdapter.getList()));
                }
                getDatabase().removePlaylistSongs(s);
            }

            @Override
            public void onOrderChanged() {
                // A reorder only marks the queue stale. The new order is saved later, before a
                // removal or in onStop, through consumeOrderChanged.
                queueNeedsRefresh = true;
            }
        });

        if (glassEnabled) {

            // The blur helper exists only in glass mode, and observeSongs uses it under the same
            // condition.
            blurHelper = new BlurLoader(this);

            blurHelper.setListener(new BlurLoader.BlurListener() {
                @Override
                public void onBlurred(TransitionDrawable target, int duration) {
                    // The drawable is set first so the transition runs from its first layer to the
                    // blurred image over the given duration.
                    blurredBackground.setImageDrawable(target);
                    target.startTransition(duration);
                }
            });

        }

        ViewParent contentWrapperRaw = contentWrapper.getParent();
        ViewGroup icParent = (ViewGroup) contentWrapperRaw;
        // The floating controls go into the content wrapper's parent, which must be a ViewGroup
        // for this cast.
        attachFloatingControls(icParent, glassEnabled);

        resetFloatingControls();

        searchBar = findViewById(R.id.search_bar);
        searchBar.setListener(new SearchBar.SearchBarListener() {
            @Override
            public void onSearchOpening() {
                // The toolbar is hidden while the search bar is open and faded back in over 100 ms
                // once it closes.
                toolbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSearchTermChanged(String newTerm) {
                // Each keystroke refilters the adapter. Closing the search passes false and null
                // to drop the filter.
                songAdapter.updateFilter(true, newTerm);
            }

            @Override
            public void onSearchClosing() {

            }

            @Override
            public void onSearchClosed() {
                toolbar.setAlpha(0.0f);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().alpha(1.0f).setDuration(100).start();

                songAdapter.updateFilter(false, null);
            }
        });

        multiSelectBar = findViewById(R.id.multi_select_bar);
        // The bar's back button only clears the selection. Hiding the bar is left to
        // onSelectionEnd.
        multiSelectBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songAdapter.clearSelection();
            }
        });
        findViewById(R.id.multi_select_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectionMenu();
            }
        });

    }

    /**
     * Pads the content so it clears the status bar, the floating controls and the navigation bar
     * wherever that bar sits.
     */
    private void applyTopPadding(int inset) {

        // No-limits layout lets the window draw under the navigation bar, so the padding below
        // must keep content clear of it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //keep the content clear of the screen inset on the side where the navigation bar is
        int screenInset = getScreenInset();
        int navBarPosition = getNavBarPosition();

        // Position 2 pads the left, 1 the right and 0 the bottom. For example, position 1 with
        // screenInset 48, inset 24 and controls 72 high gives padding (0, 24, 48, 72).
        int leftInset = navBarPosition == 2 ? screenInset : 0;
        int rightInset = navBarPosition == 1 ? screenInset : 0;
        int bottomInset = navBarPosition == 0 ? screenInset : 0;

        contentWrapper.setPadding(leftInset, inset, rightInset, getFloatingControlsHeight() + bottomInset);
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // Once the service is bound, the current track can be read for the floating controls and
        // the playing row.
        refreshCurrentSong();
    }

    /*
     * Request update for floating playback controls. If different from the last one fetched,
     * updates it.
     */
    private void refreshCurrentSong() {

        IPlayerService service = getPlayerService();

        // With no service there is nothing to show, and the previous currentSong is kept.
        if (service == null) return;

        Song newCurrent;

        try {
            newCurrent = service.getCurrentTrack();
            if (newCurrent == null) return;

            songAdapter.setPlayingSongKey(newCurrent.getSongId().substring(10));

            // If the song ID matches the last one fetched, the floating controls are not updated
            // again. The playing key above is still refreshed.
            if (currentSong != null && currentSong.getSongId().equals(newCurrent.getSongId()))
                return; //no need to update or reset

            currentSong = newCurrent;

            updateFloatingControls(currentSong);
        } catch (Exception e) {
        }
    }

    private void observeSongs() {

        // Without a valid playlist ID nothing is observed and the list stays empty.
        if (playlistId == -1) return;

        // Detaching first matters because onPlaylistsCleaned calls this again. Otherwise each call
        // would add another observer.
        if (playlistSongs != null) playlistSongs.removeObservers(this);

        playlistSongs = getDatabase().getPlaylistSongsLive(playlistId);

        playlistSongs.observe(this, new Observer<List<PlaylistSong>>() {
            @Override
            public void onChanged(@Nullable final List<PlaylistSong> playlistSongs) {
                // Any database change, including removals and edits, makes the service queue stale
                // for the next playSong.
                queueNeedsRefresh = true;
                songAdapter.setSongs(playlistSongs);

                if (playlistSongs.isEmpty()) {
                    findViewById(R.id.empty_state_message).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.empty_state_message).setVisibility(View.GONE);
                }

                // In glass mode the first song's artwork drives the background and the accent
                // color.
                if (glassEnabled && !playlistSongs.isEmpty()) {
                    //load up the background
                    paletteLoader = new BackgroundLoader();
                    paletteLoader.setListener(new BackgroundLoader.LoadListener() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            // The bitmap is blurred with a 200 duration for the background
                            // transition, and the palette is generated from the same bitmap.
                            blurHelper.load(PlaylistActivity.this, bitmap, 200);

                            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(@NonNull Palette palette) {

                                    // Used when the palette gives no suitable color, matching the
                                    // field's default.
                                    int defaultColor = 0xFF222222;
                                    int col = palette.getDominantColor(defaultColor);

                                    accentColor = col;
                                }
                            });
                        }
                    });

                    // The first song's ID and the playlist ID are passed as strings.
                    paletteLoader.load(PlaylistActivity.this, null, playlistSongs.get(0).getSongId(), String.valueOf(playlistId));
                }
            }
        });
    }

    /**
     * Plays a tapped song. If the list changed since the last play, the adapter's current list is
     * sent as a new queue starting at that song. Otherwise only the song's path is played in the
     * queue already loaded.
     */
    public void playSong(PlaylistSong clickedSong) {

        if (queueNeedsRefresh) {

            IPlayerService service = getPlayerService();
            if (service == null) return;

            try {
                ArrayList<Song> songs = new ArrayList<>();

                int startingPos = 0;

                int i = 0;
                // For list A, B, C with B tapped, startingPos ends as 1. If the same song ID is in
                // the list twice, the loop never breaks, so its last position wins.
                for (PlaylistSong item : songAdapter.getList()) {
                    Song s = new Song(item.getSongId(), item.getTitle(), item.getAlbumId(), item.getAlbum(), item.getArtist(), null);

                    if (item.getSongId().equals(clickedSong.getSongId()))
                        startingPos = i;

                    songs.add(s);
                    i++;
                }

                service.playListAt(songs, startingPos);
                // Cleared only after playListAt returns. A failed insert leaves the flag set, so
                // the next tap tries a full reload again.
                queueNeedsRefresh = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            IPlayerService service = getPlayerService();
            if (service == null) return;

            try {
                String path = null;
                // The first row with a matching song ID gives the path. A song no longer in the
                // list plays nothing.
                for (PlaylistSong item : songAdapter.getList()) {
                    if (item.getSongId().equals(clickedSong.getSongId())) {
                        path = item.getSongId();
                        break;
                    }
                }
                if (path == null) return;

                service.selectSong(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reveals or hides the multi-select bar with a circular clip that grows from, or shrinks to,
     * the middle of its right edge.
     */
    public void setMultiSelectVisible(boolean visible) {

        if (visible) {
            // When showing, whichever header is up, the search bar or the toolbar, is hidden so
            // the bar takes its place.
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

            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(cx, cy);

            anim = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, 0, finalRadius);
            multiSelectBar.setVisibility(View.VISIBLE);
        } else {
            int cx = multiSelectBar.getWidth();
            int cy = multiSelectBar.getHeight() / 2;

            float initialRadius = (float) Math.hypot(cx, cy);

            anim = ViewAnimationUtils.createCircularReveal(multiSelectBar, cx, cy, initialRadius, 0);

            // On hiding, the bar goes invisible only after the animation ends, and then the search
            // bar or the toolbar comes back.
            anim.addListener(new AnimatorListenerAdapter() {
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

            // Only the hide animation gets 150 ms. The reveal uses the default duration.
            anim.setDuration(150);
        }

        // start the animation
        anim.start();
    }

    @Override
    public void onBackPressed() {

        // Back first leaves selection mode, then closes the search, and only then finishes the
        // activity.
        if (songAdapter.isSelectionMode()) {
            songAdapter.clearSelection();
            return;
        }

        if (searchBar.isVisible()) {
            searchBar.hide();
            return;
        }

        finish();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a row's drag handle is touched.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * When playlists are cleaned in the database, the playlist songs are queried again from
     * scratch.
     */
    @Override
    public void onPlaylistsCleaned() {
        //refresh songs
        observeSongs();
    }

    public void observePlaylists() {
        if (playlists2 != null) playlists2.removeObservers(this);

        playlists2 = getDatabase().getPlaylists();

        playlists2.observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(@Nullable final List<Playlist> allPlaylists) {
                // Sorts the emitted list in place by title, ignoring case, before passing it to
                // setPlaylists.
                Collections.sort(allPlaylists, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist playlist, Playlist t1) {
                        return playlist.getTitle().toLowerCase().compareTo(t1.getTitle().toLowerCase());
                    }
                });

                setPlaylists(allPlaylists);

            }

        });
    }


    @Override
    public void onMusicLoaded() {
        // Called when the music library has loaded, so the current track can be shown.
        refreshCurrentSong();
    }

    @Override
    public void onFloatingControlsClicked() {
        finish();

        Intent i = new Intent(this, PlayerActivity.class);
        // The player opens in a new, cleared task, so pressing back from it does not return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        finish();
        startActivity(i);
    }


    @Override
    protected void onStop() {

        // consumeOrderChanged reports and resets the adapter's reorder flag, so the order is
        // written at most once per reorder session.
        if (songAdapter.consumeOrderChanged()) {
            getDatabase().updatePlaylistSongs(songAdapter.getList());
        }

        if (optionsSheet != null) {
            // The sheet is dismissed and dropped so it does not outlive the stopped activity.
            optionsSheet.dismiss();
            optionsSheet = null;
        }

        super.onStop();
    }

    /**
     * Opens the options sheet for the selected songs. Nothing opens if no song is selected.
     */
    public void showSelectionMenu() {
        final ArrayList<PlaylistSong> selectedSongs = songAdapter.getSelectedSongs();

        if (selectedSongs.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }

        optionsSheet = new OptionsBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean("glass_enabled", glassEnabled);
        if (glassEnabled) args.putInt("color", accentColor);
        // The selected songs go to the sheet as "items", and the listener receives them back as
        // its item.
        args.putInt("purpose", 6);
        args.putParcelableArrayList("items", selectedSongs);

        optionsSheet.setArguments(args);

        optionsSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            @Override
            public void onOptionSelected(int id, Object item) {

                // Every chosen option ends selection mode first, whatever it does next.
                songAdapter.clearSelection();

                ArrayList<PlaylistSong> playlistSongs = (ArrayList<PlaylistSong>) item;

                switch (id) {

                    case R.id.option_add_to_queue:

                        IPlayerService service = getPlayerService();
                        if (service != null) {

                            try {
                                ArrayList<Song> libSongs = new ArrayList<>();
                                for (PlaylistSong s : playlistSongs) {
                                    libSongs.add(new Song(
                                            s.getSongId(),
                                            s.getTitle(),
                                            s.getAlbumId(),
                                            s.getAlbum(),
                                            s.getArtist(),
                                            s.getSongId()
                                    ));
                                }

                                // All selected songs are sent to the service together through
                                // appendSongs.
                                service.appendSongs(libSongs);
                                Toast.makeText(PlaylistActivity.this, R.string.songs_added_to_queue, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    case R.id.option_play_next:

                        IPlayerService service1 = getPlayerService();
                        // Like the queue option above, this one shows no toast when no service is
                        // bound.
                        if (service1 == null) return;

                        try {
                            ArrayList<Song> libSongs = new ArrayList<>();

                            for (PlaylistSong s : playlistSongs) {
                                libSongs.add(new Song(
                                        s.getSongId(),
                                        s.getTitle(),
                                        s.getAlbumId(),
                                        s.getAlbum(),
                                        s.getArtist(),
                                        s.getSongId()
                                ));
                            }

                            // The selected songs are sent together through insertSongsAfterCurrent.
                            service1.insertSongsAfterCurrent(libSongs);

                        } catch (Exception e) {
                        }

                        break;

                    case R.id.option_add_to_playlist:

                        //unwrap
                        ArrayList<com.velmerix.music.model.Song> modelSongs = new ArrayList<>();

                        for (PlaylistSong s : playlistSongs) {
                            modelSongs.add(new com.velmerix.music.model.Song(
                                    s.getSongId(),
                                    s.getTitle(),
                                    s.getAlbumId(),
                                    s.getAlbum(),
                                    s.getArtist()
                            ));
                        }

                        // The selection is converted to model Songs for the add-to-playlist
                        // dialog.
                        showAddItemsToPlaylist(1, modelSongs, accentColor);

                        break;

                    case R.id.option_remove_from_playlist:

                        // Deletes exactly the selected playlist entries, so duplicates of a song
                        // elsewhere in the playlist stay.
                        getDatabase().removePlaylistSongs(playlistSongs);
                        break;

                    case R.id.option_delete:

                        //get all the unique IDs, for not showing the duplicates
                        ArrayList<com.velmerix.music.model.Song> allUnique = new ArrayList<>();
                        // Used as a set of song IDs. For a selection A, B, A, the dialog receives
                        // A and B once each.
                        Map<String, String> allIds = new HashMap<>();

                        for (PlaylistSong song : playlistSongs) {

                            //we want all unique IDs, as they can happen to be in the playlist multiple times
                            if (allIds.containsKey(song.getSongId())) continue;
                            allIds.put(song.getSongId(), "");
                            allUnique.add(new com.velmerix.music.model.Song(
                                    song.getSongId(),
                                    song.getTitle(),
                                    song.getAlbumId(),
                                    song.getAlbum(),
                                    song.getArtist()
                            ));
                        }

                        //noinspection UnnecessaryLocalVariable
                        ArrayList<com.velmerix.music.model.Song> itemsToBeDeleted = allUnique;
                        com.velmerix.music.dialog.DeletePlaylistDialog confirmDialog = new com.velmerix.music.dialog.DeletePlaylistDialog();
                        Bundle args1 = new Bundle();
                        args1.putBoolean("glass_enabled", glassEnabled);
                        if (glassEnabled) args1.putInt("color", accentColor);
                        args1.putInt("purpose", 1);
                        args1.putParcelableArrayList("items", itemsToBeDeleted);

                        confirmDialog.setArguments(args1);

                        confirmDialog.show(getSupportFragmentManager(), "delete_dialog");

                        break;
                }
            }
        });

        optionsSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }

    @Override
    public void onDisplayRotated() {

        // After rotation the navigation bar may sit on another side, so the stored insets and the
        // padding are applied again.
        if (lastInsets == null) return;
        contentWrapper.onApplyWindowInsets(lastInsets);
        int top = lastInsets.getSystemWindowInsetTop();
        if (glassEnabled) {
            applyTopPadding(top);
        } else {
            contentWrapper.setPadding(0, top, 0, getFloatingControlsHeight());
        }

    }
}
