/*
 * Base activity that keeps a connection to PlayerService, turns the player's broadcasts into hook
 * methods, and hosts an optional floating mini-player bar. On each start it checks the storage
 * permissions. Once they are granted it binds and starts the service and registers a receiver that
 * routes broadcast actions to the mostly empty on... hooks that subclasses override. A subclass
 * that wants the bar must call attachFloatingControls with a RelativeLayout root before it calls
 * updateFloatingControls, animateFloatingControls, resetFloatingControls or
 * updateFloatingControlsMargins, because those methods use the inflated views without checking for
 * null. The bar's margin and its hidden offset come from the navigation-bar inset, which is worked
 * out lazily from display metrics. A display listener clears that inset after a rotation so it is
 * worked out again. The dialog helpers build argument bundles whose colour, in the glass theme,
 * can come from the service's accent colour.
 */
package com.velmerix.music;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.velmerix.music.artwork.ArtResolver;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.Playlist;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.dialog.AddToPlaylistDialog;
import com.velmerix.music.dialog.PlaylistPickerDialog;
import com.velmerix.music.dialog.MetadataEditorDialogFragment;
import com.velmerix.music.service.PlayerService;
import com.velmerix.music.util.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity passes itself to bindService and unbindService, so the binder arrives in
 * onServiceConnected below.
 */
public abstract class GlassActivity extends ThemeActivity implements ServiceConnection {
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; it is null while
     * unbound, so every caller checks it first.
     */
    private IPlayerService playerService;
    private Handler mHandler;
    private View floatingControls;
    /**
     * Looked up in initFloatingControls; null until attachFloatingControls has run.
     */
    private ImageView floatingAlbumArt, floatingPlayButton, floatingNextButton;
    /**
     * Target of the current album-art load, kept so the next update can clear that request before
     * it starts a new one.
     */
    private Target<Drawable> floatingArtTarget;
    private TextView floatingSongTitle, floatingSongArtist;
    /**
     * Created in onCreate only when the theme is not glass; updateFloatingControls reads it under
     * the same condition.
     */
    private ColorPalette albumColors;

    /**
     * Heights and sizes are pixel dimensions read in onCreate. screenInset and navBarPosition are
     * filled by updateScreenInsets, with navBarPosition 0 for bottom, 1 for right and 2 for left.
     * lastRotation holds a Surface rotation constant.
     */
    private int floatingControlsHeight, floatingArtSize, floatingArtCornerRadius, currentAlbumArtIndex, screenInset, lastRotation, navBarPosition;
    private boolean permissionGranted = false;
    // Abstract class for all activities. This is used for common functionality such as the floating controls
    // and the player service connection

    //----- playlist fields -----
    private List<Playlist> playlists;
    /**
     * Built in onCreate from the application context and handed out through getDatabase.
     */
    private PlaylistRepository database;

    //----- field and functions for the floating controls -----
    private boolean floatingControlsVisible = true, glassEnabled = true, usesCompactLayout;

    /**
     * Supplies the fallback thumbnail when an album-art load fails.
     */
    private ArtResolver defaultArtProvider;

    /**
     * screenInsetsComputed false makes getScreenInset and getNavBarPosition recompute before
     * returning; the display listener resets it after a rotation.
     */
    private boolean isOreoOrLater = false, screenInsetsComputed = false;

    /**
     * Mutated, tinted copies that the play button swaps between as playback starts and pauses.
     */
    private Drawable playDrawable, pauseDrawable;

    public GlassActivity() {
    }


    /**
     * Called from attachFloatingControls right after inflation; the tint reads
     * getTextColorPrimary, which ThemeActivity.onCreate fills in.
     */
    private void initFloatingControls() {
        floatingAlbumArt = floatingControls.findViewById(R.id.floating_controls_album_art);
        floatingPlayButton = floatingControls.findViewById(R.id.floating_controls_play);
        floatingNextButton = floatingControls.findViewById(R.id.floating_controls_next);
        floatingSongTitle = floatingControls.findViewById(R.id.floating_controls_song_title);
        floatingSongArtist = floatingControls.findViewById(R.id.floating_controls_song_artist);

        // mutate gives this drawable its own state, so the colour filter does not reach other
        // users of the same resource.
        playDrawable = getDrawable(R.drawable.ic_play_arrow_24dp).mutate();
        playDrawable.setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        pauseDrawable = getDrawable(R.drawable.ic_pause_24dp).mutate();
        pauseDrawable.setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        floatingNextButton.getDrawable().setColorFilter(getTextColorPrimary(), PorterDuff.Mode.SRC_ATOP);

        floatingPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while unbound, and failures of the remote call are swallowed.
                if (playerService != null) {
                    try {
                        playerService.togglePlayback(true);
                    } catch (Exception e) {

                    }
                }
            }
        });

        floatingNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    try {
                        playerService.playNext();
                    } catch (Exception e) {

                    }
                }
            }
        });

        // The outline reads floatingArtCornerRadius each time it is computed, so the art is
        // clipped to a rounded rectangle of that radius at whatever size it has.
        floatingAlbumArt.setClipToOutline(true);
        floatingAlbumArt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        floatingArtCornerRadius);
            }
        });
    }

    //----- functions for connecting to the player service -----

    private void startPlayerService() {
        // BIND_AUTO_CREATE creates the service for the binding, and startService also makes it a
        // started service, so it does not depend on this binding alone.
        Intent intent = new Intent(this, PlayerService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    /**
     * Shares the selected song to other applications with an intent.
     *
     * @param filePath the media store id of the song.
     */
    public void shareSong(String filePath) {
        // The string must be a numeric MediaStore id; anything else makes parseLong throw
        // NumberFormatException.
        long songId = Long.parseLong(filePath);
        Uri uri = ContentUris
                .withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("audio/*");
        // Lets the app chosen in the chooser read the content URI without its own storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share this song"));
    }

    /**
     * Passes -1 as the sort mode; it is only written into the bundle when purpose is 2.
     */
    public void showAddToPlaylist(int purpose, Parcelable item, int color) {
        showAddToPlaylistWithSort(purpose, item, color, -1);
    }

    /**
     * A colour of -1 means use the service's accent colour. If the service is unbound or the call
     * fails, the bundle gets no "color" key, and outside the glass theme no colour is passed at
     * all. The dialog is kept in currentDialog so that onPause can dismiss it.
     */
    public void showAddToPlaylistWithSort(int purpose, Parcelable item, int color, int albumSongsSortMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (color == -1) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        bundle.putInt("color", playerService.getAccentColor());
                    } catch (Exception e) {
                        // service may be dead
                    }
                }
            } else {
                bundle.putInt("color", color);
            }
        }
        bundle.putInt("purpose", purpose);
        bundle.putParcelable("item", item);
        if (purpose == 2) {
            bundle.putInt("album_songs_sort_mode", albumSongsSortMode);
        }
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        currentDialog = dialog;
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "add_to_playlist");
    }

    /**
     * Same bundle rules as showAddToPlaylistWithSort, but the items go in as a list under "items"
     * and no sort mode is added.
     */
    public void showAddItemsToPlaylist(int purpose, ArrayList<? extends Parcelable> items, int color) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (color == -1) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        bundle.putInt("color", playerService.getAccentColor());
                    } catch (Exception e) {
                        // service may be dead
                    }
                }
            } else {
                bundle.putInt("color", color);
            }
        }
        bundle.putInt("purpose", purpose);
        bundle.putParcelableArrayList("items", items);
        PlaylistPickerDialog dialog = new PlaylistPickerDialog();
        currentDialog = dialog;
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "add_to_playlist");
    }

    /**
     * Removes one song from the queue with the flag false; it does nothing while unbound.
     */
    public void removeQueueEntry(final Song song) {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                playerService.removeSong(song, false);
            } catch (Exception e) {
                // service may be dead
            }
        }
    }

    /**
     * Fading in starts from alpha 0, moved down by 30% of the bar height, and eases back to place
     * in 200 ms. With a height of 168 px, 168 * 0.3 = 50.4, which intValue cuts to 50. Fading out
     * takes 100 ms and then parks the bar fully off screen.
     */
    public void animateFloatingControls(boolean in) {
        ViewPropertyAnimator animator;
        Animator.AnimatorListener listener = null;
        if (in) {
            floatingControls.setAlpha(0);
            floatingControls.setTranslationY(Double.valueOf(
                    floatingControlsHeight * 0.3).intValue());
            animator = floatingControls.animate()
                    .alpha(1)
                    .translationY(0)
                    .setDuration(200);
        } else {
            animator = floatingControls.animate()
                    .alpha(0)
                    .setDuration(100);
            // The listener is only attached when fading out. In the fade-in case setListener(null)
            // replaces it on the view's shared animator, so a leftover fade-out listener cannot
            // push the bar away after it has faded in.
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Runs on end only, not on cancel, so an interrupted fade-out leaves the
                    // translation unchanged; the offset matches the hidden position set in
                    // attachFloatingControls.
                    floatingControls.setTranslationY(
                            floatingControlsHeight + getScreenInset());
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        animator.setListener(listener)
                .start();
    }

    /**
     * Builds the same bundle as showAddToPlaylistWithSort but opens AddToPlaylistDialog under the
     * tag "new_playlist".
     */
    public void showNewPlaylistDialog(int purpose, Parcelable item, int color, int albumSongsSortMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (color == -1) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        bundle.putInt("color", playerService.getAccentColor());
                    } catch (Exception e) {

                    }
                }
            } else {
                bundle.putInt("color", color);
            }
        }
        bundle.putInt("purpose", purpose);
        bundle.putParcelable("item", item);
        if (purpose == 2) {
            bundle.putInt("album_songs_sort_mode", albumSongsSortMode);
        }
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        currentDialog = dialog;
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "new_playlist");
    }

    /**
     * List variant of showNewPlaylistDialog; the items go under "items" and no sort mode is added.
     */
    public void showNewPlaylistForItems(int purpose, ArrayList<? extends Parcelable> items, int color) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (color == -1) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        bundle.putInt("color", playerService.getAccentColor());
                    } catch (Exception e) {

                    }
                }
            } else {
                bundle.putInt("color", color);
            }
        }
        bundle.putInt("purpose", purpose);
        bundle.putParcelableArrayList("items", items);
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        currentDialog = dialog;
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "new_playlist");
    }

    /**
     * No purpose key is written here; the song goes under "item" and the colour follows the same
     * glass-theme rule as the playlist dialogs.
     */
    public void showEditMetadataDialog(Parcelable song, int color) {
        MetadataEditorDialogFragment dialog = new MetadataEditorDialogFragment();
        currentDialog = dialog;
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", song);
        bundle.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            if (color == -1) {
                IPlayerService playerService = getPlayerService();
                if (playerService != null) {
                    try {
                        bundle.putInt("color", playerService.getAccentColor());
                    } catch (Exception e) {

                    }
                }
            } else {
                bundle.putInt("color", color);
            }
        }
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "edit_metadata");
    }

    /**
     * Requires attachFloatingControls to have run first. Both ids must parse as numbers or a
     * NumberFormatException escapes.
     */
    public void updateFloatingControls(Song song) {
        floatingSongTitle.setText(song.getTitle());
        floatingSongArtist.setText(song.getArtist());
        Uri albumArtUri = ContentUris.withAppendedId(ALBUM_ART_URI,
                Long.parseLong(song.getAlbumId()));
        // The art index comes from the characters of the song id after its first ten; for example,
        // a song id whose characters after the tenth are "3" gives index 3. An id of ten
        // characters or fewer throws.
        currentAlbumArtIndex = Integer.valueOf(song.getSongId().substring(10));

        if (!glassEnabled) {
            // Only non-glass themes get a palette colour behind the art at the same index the
            // fallback thumbnail uses.
            floatingAlbumArt.setBackgroundColor(albumColors.colorAt(currentAlbumArtIndex));
        }

        // Clearing the previous target first stops an earlier, slower load from later replacing
        // this song's art.
        Glide.with(this).clear(floatingArtTarget);
        // A hand-written Target rather than an ImageView target, so getSize can report a fixed
        // square of floatingArtSize and Glide never waits for the view to be measured.
        floatingArtTarget = Glide.with(this).load(albumArtUri)
                .into(new Target<Drawable>() {
                    @Override
                    public void onLoadStarted(Drawable drawable) {

                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {

                    }

                    @Override
                    public void onLoadFailed(Drawable drawable) {
                        // On failure the bar shows the default small thumbnail picked by
                        // currentAlbumArtIndex.
                        floatingAlbumArt.setImageResource(
                                defaultArtProvider.smallThumbAt(currentAlbumArtIndex));
                    }

                    // Stored so that getRequest can return it; Glide reads it back through
                    // getRequest, for example when clear is called on this target.
                    private Request request;

                    @Override
                    public void setRequest(Request request) {
                        this.request = request;
                    }

                    @Override
                    public void getSize(SizeReadyCallback cb) {
                        cb.onSizeReady(floatingArtSize, floatingArtSize);
                    }

                    @Override
                    public void removeCallback(SizeReadyCallback cb) {

                    }

                    @Override
                    public Request getRequest() {
                        return request;
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }

                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> b) {
                        floatingAlbumArt.setImageDrawable(drawable);
                    }
                });
    }

    /**
     * Inflates with a null parent, so the layout params are built here. They are RelativeLayout
     * params, which updateFloatingControlsMargins later casts back to.
     */
    public void attachFloatingControls(ViewGroup root, boolean sticky) {
        floatingControls = getLayoutInflater().inflate(R.layout.floating_player_controls, null);
        initFloatingControls();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a sticky bar moves off the navigation bar, on the side getNavBarPosition reports;
        // without sticky the inset only affects the hidden offset.
        if (sticky) {
            switch (getNavBarPosition()) {
                case 0:
                    layoutParams.bottomMargin = getScreenInset();
                    break;
                case 1:
                    layoutParams.rightMargin = getScreenInset();
                    break;
                case 2:
                    layoutParams.leftMargin = getScreenInset();
                    break;
            }
        }

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floatingControls.setLayoutParams(layoutParams);
        root.addView(floatingControls);
        // A large elevation from the onethousand_dp dimension draws the bar above its sibling
        // views.
        floatingControls.setElevation(
                getResources().getDimensionPixelSize(R.dimen.onethousand_dp));
        // The bar starts hidden below its place; with a height of 168 px and an inset of 126 px it
        // sits 294 px down until animateFloatingControls(true) or resetFloatingControls shows it.
        floatingControls.setTranslationY(floatingControlsHeight + getScreenInset());
        floatingControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFloatingControlsClicked();
            }
        });
    }

    /**
     * Hook for taps on the bar; the base version does nothing.
     */
    public void onFloatingControlsClicked() {

    }

    /**
     * Only the first element's type is checked before the list is cast to List<Song>. An empty
     * list does nothing, and unlike removeQueueEntry this passes the flag true.
     */
    public void removeQueueEntries(final ArrayList<? extends Object> songs) {
        if (!songs.isEmpty() && songs.get(0) instanceof Song) {
            IPlayerService playerService = getPlayerService();
            if (playerService != null) {
                try {
                    playerService.removeSongs((List<Song>) songs, true);
                } catch (Exception e) {
                    // service may be dead
                }
            }
        }
    }

    public void removeSongFromQueue(final com.velmerix.music.model.Song song) {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                // Copies the model song's fields into a database Song, with null as the last
                // argument, and removes it by media id.
                playerService.removeSongByMediaId(new Song(song.getId(), song.getTitle(), song.getAlbumId(),
                        song.getAlbum(), song.getArtist(), null), false);
            } catch (Exception e) {
                // service may be dead
            }
        }
    }

    /**
     * The hooks from here on are called by playerReceiver for the matching broadcast actions; the
     * base versions are empty except for the started and paused handlers.
     */
    public void onMusicLoaded() {

    }

    public void onMusicPrepared() {

    }

    /**
     * Playing shows the pause icon. The null check keeps activities without a bar working;
     * subclasses that override this must call super to keep the icon in sync.
     */
    public void onMusicStarted() {
        if (floatingControls != null) {
            floatingPlayButton.setImageDrawable(pauseDrawable);
        }
    }

    public void onMusicPaused() {
        if (floatingControls != null) {
            floatingPlayButton.setImageDrawable(playDrawable);
        }
    }

    public void onNowPlayingListChanged() {

    }

    public void onPlaylistsCleaned() {

    }

    public void onLastPlayedSongsChanged() {

    }

    public void onAudioSessionIdChanged() {

    }

    /**
     * Sets the margins of the floating controls according to the navigation bar position
     */
    public void updateFloatingControlsMargins() {
        // Needs the bar already attached to a RelativeLayout. Each case zeroes the other margins
        // because a rotation moves the inset from one side to another.
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) floatingControls.getLayoutParams();
        switch (getNavBarPosition()) {
            case 0:
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.bottomMargin = getScreenInset();
                break;
            case 1:
                // Right
                layoutParams.bottomMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = getScreenInset();
                break;
            case 2:
                // Left
                layoutParams.bottomMargin = 0;
                layoutParams.leftMargin = getScreenInset();
                layoutParams.rightMargin = 0;
                break;
        }
    }

    /**
     * Shows the bar at once, with no animation, at its laid-out position; the margins still apply.
     */
    public void resetFloatingControls() {
        floatingControls.setAlpha(1);
        floatingControls.setTranslationY(0);
    }

    /**
     * Called by the display listener after the insets have been cleared and, on API 26 and above
     * while started, after the bar margins have been updated.
     */
    public void onDisplayRotated() {

    }

    public int getFloatingControlsHeight() {
        return floatingControlsHeight;
    }

    public IPlayerService getPlayerService() {
        return playerService;
    }

    public PlaylistRepository getDatabase() {
        return database;
    }

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * The navigation-bar size is the difference between the real display size and the size usable
     * by the app. For example, a real height of 2340 and a usable height of 2214 give an inset of
     * 126 at position 0. If both dimensions differ, the width check runs second and wins. If
     * neither differs, both fields keep their earlier values, which are 0 at first.
     */
    public void updateScreenInsets() {
        DisplayMetrics appUsableSize = new DisplayMetrics();
        DisplayMetrics realScreenSize = new DisplayMetrics();
        int width, height;

        getWindowManager().getDefaultDisplay().getMetrics(appUsableSize);
        width = appUsableSize.widthPixels;
        height = appUsableSize.heightPixels;

        getWindowManager().getDefaultDisplay()
                .getRealMetrics(realScreenSize);

        int realWidth = realScreenSize.widthPixels;
        int realHeight = realScreenSize.heightPixels;

        if (realHeight > height) {
            // bottom nav bar
            screenInset = realHeight - height;
            navBarPosition = 0;
        }

        if (realWidth > width) {
            // Right or left nav bar
            screenInset = realWidth - width;
            // Only above API N is a rotation of 270 taken to mean a left-side bar; otherwise a
            // side bar is treated as right.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N &&
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                // navbar is on left
                navBarPosition = 2;
            } else {
                navBarPosition = 1;
            }

        }

        screenInsetsComputed = true;
    }

    /**
     * Computes lazily, so the first call in an activity, or the first after a rotation, reads the
     * display metrics.
     */
    public int getScreenInset() {
        if (!screenInsetsComputed) {
            updateScreenInsets();
        }
        return screenInset;
    }

    public int getNavBarPosition() {
        if (!screenInsetsComputed) {
            updateScreenInsets();
        }
        return navBarPosition;
    }

    /**
     * Asks the service to resend its metadata; failures and an unbound service are ignored.
     */
    public void refreshServiceState() {
        IPlayerService playerService = getPlayerService();
        if (playerService != null) {
            try {
                playerService.requestMetadataRefresh();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Refreshed in both onCreate and onStart, so it follows layout changes made while the activity
     * was stopped.
     */
    public boolean usesCompactLayout() {
        return usesCompactLayout;
    }

    /**
     * stopped starts true and is false only between onStart and onStop; the display listener uses
     * it to skip margin updates while the activity is not visible.
     */
    private boolean configurationChanging = false, stopped = true;

    /**
     * Every call sets configurationChanging as a side effect, so the next display change is
     * handled as a rotation even when it is not a 90/270 swap.
     */
    @Override
    public boolean isChangingConfigurations() {
        configurationChanging = true;
        return super.isChangingConfigurations();
    }

    private DisplayManager.DisplayListener displayListener;

    /**
     * Only the most recently shown dialog is tracked, and that is the only one onPause dismisses.
     */
    private androidx.fragment.app.DialogFragment currentDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so ThemeActivity has chosen the theme before isGlassTheme and
        // the colour getters are read.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            isOreoOrLater = true;

        glassEnabled = isGlassTheme();
        if (!glassEnabled) {
            albumColors = new ColorPalette();
        }

        floatingControlsHeight = getResources().getDimensionPixelSize(R.dimen.floating_player_controls_height);
        floatingArtSize = getResources().getDimensionPixelSize(R.dimen.floating_player_controls_art_size);
        database = new PlaylistRepository(getApplication());
        floatingArtCornerRadius = getResources().getDimensionPixelSize(R.dimen.four_dp);
        usesCompactLayout = LayoutUtils.usesCompactLayout(this);

        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                // A direct swap between 90 and 270 is caught by comparing with lastRotation; any
                // other change counts only when configurationChanging was set.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (configurationChanging ||
                        (lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270) ||
                        (lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90)) {
                    // configuration has changed
                    configurationChanging = false;
                    // Clears the cached inset so the next getScreenInset or getNavBarPosition call
                    // measures again for the new side.
                    screenInsetsComputed = false;
                    // Margins are moved only on API 26 and above, only while started, and only
                    // when a bar is attached.
                    if (isOreoOrLater && !stopped && floatingControls != null) {
                        updateFloatingControlsMargins();
                    }
                    onDisplayRotated();
                    // lastRotation is updated only inside this branch, so changes that are not
                    // handled do not move the baseline.
                    lastRotation = rotation;
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }
        };
        // Baseline for the first swap check in onDisplayChanged.
        lastRotation = getWindowManager().getDefaultDisplay().getRotation();
        mHandler = new Handler();
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, mHandler);
        defaultArtProvider = new ArtResolver();
    }

    @Override
    protected void onDestroy() {
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        super.onDestroy();
    }

    /**
     * Dismissing before super.onPause keeps a shown dialog from staying on screen once the
     * activity loses focus.
     */
    @Override
    protected void onPause() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Request code 1 is the one used in onStart; both the read and the write permission must be
     * granted to bind, otherwise a message is shown and the activity finishes when it is
     * dismissed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    startPlayerService();
                } else {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setMessage(R.string.storage_permission_required)
                            .setPositiveButton(R.string.okay, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
        }
    }

    private final int purposeNone = 1;

    /**
     * Wraps the binder in the AIDL proxy, then matches the play button to the current playback
     * state, since broadcasts sent before binding were not seen.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        playerService = IPlayerService.Stub.asInterface(service);
        if (floatingControls != null) {
            try {
                floatingPlayButton.setImageDrawable(
                        playerService.isPlaying() ? pauseDrawable : playDrawable);
            } catch (Exception e) {
                // service may be dead
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        playerService = null;
    }

    /**
     * Registered in onStart and unregistered in onStop. Actions in the filter without a case here,
     * such as SHUFFLED_NOW_PLAYING_INDICES_LOADED, reach this receiver but call no hook.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "NOW_PLAYING_LIST_CHANGED":
                    onNowPlayingListChanged();
                    break;
                case "MUSIC_LOADED":
                    onMusicLoaded();
                    break;
                case "MUSIC_PREPARED":
                    onMusicPrepared();
                    break;
                case "MUSIC_STARTED":
                    onMusicStarted();
                    break;
                case "MUSIC_PAUSED":
                    onMusicPaused();
                    break;
                case "PLAYLISTS_CLEANED":
                    onPlaylistsCleaned();
                    break;
                case "LAST_PLAYED_SONGS_CHANGED":
                    onLastPlayedSongsChanged();
                    break;
                case "AUDIO_SESSION_ID":
                    onAudioSessionIdChanged();
            }
        }
    };

    /**
     * The service is bound only once storage permission is known. When it is missing, binding
     * waits for onRequestPermissionsResult; otherwise it happens here on every start, paired with
     * the unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;

        // bind to the player service
        if (!permissionGranted) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else {
                permissionGranted = true;
                startPlayerService();
            }
        } else {
            startPlayerService();
        }

        // The filter and receiver are set up on every start because onStop unregisters them each
        // time.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction("NOW_PLAYING_LIST_CHANGED");
        intentFilter.addAction("SHUFFLED_NOW_PLAYING_INDICES_LOADED");
        intentFilter.addAction("MUSIC_LOADED");
        intentFilter.addAction("MUSIC_PREPARED");
        intentFilter.addAction("MUSIC_STARTED");
        intentFilter.addAction("MUSIC_PAUSED");
        intentFilter.addAction("PLAYLISTS_CLEANED");
        intentFilter.addAction("LAST_PLAYED_SONGS_CHANGED");
        intentFilter.addAction("AUDIO_SESSION_ID");
        // register the player service receiver
        registerReceiver(playerReceiver, intentFilter);

        usesCompactLayout = LayoutUtils.usesCompactLayout(this);
    }

    /**
     * stopped is set first so that display changes during teardown skip margin updates. The queue
     * is saved while the binding still exists, before unbindService.
     */
    @Override
    protected void onStop() {
        stopped = true;
        if (playerService != null) {
            try {
                playerService.saveQueueIfDirty();
            } catch (Exception e) {

            }
        }
        unregisterReceiver(playerReceiver);
        // Unbinding does not trigger onServiceDisconnected, so the field is cleared by hand on the
        // next line. Only bound once the storage permission was granted.
        if (permissionGranted)
            unbindService(this);
        playerService = null;
        super.onStop();
    }

    /**
     * The list is stored as given and returned by getPlaylists.
     */
    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }
}
