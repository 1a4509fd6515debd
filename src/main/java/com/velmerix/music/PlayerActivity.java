/*
 * Drives the main player screen. It copies the bound playback service's current track, queue,
 * progress and modes into views, and turns touches into now-playing drags, library drags,
 * album-art swipes and heart taps. Service reads run on a background HandlerThread through the
 * fetch runnables. These store their results in volatile fields and post matching apply runnables
 * to the main-thread handler, which update the views. Album art uses three view sets (centre, left
 * and right) whose songs, bitmaps and colors are swapped together when a swipe finishes; only then
 * is the service told to skip. Saved preferences fill the screen before the service connects, and
 * service callbacks such as onServiceConnected, onMusicLoaded and onMusicStarted refresh it
 * afterwards.
 */
package com.velmerix.music;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velmerix.music.adapter.NowPlayingAdapter;
import com.velmerix.music.artwork.AnimatedCircleDrawable;
import com.velmerix.music.artwork.ArtworkDecoder;
import com.velmerix.music.artwork.ArtworkLoader;
import com.velmerix.music.artwork.BlurLoader;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.database.entity.SongRef;
import com.velmerix.music.dialog.DeletePlaylistDialog;
import com.velmerix.music.dialog.HappinessDialogFragment;
import com.velmerix.music.dialog.MusicLibrarySwipeDialogFragment;
import com.velmerix.music.dialog.OptionsBottomSheet;
import com.velmerix.music.dialog.SleepTimerDialog;
import com.velmerix.music.dialog.SwipeHintDialog;
import com.velmerix.music.model.DateTime;
import com.velmerix.music.model.FileItem;
import com.velmerix.music.service.PlayerService;
import com.velmerix.music.widget.ColorAnimatableSeekBar;
import com.velmerix.music.widget.MusicLibraryView;
import com.velmerix.music.widget.NowPlayingView;
import com.velmerix.music.widget.ShadowView;
import com.velmerix.music.widget.VisualizerTextureView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends GlassActivity {
    /**
     * Local copy of the service's shuffle state. The shuffle button flips it, and it is
     * overwritten from the service whenever the queue is reloaded in onServiceConnected or
     * onNowPlayingListChanged.
     */
    private boolean shuffleEnabled = false;
    /**
     * Read from the intent extra "do_fast_album_art_load" and true by default. When true,
     * loadPreferences starts loading the last played cover straight away, before the service has
     * reported the current track.
     */
    private boolean fastAlbumArtLoad = true;

    /**
     * Stays false until the first onSongChanged call for a new song. That first call only sets it
     * and loads art when needed. Later calls may reuse an already loaded neighbour bitmap instead
     * of decoding the cover again. loadPreferences also sets it when there is no id to preload.
     */
    private boolean isAlbumArtPending = false;

    /**
     * Song id with its first ten characters dropped, restored from saved instance state in
     * onCreate or from player_prefs in loadPreferences. onSongChanged compares against it so that
     * a cover already being loaded at startup is not requested a second time.
     */
    private String lastSongId;

    private ImageView playButton;
    private ImageView prevButton;
    private ImageView nextButton;

    /**
     * One loader per view set. The centre loader drives colors and the blurred background. The
     * left and right loaders only fill the neighbour covers, and their callbacks drop results
     * whose path no longer matches the neighbour song.
     */
    private ArtworkLoader albumArtLoader;
    private ArtworkLoader leftAlbumArtLoader;
    private ArtworkLoader rightAlbumArtLoader;
    private BlurLoader backgroundBlurLoader;

    /**
     * Songs shown in the three view sets. loadNextSongCover fills leftSong from upcomingSong, and
     * loadPreviousSongCover fills rightSong from previousSong. A completed swipe rotates all
     * three.
     */
    private Song currentSong;
    private Song leftSong;
    private Song rightSong;

    /**
     * Decoded covers that match the songs above. A null neighbour bitmap means that cover is still
     * loading, and dispatchTouchEvent refuses to start an album swipe until both neighbours are
     * non-null.
     */
    private Bitmap currentBitmap;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    /**
     * currentColor starts as black and is replaced in loadPreferences by the stored
     * "current_color". Each neighbour color travels with its bitmap and is swapped in at the same
     * time when a swipe or a song change reuses that bitmap.
     */
    private int currentColor = Color.BLACK;
    private int leftColor = 0;
    private int rightColor = 0;
    private int accentColor;
    private int blackColor;

    private VisualizerTextureView visualizerView;
    private boolean visualizerEnabled;

    private TextView elapsedTimeView;
    private TextView totalTimeView;

    private RelativeLayout rootView;

    private ViewGroup contentWrapper;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout drawerBackground;
    private Toolbar toolbar;

    private ImageView albumArt;
    private ImageView heartView;
    private RelativeLayout albumGroupContainer;
    private View albumArtContainer;
    private View leftSongView;
    private View rightSongView;
    private ImageView leftAlbumArt;
    private ImageView rightAlbumArt;
    private TextView leftSongTitle;
    private TextView rightSongTitle;
    private TextView leftSongArtist;
    private TextView rightSongArtist;
    private LinearLayout songTitleContainer;
    private TextView songTitle;
    private TextView songArtist;
    private TextView songTitleLand;
    private TextView songArtistLand;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageView blurredBackground;
    private ShadowView albumShadow;
    private NowPlayingView nowPlayingView;
    private MusicLibraryView musicLibraryView;
    private ColorAnimatableSeekBar progressBar;

    private Drawable playDrawable;
    private Drawable pauseDrawable;

    private Drawable repeatOnDrawable;
    private Drawable repeatOffDrawable;

    /**
     * Drawer navigation is deferred. Selecting an item only sets one of these flags plus a pending
     * target, and onDrawerClosed acts on it after the close animation. pendingDrawerPage 0 opens
     * now playing and 1 opens the library. pendingActivityTarget 0 to 3 select the equalizer,
     * settings, the feedback email and the about screen.
     */
    private boolean isNavToNowPlayingOrLibrary = false;
    private boolean isNavToDialogOrActivity = false;
    private boolean isNavSleepTimer = false;
    private boolean isNavShare = false;

    private int pendingDrawerPage = -1;
    private int pendingActivityTarget = -1;

    /**
     * Receives the queue passed to setQueue. setQueueListener replays the last stored queue, so a
     * listener registered late still gets the current list.
     */
    public static interface QueueListener {
        public void onQueueChanged(ArrayList<FileItem> selectedSongs);
    }

    /**
     * Told the current song's id, without its first ten characters, each time onSongChanged runs
     * for a non-null track.
     */
    public static interface SongIdListener {
        public void onSongIdSelected(String selectedSongId);
    }

    /**
     * Return codes of hitTestRegion. The value for a touch elsewhere in the album group is the
     * constant modeGroup, which equals 2, and dispatchTouchEvent tests against that same constant.
     */
    private final int regionEdge = 0;
    private final int regionAlbumArt = 1;

    /**
     * Album art shape codes read from the "album_art_shape" preference. The code only compares
     * against modeDefault: 0 gives an oval outline and a circular hit test, and any other value
     * gives a rounded rectangle with cornerRadius and a rectangular hit test.
     */
    private final int modeDefault = 0;
    private final int modeAlbum = 1;
    private final int modeGroup = 2;
    private final int modeRound = 3;

    private int albumArtShape = 0;
    private boolean immersiveMode = false;

    private AnimatedCircleDrawable playButtonDrawable;

    /**
     * Used as a set: song paths are the keys and every value is null. The library LiveData
     * observer rebuilds it completely on each emission, and toggleFavorite edits it between
     * emissions so the heart updates at once.
     */
    private Map<String, String> favoriteSongIds = new HashMap<String, String>();

    private boolean nowPlayingMessageShown = false;
    private boolean libraryMessageShown = false;

    /**
     * Latest cross-fades handed over by the loaders. The delayed runnables later replace each one
     * with its final layer, so the view no longer holds the two-layer drawable.
     */
    private TransitionDrawable blurTransition;
    private TransitionDrawable albumArtTransition;
    /**
     * Animator of the centre album container used by snap-back and both slides. Each end listener
     * clears its listener so the animator can be reused.
     */
    private ViewPropertyAnimator slideAnimator;

    private AlertDialog feedbackDialog = null;
    private boolean feedbackEligible = false;

    /**
     * Touch thresholds from ViewConfiguration. edgeTouchSize starts at 32 px and loadPreferences
     * replaces it with the edge_touch_size dimension.
     */
    private int mTouchSlop;
    private int minFlingVelocity;
    private int edgeTouchSize = 32;

    private int cornerRadius;

    private final int stateIdle = 0;
    private final int stateLoading = 1;
    private final int stateReady = 2;

    /**
     * True while the centre container is animating. ACTION_DOWN sets ignoreTouch when it is true,
     * so a new gesture cannot start in the middle of a slide.
     */
    private boolean isSlideInProgress = false;
    /**
     * Set on ACTION_DOWN over the album art and cleared by any MOVE, so only a tap without
     * movement reaches pulseHeartIcon.
     */
    private boolean isPressingAlbum = false;
    /**
     * True from the first tap that shows the heart until its fade ends or a MOVE hides it. A
     * second tap while it is true toggles the favourite instead of just showing the heart.
     */
    private boolean isHeartPulsing = false;

    /**
     * Ensures showColorRunnable is posted at most once in this activity's life, whichever loader
     * callback arrives first.
     */
    private boolean isShowColorScheduled = false;

    private int heartColor;
    private ViewPropertyAnimator heartAnimator;

    private final String lastPlayedSongIdKey = "last_played_song_id";

    /**
     * Per-gesture mode flags. At most one is set on a MOVE and it stays set until UP or CANCEL, so
     * later moves in the same gesture go straight to that mode.
     */
    private boolean isDraggingNowPlaying = false;
    private boolean isDraggingLibrary = false;
    private boolean isSwipingAlbum = false;
    private boolean isTouchSwipeCandidate = false;
    private boolean isSeeking = false;

    private boolean ignoreTouch = false;

    /**
     * downX and downY hold where the gesture began and decide direction and slop. lastX and lastY
     * hold the previous MOVE position and give the step deltas passed to dragBy and
     * translateSwipeViews.
     */
    private float downX = 0;
    private float lastX = 0;

    private float downY = 0;
    private float lastY = 0;

    private Handler mHandler;

    /**
     * Set by onStart and onStop. onDisplayRotated does nothing while it is true.
     */
    private boolean isStopped = true;

    private OptionsBottomSheet actionSheet = null;

    private Rect albumRect;
    private Rect groupRect;

    private GestureDetector gestureDetector;

    /**
     * Background looper for service calls. It is started in onCreate before the service can
     * connect, and quit in onDestroy.
     */
    private HandlerThread serviceThread;
    private Handler serviceHandler;

    /**
     * Written on the service thread by the fetch runnables and read on the main thread by the
     * apply runnables. volatile makes each write visible to the other thread.
     */
    private volatile int queueIndex = 0;
    private volatile Song playingSong;
    private volatile Song upcomingSong;
    private volatile Song previousSong;
    /**
     * Main-thread copy of the track length; -1 means unknown. progressTickRunnable drops its
     * estimate once the estimate passes this value.
     */
    private int durationMs = -1;
    private volatile int serviceDurationMs = -1;
    private volatile int servicePositionMs = -1;
    private volatile int audioSessionId = -1;
    /**
     * Anchor for interpolated progress: a service position and the uptime at which it was read. -1
     * means there is no anchor, so the next tick reads the position from the service again.
     */
    private int progressStart = -1;
    private long progressStartTime = -1;

    private Runnable fetchSongRunnable;
    private Runnable applySongRunnable;
    private Runnable progressTickRunnable;
    private Runnable leftAlbumArtRunnable;
    private Runnable rightBlurRunnable;
    private Runnable showColorRunnable;
    private Runnable fetchNextSongRunnable;
    private Runnable applyNextSongRunnable;
    private Runnable fetchPreviousSongRunnable;
    private Runnable applyPreviousSongRunnable;
    private Runnable hideHeartRunnable;
    private Runnable fetchProgressRunnable;
    private Runnable applyProgressRunnable;
    private Runnable fetchAudioSessionRunnable;
    private Runnable applyAudioSessionRunnable;
    private Runnable resetTitleSelectionRunnable;

    private SongIdListener songIdListener;

    private QueueListener queueListener;

    /**
     * Last queue given to setQueue, kept so setQueueListener can replay it.
     */
    private ArrayList<FileItem> queueItems;

    private LiveData<List<SongRef>> libraryLiveData;

    private List<SongRef> libraryRows;

    /**
     * Stores the listener and immediately hands it any queue already received, so calling this
     * before or after setQueue gives the same result.
     */
    public void setQueueListener(QueueListener listener) {
        queueListener = listener;
        if (queueItems != null) {
            queueListener.onQueueChanged(queueItems);
        }
    }

    public void setSongIdListener(SongIdListener listener) {
        songIdListener = listener;
    }

    @Override
    public void removeQueueEntry(Song song) {
        // The superclass removes the entry first, then the now-playing list drops the same song so
        // its rows match.
        super.removeQueueEntry(song);
        nowPlayingView.getAdapter().removeSong(song);
    }

	/**
	 * Builds every runnable up front. They refer to views and handlers that only exist after
	 * onCreate and loadPreferences, so none may run earlier. Each fetch runnable runs on
	 * serviceHandler, and each removeCallbacks before a post collapses repeated requests into one
	 * pending run.
	 */
	public PlayerActivity() {
        // Reads duration and position on the service thread, then hands over to the main thread.
        // Any exception is swallowed, and the volatile fields keep their previous values.
        fetchProgressRunnable = new Runnable() {
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    serviceDurationMs = service.getDuration();
                    servicePositionMs = service.getPosition();
                    mHandler.removeCallbacks(applyProgressRunnable);
                    mHandler.post(applyProgressRunnable);
                } catch (Exception ignored) {}
            }
        };
        applyProgressRunnable = new Runnable() {
            public void run() {
                syncPlaybackState();
            }
        };
        // Reads the audio session id off the main thread. Only onAudioSessionIdChanged posts it,
        // and only when the visualizer is enabled.
        fetchAudioSessionRunnable = new Runnable() {
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    audioSessionId = service.getAudioSessionId();
                    mHandler.removeCallbacks(applyAudioSessionRunnable);
                    mHandler.post(applyAudioSessionRunnable);
                } catch (Exception ignored) {}
            }
        };
        applyAudioSessionRunnable = new Runnable() {
            public void run() {
                visualizerView.setAudioSessionId(audioSessionId);
            }
        };
        // Runs 1.5 s after a song change. It restores the selected state on the centre title and
        // clears it on the neighbour titles. The null check covers any call before setupSwipeViews
        // has bound the neighbour views.
        resetTitleSelectionRunnable = new Runnable() {
            public void run() {
                songTitle.setSelected(true);
                if (leftSongTitle != null) {
                    leftSongTitle.setSelected(false);
                    rightSongTitle.setSelected(false);
                }
            }
        };
		// Reads the queue index and current track together, so onSongChanged sees a matching pair
		// when it scrolls the list and updates the views.
		fetchSongRunnable = new Runnable() {
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    queueIndex = service.getQueueIndex();
                    playingSong = service.getCurrentTrack();
                    mHandler.removeCallbacks(applySongRunnable);
                    mHandler.post(applySongRunnable);
                } catch (final Exception ignored) {}
            }
        };

        applySongRunnable = new Runnable() {
            @Override
            public void run() {
                // The service may return no track, so a null read leaves the screen unchanged.
                if (playingSong != null) {
                    onSongChanged();
                }
            }
        };

		// Self-reposting 100 ms ticker. It estimates the position from the anchor instead of
		// calling the service on every tick. Example: anchor 30000 ms taken at uptime 1000000; at
		// uptime 1002500 the estimate is 32500, shown as "0:32". While the user drags the seek bar
		// it skips updating but keeps ticking.
		progressTickRunnable = new Runnable() {
            public void run() {
                if (!isSeeking) {
                    if (progressStart >= 0) {
                        final int estimated = progressStart + Long.valueOf(SystemClock.uptimeMillis() - progressStartTime).intValue();
                        // Once the estimate passes durationMs, the anchor is cleared and the next
                        // tick reads the real position. While durationMs is still -1 every
                        // estimate is past it, so the ticks alternate between clearing the anchor
                        // and reading the service.
                        if (estimated <= durationMs) {
                            elapsedTimeView.setText(formatTime(estimated));
                            progressBar.setProgress(estimated);
                        } else {
                            progressStart = -1;
                            progressStartTime = -1;
                        }
                    } else {
                        final IPlayerService service = getPlayerService();
                        if (service != null) {
                            try {
                                progressStart = service.getPosition();
                                progressStartTime = SystemClock.uptimeMillis();
                                if (progressStart >= 0) {
                                    elapsedTimeView.setText(formatTime(progressStart));
                                    progressBar.setProgress(progressStart);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
                // Reposts itself whatever the branch. Only removeCallbacks in onMusicPaused,
                // onStop or a restart stops it.
                mHandler.postDelayed(this, 100);
            }
        };

        // Posted 200 ms after the cross-fade starts, matching its length. It swaps the finished
        // transition for its final layer.
        leftAlbumArtRunnable = new Runnable() {
            public void run() {
                albumArt.setImageDrawable(albumArtTransition.getDrawable(1));
            }
        };
        rightBlurRunnable = new Runnable() {
            public void run() {
                blurredBackground.setImageDrawable(blurTransition.getDrawable(1));
            }
        };
        // Builds the library pager once the colors are ready. With immersive layout the navigation
        // bar inset goes to the side it is on: position 0 bottom, 1 right, 2 left. Otherwise no
        // inset is passed.
        showColorRunnable = new Runnable() {
            public void run() {
                final int inset = getScreenInset();
                final int navBarPosition = getNavBarPosition();

                if (immersiveMode) {
                    final int insetLeft = navBarPosition == 2 ? inset : 0;
                    final int insetRight = navBarPosition == 1 ? inset : 0;
                    final int insetBottom = navBarPosition == 0 ? inset : 0;
                    musicLibraryView.setupPager(insetLeft, insetRight, insetBottom, getFloatingControlsHeight());
                } else {
                    musicLibraryView.setupPager(0, 0, 0, getFloatingControlsHeight());
                }
            }
        };

        // Reads the neighbour song for the left view set on the service thread.
        // applyNextSongRunnable then loads its cover on the main thread.
        fetchNextSongRunnable = new Runnable() {
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    upcomingSong = service.getPreviousSong();
                    mHandler.removeCallbacks(applyNextSongRunnable);
                    mHandler.post(applyNextSongRunnable);
                } catch (Exception ignored) {}
            }
        };
        applyNextSongRunnable = new Runnable() {
            public void run() {
                if (upcomingSong != null) {
                    loadNextSongCover();
                }
            }
        };
        // Reads the neighbour song for the right view set. applyPreviousSongRunnable then loads
        // its cover.
        fetchPreviousSongRunnable = new Runnable() {
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    previousSong = service.getNextSong();
                    mHandler.removeCallbacks(applyPreviousSongRunnable);
                    mHandler.post(applyPreviousSongRunnable);
                } catch (Exception ignored) {}
            }
        };
        applyPreviousSongRunnable = new Runnable() {
            public void run() {
                if (previousSong != null) {
                    loadPreviousSongCover();
                }
            }
        };

        // Fades the heart out over 500 ms and hides it. At the end it clears isHeartPulsing, so
        // the next tap shows the heart again instead of toggling the favourite. pulseHeartIcon
        // cancels this fade when another tap comes in first.
        hideHeartRunnable = new Runnable() {
            public void run() {
                heartAnimator = heartView.animate()
                        .alpha(0.0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animation) {
                                isHeartPulsing = false;
                                heartView.setVisibility(View.INVISIBLE);
                            }

                            public void onAnimationCancel(Animator animation) {
                                animation.removeAllListeners();
                            }
                        });
                heartAnimator.start();
            }
        };
	}

    /**
     * Asks the service to play the given song id. If the service is unbound the call is skipped,
     * and failures are ignored.
     */
    private void playSong(String songPath) {
        if (getPlayerService() != null){
            try {
                getPlayerService().selectSongByQueueId(songPath);
            } catch (Exception ignored) {}
        }
    }
	
	/**
	 * Shuffle has a single icon: on is full opacity, off is dimmed to 0.2.
	 */
	private void setShuffleIcon(boolean shuffleEnabled){
        shuffleButton.setAlpha(shuffleEnabled ? 1.f : 0.2f);
    }

    /**
     * Swaps the play or pause drawable. The visualizer starts only when playback runs and neither
     * the now-playing panel nor the library covers the album area; pausing stops it.
     */
    private void updatePlayPauseIcon(boolean isPlaying) {
        playButton.setImageDrawable(isPlaying ? pauseDrawable : playDrawable);
        if (visualizerEnabled) {
            if (isPlaying) {
                if (!nowPlayingView.isOpening() && !musicLibraryView.isOpenTarget()) {
                    visualizerView.start();
                }
            } else {
                visualizerView.stop();
            }
        }
    }

    /**
     * Spreads the album color over the shadow, play button, seek bar, visualizer and, in glass
     * theme, the drawer background. Dark colors are adjusted per theme before use, and colorToUse
     * 0 means "no adjustment, use the raw color".
     */
    private void applyAlbumColor(int color) {
        if (!isGlassTheme()) {
            albumShadow.setShadowLevel(color, true);
        }

        int colorToUse = 0;

        double luminance = ColorUtils.calculateLuminance(color);

        // Glass theme passes a factor chosen by luminance bands. Example: luminance 0.03 passes
        // 3.0 and luminance 0.9 passes 0.8. Colors between 0.2 and 0.85 keep colorToUse 0, so the
        // raw color is used.
        if (isGlassTheme()) {
            if (luminance < 0.01) {
                colorToUse = ArtworkDecoder.darken(color, 4.0f);
            } else if (luminance < 0.05) {
                colorToUse = ArtworkDecoder.darken(color, 3.0f);
            } else if (luminance < 0.1) {
                colorToUse = ArtworkDecoder.darken(color, 2.f);
            } else if (luminance < 0.15) {
                colorToUse = ArtworkDecoder.darken(color, 1.5f);
            } else if (luminance < 0.2) {
                colorToUse = ArtworkDecoder.darken(color, 1.2f);
            } else if (luminance > 0.85) {
                colorToUse = ArtworkDecoder.darken(color, 0.8f);
            }
        } else {
            // Outside glass theme only near-black colors (luminance below 0.01) are adjusted, and
            // not in the simple light theme.
            if (!isSimpleLightTheme()) {
                if (luminance < 0.01) {
                    colorToUse = ArtworkDecoder.darken(color, 1.5f);
                }
            }
        }

        playButtonDrawable.setColorAnimated(colorToUse != 0 ? colorToUse : color, true);

        progressBar.setColorAnimated(colorToUse != 0 ? colorToUse : color, true);

        if (visualizerEnabled) {
            visualizerView.setColor(colorToUse != 0 ? colorToUse : color);
        }

        // The drawer background uses the raw color with factor 0.5, whatever adjustment the
        // controls got.
        final int bgColor = ArtworkDecoder.darken(color, 0.5f);

        if (isGlassTheme()) {
            drawerBackground.setBackgroundColor(bgColor);
            navigationView.setBackgroundColor(bgColor);
        }
    }

    /**
     * Repeat modes as returned by the service: 0 shows the off icon dimmed, 1 the on icon at full
     * opacity, 2 the off icon at full opacity. Any other value leaves the button as it is.
     */
    private void updateRepeatIcon(int repeat){
        switch (repeat){
            case 0:
                repeatButton.setImageDrawable(repeatOffDrawable);
                repeatButton.setAlpha(0.2f);
                break;
            case 1:
                repeatButton.setImageDrawable(repeatOnDrawable);
                repeatButton.setAlpha(1.f);
                break;
            case 2:
                repeatButton.setImageDrawable(repeatOffDrawable);
                repeatButton.setAlpha(1.f);
                break;
        }
    }

    /**
     * Centres the current set and parks the neighbours exactly one offset (the group width) to
     * either side. Swipes then move all three by the same delta.
     */
    private void positionSwipeViews(int offset) {
        albumArtContainer.setTranslationX(0);
        leftSongView.setTranslationX(-offset);
        rightSongView.setTranslationX(offset);
    }

    /**
     * Formats as minutes and zero-padded seconds with no hour field. Example: 125000 ms is 125 s,
     * giving "2:05"; 3725000 ms gives "62:05".
     */
    private String formatTime(int timeInMs) {
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toSeconds(timeInMs) / 60, (TimeUnit.MILLISECONDS.toSeconds(timeInMs) -
                TimeUnit.MILLISECONDS.toSeconds(timeInMs) / 60 * 60));
    }

    /**
     * Looks the song up by its id with the first ten characters dropped. A favourite is tinted
     * heartColor at full opacity; anything else is tinted white at half opacity.
     */
    private void updateHeartIcon(Song song) {
        final String songId = song.getSongId().substring(10);

        if (favoriteSongIds.containsKey(songId)) {
            heartView.getDrawable().setColorFilter(heartColor, PorterDuff.Mode.SRC_ATOP);
            heartView.setAlpha(1.f);
        } else {
            heartView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            heartView.setAlpha(0.5f);
        }
    }

    /**
     * Updates the in-memory set at once and writes the change to the database. The library
     * LiveData emission that follows rebuilds the set from the database. The icon is refreshed for
     * currentSong, not for the argument.
     */
    private void toggleFavorite(Song song) {
        final String songId = song.getSongId().substring(10);

        if (favoriteSongIds.containsKey(songId)) {
            favoriteSongIds.remove(songId);
            getDatabase().removeLastPlayedSong(songId);
        } else {
            favoriteSongIds.put(songId, null);
            getDatabase().addLastPlayed(songId);
        }

        updateHeartIcon(currentSong);
    }

    // Returns 1 when the touch is on the album art, 2 when it is elsewhere in the album group, else 0
    private int hitTestRegion(MotionEvent event) {
        // A strip of edgeTouchSize pixels at the group's right edge is tested first and reported
        // as 0. Touches there never count as album art or group.
        if (event.getX() >= groupRect.right - edgeTouchSize) {
            return regionEdge;
        }

        // Circular hit test around the centre of albumRect, using radiusX for both axes. Example:
        // a 200x200 album at (100,300) and a touch at (250,400) give x=150, y=100 and radius 100;
        // (50)^2 + 0 = 2500 < 10000, so the touch is on the art.
        if (albumArtShape == modeDefault) {
            final int x = Math.round(event.getX()) - albumRect.left;
            final int y = Math.round(event.getY()) - albumRect.top;
            final float radiusX = albumRect.width() / 2;
            final float radiusY = albumRect.height() / 2;

            if (Math.pow(x - radiusX, 2) + Math.pow(y - radiusY, 2) < Math.pow(radiusX, 2)) {
                return regionAlbumArt;
            }
        } else {
            if (albumRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
                return regionAlbumArt;
            }
        }

        // Inside the group but off the art: a possible swipe start, but not a heart tap.
        if (groupRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
            return modeGroup;
        }

        return regionEdge;
    }

    /**
     * Moves all three sets by the same step, so they stay one group width apart during a drag.
     */
    private void translateSwipeViews(float offset) {
        albumArtContainer.setTranslationX(albumArtContainer.getTranslationX() + offset);
        leftSongView.setTranslationX(leftSongView.getTranslationX() + offset);
        rightSongView.setTranslationX(rightSongView.getTranslationX() + offset);
    }

    /**
     * Observes the database's song rows for the activity's lifetime. Every emission replaces
     * libraryRows and rebuilds favoriteSongIds from the row names, then refreshes the heart for
     * the current song.
     */
    private void observeLibrary() {
        libraryLiveData = getDatabase().getLastPlayed();

        libraryLiveData.observe(this, new Observer<List<SongRef>>() {
            @Override
            public void onChanged(List<SongRef> songRefList) {
                updateLibrary(songRefList);
            }

            public void updateLibrary(List<SongRef> songRefList) {
                libraryRows = songRefList;
                favoriteSongIds.clear();
                for (SongRef songRef : songRefList) {
                    favoriteSongIds.put(songRef.getName(), null);
                }

                if (currentSong != null) {
                    updateHeartIcon(currentSong);
                }
            }
        });
    }

    /**
     * Binds the views, restores the last saved display state from player_prefs, and wires the
     * panel, seek bar, gesture and loader listeners. It must run after setContentView and before
     * setupClickListeners, which uses the views found here.
     */
    private void loadPreferences() {
        final SharedPreferences preferences = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
        final SharedPreferences currentPrefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);

        visualizerEnabled = preferences.getBoolean("visualizer_enabled", false);

        // Counts launches until feedback has been requested. Example: the first launch reads 0 and
        // stores 1; the fourth launch reads 3, makes the feedback menu item available and stops
        // counting.
        if (!preferences.getBoolean("feedback_requested", false)) {
            final int launchCount = preferences.getInt("app_launch_count", 0);
            if (launchCount >= 3) {
                feedbackEligible = true;
            } else {
                getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putInt("app_launch_count", launchCount + 1).apply();
            }
        }

        accentColor = getResources().getColor(R.color.colorAccent);
        blackColor = getResources().getColor(R.color.black);

        rootView = findViewById(R.id.root);
        contentWrapper = findViewById(R.id.content_wrapper);

        albumArt = findViewById(R.id.album_art);
        blurredBackground = findViewById(R.id.blurred_background);
        albumShadow = findViewById(R.id.album_art_shadow);
        songTitleContainer = findViewById(R.id.song_title_container);
        // Enables animated layout changes, so title and artist resize smoothly when their text
        // changes.
        songTitleContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        songTitle = findViewById(R.id.song_title);
        songArtist = findViewById(R.id.song_artist);

        // The landscape title views exist only in the compact layout. onSongChanged applies the
        // same check before writing to them.
        if (usesCompactLayout()) {
            final LinearLayout songTitleContainerLandscape = findViewById(R.id.song_title_container_land);
            songTitleContainerLandscape.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            songTitleLand = findViewById(R.id.song_title_land);
            songArtistLand = findViewById(R.id.song_artist_land);
        }

        playButton = findViewById(R.id.play_button);
        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);
        elapsedTimeView = findViewById(R.id.elapsed_time);
        totalTimeView = findViewById(R.id.total_time);
        progressBar = findViewById(R.id.progress_bar);
        repeatButton = findViewById(R.id.repeat_button);
        shuffleButton = findViewById(R.id.shuffle_button);
        nowPlayingView = findViewById(R.id.now_playing_view);
        musicLibraryView = findViewById(R.id.music_library_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // Brings the navigation view's first child to the front so it is drawn above the drawer
        // background.
        navigationView.getChildAt(0).bringToFront();
        drawerBackground = navigationView.findViewById(R.id.drawer_background);

        final Resources resources = getResources();

        repeatOffDrawable = resources.getDrawable(2131230957);
        repeatOnDrawable = resources.getDrawable(2131230958);
        playDrawable = resources.getDrawable(2131230950);
        pauseDrawable = resources.getDrawable(2131230948);

        nowPlayingView.setAntiAppBackground(getAntiAppBackgroundColor());
        musicLibraryView.setAntiAppBackground(getAntiAppBackgroundColor());

        // The shape read here selects both the outline built below and the hit test in
        // hitTestRegion, and setupSwipeViews gives the neighbour covers the same outline.
        albumArtShape = preferences.getInt("album_art_shape", 0);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.eight_dp);

        if (albumArtShape == modeDefault) {
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            albumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
        }

        // Clipping to the outline makes the drawn art follow the oval or rounded shape, not only
        // its shadow.
        albumArt.setClipToOutline(true);

        playButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        playButton.setClipToOutline(true);

        // The play button background is an animated circle whose color applyAlbumColor changes.
        playButtonDrawable = new AnimatedCircleDrawable(getResources());
        playButton.setBackground(playButtonDrawable);

        visualizerView = findViewById(R.id.visualizer_surface_view);

        // The visualizer needs RECORD_AUDIO. If the preference is on but the permission is
        // missing, the preference is switched off for good and the view disabled. A later launch
        // only enables it if the preference is turned on again.
        if (visualizerEnabled) {
            if (!hasRecordAudioPermission()) {
                visualizerEnabled = false;
                visualizerView.disable();
                final SharedPreferences settingsPrefs = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);

                settingsPrefs.edit().putBoolean("visualizer_enabled", false).apply();
            }
        } else {
            visualizerView.disable();
        }

        // Shows the last saved position and length until the service reports real values through
        // syncPlaybackState or onServiceConnected.
        final int progress = currentPrefs.getInt("last_played_progress", 0);
        final int maxValue = currentPrefs.getInt("last_played_duration", 0);

        elapsedTimeView.setText(formatTime(progress));
        totalTimeView.setText(formatTime(maxValue));
        progressBar.setMax(maxValue);
        progressBar.setProgress(progress);

        shuffleEnabled = currentPrefs.getBoolean("shuffle_enabled", false);
        final int repeatMode = currentPrefs.getInt("repeatmode", 0);

        setShuffleIcon(shuffleEnabled);
        updateRepeatIcon(repeatMode);

        songTitle.setText(currentPrefs.getString("last_played_song_title", ""));
        songArtist.setText(currentPrefs.getString("last_played_song_artist", ""));

        heartView = findViewById(R.id.heart);
        heartColor = getResources().getColor(R.color.heart);

        final ViewConfiguration configuration = ViewConfiguration.get(this);

        mTouchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        edgeTouchSize = getResources().getDimensionPixelSize(R.dimen.edge_touch_size);

        // Fed events only while a drag or album swipe is active. A fling counts only above 20
        // times the platform minimum. Example: a minimum of 50 px/s needs more than 1000 px/s. An
        // upward fling opens now playing, and a leftward one opens the library or moves to the
        // next song.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (isDraggingNowPlaying && Math.abs(velocityY) > minFlingVelocity * 20) {
                    nowPlayingView.setFlingingNowPlayingView(true);
                    nowPlayingView.slideTo(velocityY < 0);
                    return true;
                }

                if (isDraggingLibrary && Math.abs(velocityX) > minFlingVelocity * 20) {
                    musicLibraryView.setFlingingMusicLibraryView(true);
                    musicLibraryView.animateSlide(velocityX < 0);
                    return true;
                }

                if (isSwipingAlbum && Math.abs(velocityX) > minFlingVelocity * 20) {
                    // Clearing the flag here matters. onFling runs for ACTION_UP before
                    // dispatchTouchEvent's UP branch, so that branch then skips finishSwipe and
                    // the song is not slid twice.
                    isSwipingAlbum = false;

                    if (velocityX < 0) slideToNextSong(); else slideToPreviousSong();

                    return true;
                }

                return false;
            }
        });

        // Uses the top system inset to pad both panels. An inset of 0 is returned untouched, so a
        // pass with no status bar inset changes nothing. Immersive layout then applies the side
        // and bottom margins.
        contentWrapper.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                final int inset = insets.getSystemWindowInsetTop();

                if (inset == 0) {
                    return insets;
                }

                nowPlayingView.setContentTopPadding(inset);
                musicLibraryView.setTopInset(inset);

                v.onApplyWindowInsets(insets);

                if (immersiveMode) {
                    applyWindowInsetMargins();
                } else {
                    nowPlayingView.setRecyclerBottomMargin(getFloatingControlsHeight());
                }

                return insets;
            }
        });

        nowPlayingView.setGlassThemeEnabled(isGlassTheme());
        musicLibraryView.setGlassThemeEnabled(isGlassTheme());

        // Floating controls are shown only while now playing is fully open, and hidden as soon as
        // a drag or close begins. The visualizer stops when the panel opens. On close the queue is
        // saved and the visualizer resumes if playback runs.
        nowPlayingView.setListener(new NowPlayingView.NowPlayingListener() {
            @Override
            public void onDragStarted() {
                animateFloatingControls(false);
            }

            @Override
            public void onTouchReleased() {
            }

            @Override
            public void onCloseStarted() {
                animateFloatingControls(false);
            }

            @Override
            public void onClosed() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.saveQueueIfDirty();
                    if (visualizerEnabled && service.isPlaying()) {
                        visualizerView.start();
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onOpenStarted() {
            }

            @Override
            public void onOpened() {
                animateFloatingControls(true);
                visualizerView.stop();
            }
        });

        // The library follows the same pattern as now playing, except that closing does not save
        // the queue.
        musicLibraryView.setListener(new MusicLibraryView.SlideListener() {
            @Override
            public void onDragStart() {
                animateFloatingControls(false);
            }

            @Override
            public void onCloseStart() {
                animateFloatingControls(false);
            }

            @Override
            public void onClosed() {
                if (visualizerEnabled) {
                    final IPlayerService service = getPlayerService();
                    if (service == null) return;
                    try {
                        if (service.isPlaying()) {
                            visualizerView.start();
                        }
                    } catch (Exception ignored) {}
                }
            }

            @Override
            public void onOpenStart() {
            }

            @Override
            public void onOpened() {
                animateFloatingControls(true);
                if (visualizerEnabled) {
                    visualizerView.stop();
                }
            }
        });

        // While the user drags, isSeeking stops the ticker from overwriting the thumb, and only
        // the elapsed label follows the finger. On release the service seeks and the interpolation
        // anchor moves to the chosen position, so the next tick continues from there.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    elapsedTimeView.setText(formatTime(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    final int pos = seekBar.getProgress();
                    service.seekTo(pos);
                    progressStart = pos;
                    progressStartTime = SystemClock.uptimeMillis();
                } catch (Exception ignored) {}
            }
        });

        setupSwipeViews();

        // One-shot layout pass: the listener removes itself first so it runs once. It places the
        // shadow, heart and visualizer by the art's screen position. The shadow is 20% larger in
        // simple dark theme and 25% otherwise. Example: 400 px art gives a 500 px shadow shifted
        // 50 px left so it stays centred.
        albumArt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                albumArt.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int[] location = new int[2];
                albumArt.getLocationOnScreen(location);

                final int albumArtWidth = albumArt.getWidth();
                final int albumArtHeight = albumArt.getHeight();

                if (!isGlassTheme()) {
                    albumShadow.setShape(isSimpleDarkTheme(), albumArtShape == modeDefault, albumArtWidth);

                    final int shadowWidth = albumArtWidth + (isSimpleDarkTheme() ? Double.valueOf(albumArtWidth * 0.2).intValue() : Double.valueOf(albumArtWidth * 0.25).intValue());
                    final int shadowHeight = albumArtHeight + (isSimpleDarkTheme() ? Double.valueOf(albumArtHeight * 0.2).intValue() : Double.valueOf(albumArtHeight * 0.25).intValue());

                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumShadow.getLayoutParams();
                    layoutParams.width = shadowWidth;
                    layoutParams.height = shadowHeight;

                    albumShadow.setX(location[0] + (albumArtWidth - shadowWidth) / 2);
                    albumShadow.setY(location[1]);
                }

                final int heartSize = getResources().getDimensionPixelSize(R.dimen.fortyeight_dp);

                heartView.setX(location[0] + albumArtWidth / 2 - heartSize / 2);
                heartView.setY(location[1] + albumArtHeight / 2 - heartSize / 2);

                if (visualizerEnabled) {
                    visualizerView.setLayout(albumArtWidth, location[0], location[1]);
                }

                // albumRect exists only after this first layout, and hitTestRegion reads it on
                // every ACTION_DOWN outside the ignored cases.
                albumRect = new Rect(location[0], location[1], location[0] + albumArtWidth, location[1] + albumArtHeight);
            }
        });

        songTitleContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                songTitleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int[] location = new int[2];
                songTitleContainer.getLocationOnScreen(location);
            }
        });

        albumArtLoader = new ArtworkLoader(this);
        leftAlbumArtLoader = new ArtworkLoader(this);
        rightAlbumArtLoader = new ArtworkLoader(this);
        backgroundBlurLoader = new BlurLoader(this);

        // Centre cover callbacks. onTransition cross-fades over 200 ms and then swaps in the final
        // layer. onLoaded stores the bitmap and color and recolors the controls. In glass theme
        // the bitmap goes on to the blur loader; otherwise the library pager is scheduled here
        // because no blur callback will come.
        albumArtLoader.setCallback(new ArtworkLoader.ArtworkCallback() {
            public void onTransition(TransitionDrawable transition) {
                albumArtTransition = transition;
                albumArt.setImageDrawable(transition);

                transition.startTransition(200);

                mHandler.removeCallbacks(leftAlbumArtRunnable);
                mHandler.postDelayed(leftAlbumArtRunnable, 200);
            }

            public void onLoaded(String songPath, Bitmap bitmap, int color) {
                currentBitmap = bitmap;
                currentColor = color;

                applyAlbumColor(currentColor);

                if (isGlassTheme()) {
                    backgroundBlurLoader.load(PlayerActivity.this, bitmap, 200);
                } else {
                    if (!isShowColorScheduled) {
                        isShowColorScheduled = true;
                        mHandler.postDelayed(showColorRunnable, 1000);
                    }
                }
            }
        });

        // Each panel gets its own copies of both blur layers, made through constant state and then
        // mutated. The panel transitions therefore run independently of the main background's. The
        // pager is scheduled once, on the first blur.
        backgroundBlurLoader.setListener(new BlurLoader.BlurListener() {
            @Override
            public void onBlurred(TransitionDrawable transition, int duration) {
                blurTransition = transition;
                blurredBackground.setImageDrawable(transition);

                transition.startTransition(duration);

                mHandler.removeCallbacks(rightBlurRunnable);
                mHandler.postDelayed(rightBlurRunnable, duration);

                final Drawable[] nowPlayingArray = new Drawable[2];
                nowPlayingArray[0] = transition.getDrawable(0).getConstantState().newDrawable().mutate();
                nowPlayingArray[1] = transition.getDrawable(1).getConstantState().newDrawable().mutate();
                final TransitionDrawable nowPlayingBlurBackground = new TransitionDrawable(nowPlayingArray);
                nowPlayingView.setBlurBackgroundDrawable(nowPlayingBlurBackground);

                final Drawable[] libraryArray = new Drawable[2];
                libraryArray[0] = transition.getDrawable(0).getConstantState().newDrawable().mutate();
                libraryArray[1] = transition.getDrawable(1).getConstantState().newDrawable().mutate();
                final TransitionDrawable libraryBlurBackground = new TransitionDrawable(libraryArray);
                musicLibraryView.setBlurBackgroundDrawable(libraryBlurBackground);

                if (!isShowColorScheduled) {
                    isShowColorScheduled = true;
                    mHandler.postDelayed(showColorRunnable, 1000);
                }
            }
        });

        // Left cover callback. A result is accepted when there is no left song or the path matches
        // it, so a slow load for a song that has since been replaced cannot overwrite the newer
        // cover.
        leftAlbumArtLoader.setCallback(new ArtworkLoader.ArtworkCallback() {
            public void onTransition(TransitionDrawable transition) {}

            public void onLoaded(String songPath, Bitmap bitmap, int color) {
                if (leftSong == null || songPath.equals(leftSong.getSongId().substring(10))) {
                    leftBitmap = bitmap;
                    leftAlbumArt.setImageBitmap(bitmap);

                    leftColor = color;
                }
            }
        });

        rightAlbumArtLoader.setCallback(new ArtworkLoader.ArtworkCallback() {
            public void onTransition(TransitionDrawable transition) {}

            public void onLoaded(String songPath, Bitmap bitmap, int color) {
                if (rightSong == null || songPath.equals(rightSong.getSongId().substring(10))) {
                    rightBitmap = bitmap;
                    rightAlbumArt.setImageBitmap(bitmap);

                    rightColor = color;
                }
            }
        });

        // Restores the last album color so the screen opens already tinted, before any cover is
        // decoded.
        currentColor = currentPrefs.getInt("current_color", getColorAccent());
        blurredBackground.setBackgroundColor(ArtworkDecoder.darken(currentColor, 0.5f));
        albumArt.setBackgroundColor(currentColor);

        playButtonDrawable.setColorAnimated(currentColor, false);
        progressBar.setColorAnimated(currentColor, false);

        if (visualizerEnabled) {
            visualizerView.setColor(currentColor);
        }

        if (isGlassTheme()) {
            final int bgColor = ArtworkDecoder.darken(currentColor, 0.5f);
            drawerBackground.setBackgroundColor(bgColor);
            navigationView.setBackgroundColor(bgColor);
        }

        // A saved instance id from onCreate wins over the preference. An empty id means nothing to
        // preload, so the first song change has to load the art itself.
        if (fastAlbumArtLoad) {
            if (lastSongId == null) {
                lastSongId = currentPrefs.getString(lastPlayedSongIdKey, "");
            }

            if (!lastSongId.isEmpty()) {
                albumArtLoader.loadPath(this, lastSongId, albumArt);
            } else {
                isAlbumArtPending = true;
            }
        } else {
            isAlbumArtPending = true;
        }

        // Queue edits from the list go to the service. After a removal the neighbour covers are
        // checked again, using the neighbour songs fetched last.
        nowPlayingView.getAdapter().setActionListener(new NowPlayingAdapter.SongActionListener() {
            @Override
            public void onSongRemoved(Song song) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.removeSong(song, false);
                    loadNextSongCover();
                    loadPreviousSongCover();
                } catch (Exception ignored) {}
            }

            @Override
            public void onSongMoved(String songId, int position) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.moveQueueItem(songId, position);
                } catch (Exception ignored) {}
            }
        });

        attachFloatingControls(rootView, immersiveMode);
    }

    /**
     * Moves the content out from under the navigation bar on whichever side it is: position 0
     * bottom, 1 right, 2 left. It also offsets the visualizer, list and drawer to match.
     * FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars.
     */
    private void applyWindowInsetMargins() {
        Window window = getWindow();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentWrapper.getLayoutParams();

        final int windowInset = getScreenInset();
        final int navBarPosition = getNavBarPosition();

        if (navBarPosition == 0) {
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = windowInset;
            nowPlayingView.setRecyclerBottomMargin(windowInset + getFloatingControlsHeight());
        } else if (navBarPosition == 1) {
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = windowInset;
            visualizerView.setOffsets(0, windowInset);
            nowPlayingView.setContentMargins(0, windowInset, getFloatingControlsHeight());
            navigationView.setPadding(0, 0, 0, 0);
        } else if (navBarPosition == 2) {
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin = windowInset;
            layoutParams.rightMargin = 0;
            visualizerView.setOffsets(windowInset, 0);
            nowPlayingView.setContentMargins(windowInset, 0, getFloatingControlsHeight());
            navigationView.setPadding(windowInset, 0, 0, 0);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private boolean hasRecordAudioPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the main thread with the values read by fetchProgressRunnable. The length is applied
     * only when positive. A non-negative position becomes the new interpolation anchor; -1 leaves
     * no anchor, so the ticker asks the service itself.
     */
    private void syncPlaybackState() {
        durationMs = serviceDurationMs;

        if (durationMs > 0) {
            totalTimeView.setText(formatTime(durationMs));
            progressBar.setMax(durationMs);
        }

        progressStart = servicePositionMs;

        if (progressStart >= 0) {
            progressStartTime = SystemClock.uptimeMillis();
            elapsedTimeView.setText(formatTime(progressStart));
            progressBar.setProgress(progressStart);
        }
    }

    /**
     * Wires the controls, list rows, drawer items and drawer close handling. It needs the views
     * bound by loadPreferences. Every service call is skipped while unbound, and its failures are
     * ignored.
     */
    private void setupClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.togglePlayback(true);
                } catch (Exception ignored) {}
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    // Clears the anchor before skipping, so the ticker reads the new track's
                    // position instead of continuing the old one.
                    progressStart = -1;
                    progressStartTime = -1;
                    service.playPrevious();
                } catch (Exception ignored) {}
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    progressStart = -1;
                    progressStartTime = -1;
                    service.playNext();
                } catch (Exception ignored) {}
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    shuffleEnabled = !shuffleEnabled;
                    setShuffleIcon(shuffleEnabled);
                    service.toggleShuffle();
                } catch (Exception ignored) {}
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    // The service cycles the mode and returns the new one, so the icon always
                    // shows the service's own value.
                    updateRepeatIcon(service.cycleRepeatMode());
                } catch (Exception ignored) {}
            }
        });

        nowPlayingView.getAdapter().setClickListener(new NowPlayingAdapter.SongClickListener() {
            public void onSongClicked(View songView, Song song) {
                playSong(song.getSongId());
            }

            // Opens the options sheet for one queue row. Each option reuses the same argument
            // shape (glass flag, color in glass theme, purpose and item). Deleting goes through a
            // confirmation dialog, while removing from the queue updates the list first and then
            // the service.
            @Override
            public void onMoreClicked(Song song) {
                actionSheet = new OptionsBottomSheet();

                final Bundle arguments = new Bundle();
                arguments.putBoolean("glass_enabled", isGlassTheme());
                if (isGlassTheme()) {
                    arguments.putInt("color", currentColor);
                }
                arguments.putInt("purpose", 7);
                arguments.putParcelable("item", song);
                actionSheet.setArguments(arguments);

                actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
                    public void onOptionSelected(int optionId, Object item) {
                        final Song playerSong = (Song) item;

                        switch (optionId) {
                            case R.id.option_play:
                                playSong(playerSong.getSongId());
                                break;
                            case R.id.option_play_next:
                                final IPlayerService service = getPlayerService();
                                if (service == null) return;
                                try {
                                    service.moveSongAfterCurrent(playerSong);
                                } catch (Exception ignored) {}
                                break;
                            case R.id.option_add_to_playlist:
                                showAddToPlaylist(7, playerSong, currentColor);
                                break;
                            case R.id.option_delete:
                                final DeletePlaylistDialog dialog = new DeletePlaylistDialog();

                                final Bundle arguments = new Bundle();
                                arguments.putBoolean("glass_enabled", isGlassTheme());
                                if (isGlassTheme()) {
                                    arguments.putInt("color", currentColor);
                                }
                                arguments.putInt("purpose", 7);
                                arguments.putParcelable("item", playerSong);
                                dialog.setArguments(arguments);

                                dialog.show(getSupportFragmentManager(), "delete_dialog");
                                break;
                            case R.id.option_edit_metadata:
                                showEditMetadataDialog(playerSong, currentColor);
                                break;
                            case R.id.option_share:
                                shareSong(playerSong.getSongId().substring(10));
                                break;
                            case R.id.option_remove_from_queue:
                                final IPlayerService service1 = getPlayerService();
                                if (service1 == null) return;
                                try {
                                    nowPlayingView.getAdapter().removeSong(playerSong);
                                    service1.removeSong(playerSong, false);
                                    loadNextSongCover();
                                    loadPreviousSongCover();
                                } catch (Exception ignored) {}
                                break;
                        }
                    }
                });

                actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
            }
        });

        // Multi-select mode in the now-playing panel follows the adapter's selection starting and
        // clearing.
        nowPlayingView.getAdapter().setSelectionListener(new NowPlayingAdapter.SelectionListener() {
            @Override
            public void onSelectionStarted() {
                nowPlayingView.setMultiSelectMode(true);
            }

            @Override
            public void onSelectionCleared() {
                nowPlayingView.setMultiSelectMode(false);
            }
        });

        ((NavigationView) findViewById(R.id.navigation_view)).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The drawer is closed first; the action itself happens in onDrawerClosed,
                        // so screens and dialogs open after the close animation. Returning false
                        // leaves the tapped item unselected.
                        drawerLayout.closeDrawers();
                        switch (menuItem.getItemId()) {
                            case R.id.menu_item_now_playing:
                                isNavToNowPlayingOrLibrary = true;

                                pendingDrawerPage = 0;

                                return false;
                            case R.id.menu_item_music_library:
                                isNavToNowPlayingOrLibrary = true;

                                pendingDrawerPage = 1;

                                return false;
                            case R.id.menu_item_eq:
                                isNavToDialogOrActivity = true;

                                pendingActivityTarget = 0;

                                return false;
                            case R.id.menu_item_settings:
                                isNavToDialogOrActivity = true;

                                pendingActivityTarget = 1;

                                break;
                            case R.id.menu_item_feedback:
                                isNavToDialogOrActivity = true;

                                pendingActivityTarget = 2;

                                break;
                            case R.id.menu_item_about:
                                isNavToDialogOrActivity = true;

                                pendingActivityTarget = 3;

                                break;
                            case R.id.menu_item_share:
                                isNavShare = true;

                                return false;
                            case R.id.menu_item_sleep_timer:
                                isNavSleepTimer = true;

                                return false;
                        }

                        return false;
                    }
                }
        );

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            // Handles at most one pending action per close, in this order: a panel, then a screen,
            // then the sleep timer, then share. Each flag is cleared after use, so a later close
            // with no new selection does nothing.
            public void onDrawerClosed(View drawerView) {
                if (isNavToNowPlayingOrLibrary) {
                    switch (pendingDrawerPage) {
                        case 0:
                            // If now playing is already open nothing happens, but the flag below
                            // is still cleared.
                            if (nowPlayingView.isOpening()) {
                                break;
                            }

                            final IPlayerService service = getPlayerService();
                            if (service != null) {
                                try {
                                    ((LinearLayoutManager) nowPlayingView.getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(service.getQueueIndex(), 0);
                                } catch (Exception ignored) {
                                }
                            }

                            nowPlayingView.toggleSlide(true);

                            if (musicLibraryView.isOpenTarget()) {
                                musicLibraryView.requestSlide(false);
                            }

                            // The swipe hint is shown once ever. The in-memory flag caches the
                            // preference, and the preference is written as soon as the dialog is
                            // shown.
                            if (!nowPlayingMessageShown) {
                                nowPlayingMessageShown = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).getBoolean("now_playing_message_shown", false);

                                if (!nowPlayingMessageShown) {
                                    final SwipeHintDialog nowPlayingSwipeDialog = new SwipeHintDialog();

                                    final Bundle nowPlayingDialogArguments = new Bundle();
                                    nowPlayingDialogArguments.putBoolean("glass_enabled", isGlassTheme());
                                    if (isGlassTheme()) {
                                        nowPlayingDialogArguments.putInt("color", currentColor);
                                    }
                                    nowPlayingSwipeDialog.setArguments(nowPlayingDialogArguments);

                                    nowPlayingSwipeDialog.show(getSupportFragmentManager(), "now_playing_message");

                                    getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putBoolean("now_playing_message_shown", true).apply();
                                }
                            }

                            break;
                        case 1:
                            if (musicLibraryView.isOpenTarget()) {
                                break;
                            }

                            musicLibraryView.requestSlide(true);

                            if (nowPlayingView.isOpening()) {
                                nowPlayingView.toggleSlide(false);
                            }

                            if (!libraryMessageShown) {
                                libraryMessageShown = getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).getBoolean("music_library_message_shown", false);

                                if (!libraryMessageShown) {
                                    final MusicLibrarySwipeDialogFragment libraryDialog = new MusicLibrarySwipeDialogFragment();

                                    final Bundle dialogArguments = new Bundle();
                                    dialogArguments.putBoolean("glass_enabled", isGlassTheme());
                                    if (isGlassTheme()) {
                                        dialogArguments.putInt("color", currentColor);
                                    }
                                    libraryDialog.setArguments(dialogArguments);

                                    libraryDialog.show(getSupportFragmentManager(), "music_library_message");

                                    getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).edit().putBoolean("music_library_message_shown", true).apply();
                                }
                            }

                            break;
                    }

                    isNavToNowPlayingOrLibrary = false;
                    return;
                }

                if (isNavToDialogOrActivity) {
                    Intent intent = null;
                    switch (pendingActivityTarget) {
                        case 0:
                            intent = new Intent(PlayerActivity.this, EqualizerActivity.class);
                            intent.putExtra("color", currentColor);
                            startActivity(intent);
                            break;
                        case 1:
                            intent = new Intent(PlayerActivity.this, SettingsActivity.class);
                            intent.putExtra("color", currentColor);
                            startActivity(intent);
                            break;
                        case 2:
                            intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:feedback@musicplayer.example"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Sample Music Player");
                            // Checks that an email app can take the intent before starting it, so
                            // a device without one gets a toast instead of an exception.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(PlayerActivity.this, R.string.no_email_apps, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 3:
                            intent = new Intent(PlayerActivity.this, AboutActivity.class);
                            intent.putExtra("color", currentColor);
                            startActivity(intent);
                            break;
                    }

                    isNavToDialogOrActivity = false;
                    return;
                }

                if (isNavSleepTimer) {
                    isNavSleepTimer = false;

                    showSleepTimerDialog(getCurrentColor());
                    return;
                }

                if (isNavShare) {
                    isNavShare = false;

                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey, try this cool app.");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Sample Music Player. It's a very nice music player app. https://play.google.com/store/apps/details?id=com.example.musicplayer");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_this_app)));
                }
            }

            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
	}

    /**
     * Main-thread handler for a new current track from fetchSongRunnable. Steps that apply even
     * for the same song run first. The early return then prevents a repeat report from reloading
     * the cover. A finished swipe has already moved currentSong to the new track, so the service's
     * later report matches here and the swiped-in cover stays.
     */
    private void onSongChanged() {
        mHandler.removeCallbacks(resetTitleSelectionRunnable);
        songTitle.setSelected(false);
        mHandler.postDelayed(resetTitleSelectionRunnable, 1500);

        // The list is scrolled only while the panel is hidden, so an open list is not jumped under
        // the user's finger.
        if (nowPlayingView.isHidden()) {
            ((LinearLayoutManager) nowPlayingView.getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(queueIndex, 0);
        }

        final Song tryPlayingSong = playingSong;
        if (tryPlayingSong == null) return;

        if (songIdListener != null) {
            songIdListener.onSongIdSelected(tryPlayingSong.getSongId().substring(10));
        }

        if (usesCompactLayout()) {
            songTitleLand.setText(tryPlayingSong.getTitle());
            songArtistLand.setText(tryPlayingSong.getArtist());
        }

        updateFloatingControls(tryPlayingSong);

        nowPlayingView.getAdapter().setPlayingSongId(tryPlayingSong.getSongId());

        if (currentSong != null && tryPlayingSong.getSongId().equals(currentSong.getSongId())) {
            return;
        }

        updateHeartIcon(tryPlayingSong);

        final Song oldSong = currentSong;
        currentSong = tryPlayingSong;

        songTitle.setText(tryPlayingSong.getTitle());
        songArtist.setText(tryPlayingSong.getArtist());

        // When the new track is a neighbour whose bitmap has loaded, that bitmap moves to the
        // centre and the old centre becomes the opposite neighbour. Colors move with the bitmaps,
        // and the emptied side waits for its next cover. Otherwise the cover is loaded from its
        // path.
        if (isAlbumArtPending) {
            if (leftSong != null && currentSong.getSongId().equals(leftSong.getSongId()) && leftBitmap != null) {
                final Bitmap tempBitmap = currentBitmap;
                currentBitmap = leftBitmap;
                rightBitmap = tempBitmap;
                leftBitmap = null;

                albumArtLoader.loadBitmap(PlayerActivity.this, currentBitmap, albumArt);
                rightAlbumArt.setImageBitmap(rightBitmap);
                rightSong = oldSong;
                leftSong = null;

                rightSongTitle.setText(rightSong.getTitle());
                rightSongArtist.setText(rightSong.getArtist());

                rightColor = currentColor;
                currentColor = leftColor;
            } else if (rightSong != null && currentSong.getSongId().equals(rightSong.getSongId()) && rightBitmap != null) {
                final Bitmap tempBitmap = currentBitmap;
                currentBitmap = rightBitmap;
                leftBitmap = tempBitmap;
                rightBitmap = null;

                albumArtLoader.loadBitmap(PlayerActivity.this, currentBitmap, albumArt);
                leftAlbumArt.setImageBitmap(leftBitmap);
                leftSong = oldSong;
                rightSong = null;

                leftSongTitle.setText(leftSong.getTitle());
                leftSongArtist.setText(leftSong.getArtist());

                leftColor = currentColor;
                currentColor = rightColor;
            } else {
                albumArtLoader.loadPath(this, tryPlayingSong.getSongId().substring(10), albumArt);
            }
        } else {
            // First song change after start. It only loads when lastSongId is set and differs,
            // because a matching id means loadPreferences has already started this cover.
            isAlbumArtPending = true;
            final String songPath = tryPlayingSong.getSongId().substring(10);

            if (lastSongId != null && !lastSongId.equals(songPath)) {
                albumArtLoader.loadPath(this, songPath, albumArt);
            }
        }
    }

    /**
     * Shown when the service's queue is empty. It stops the service, shows a dialog whose button
     * or cancel finishes the activity, and resets the art and titles. The first check prevents a
     * second dialog from stacking on a visible one.
     */
    private void showNoSongsDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return;
        }

        final Intent intent = new Intent(this, PlayerService.class);
        stopService(intent);

        feedbackDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.no_songs_app_close)
                .setPositiveButton(R.string.close_app, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();

        feedbackDialog.show();

        albumArtLoader.loadPath(this, "-1", albumArt);

        songTitle.setText(R.string.unknown_song);
        songArtist.setText(R.string.unknown_artist);
    }

    /**
     * Clears the toolbar menu so the feedback action disappears once the dialog has been opened.
     */
    private void showFeedbackDialog() {
        toolbar.getMenu().clear();

        final Bundle arguments = new Bundle();
        arguments.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            arguments.putInt("color", currentColor);
        }

        final HappinessDialogFragment dialog = new HappinessDialogFragment();
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "happiness_dialog");
    }

    /**
     * Inflates two extra copies of the song item layout into the album group for the neighbours,
     * shaped like the centre art. The layout pass then records groupRect and parks the copies one
     * group width to each side. finishSwipe, the slides and the rotations all depend on groupRect.
     */
    private void setupSwipeViews() {
        albumGroupContainer = findViewById(R.id.album_art_group_container);
        albumArtContainer = findViewById(R.id.album_art_container);

        leftSongView = getLayoutInflater().inflate(R.layout.item_player_activity_song, null);
        final RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                usesCompactLayout() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        leftSongView.setLayoutParams(leftParams);
        albumGroupContainer.addView(leftSongView);

        rightSongView = getLayoutInflater().inflate(R.layout.item_player_activity_song, null);
        final RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                usesCompactLayout() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rightSongView.setLayoutParams(rightParams);
        albumGroupContainer.addView(rightSongView);

        this.leftAlbumArt = leftSongView.findViewById(R.id.album_art);
        rightAlbumArt = rightSongView.findViewById(R.id.album_art);
        this.leftSongTitle = leftSongView.findViewById(R.id.song_title);
        rightSongTitle = rightSongView.findViewById(R.id.song_title);
        this.leftSongArtist = leftSongView.findViewById(R.id.song_artist);
        rightSongArtist = rightSongView.findViewById(R.id.song_artist);

        final LinearLayout leftSongTitleContainer = leftSongView.findViewById(R.id.song_title_container);
        final LinearLayout rightSongTitleContainer = rightSongView.findViewById(R.id.song_title_container);

        leftSongTitleContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        rightSongTitleContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        if (albumArtShape == modeDefault) {
            leftAlbumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            rightAlbumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            leftAlbumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });

            rightAlbumArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
        }

        leftAlbumArt.setClipToOutline(true);
        rightAlbumArt.setClipToOutline(true);

        albumGroupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                albumGroupContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int[] location = new int[2];
                albumGroupContainer.getLocationOnScreen(location);

                groupRect = new Rect(location[0], location[1], location[0] + albumGroupContainer.getWidth(), location[1] + albumGroupContainer.getHeight());

                positionSwipeViews(albumGroupContainer.getWidth());
            }
        });
    }

    private void finishSwipe() {
        final float translation = albumArtContainer.getTranslationX() - 0;

        // A released swipe commits only past a third of the group width. Example: width 900 needs
        // more than 300 px; -350 moves to the next song, +350 to the previous one, and +200 snaps
        // back.
        if (Math.abs(translation) > groupRect.width() / 3) {
            if (translation < 0) {
                slideToNextSong();
            } else {
                slideToPreviousSong();
            }
        } else {
            snapBackAlbumArt();
        }
    }

    /**
     * Returns the centre set to 0 and the neighbours to minus and plus the group width over 200
     * ms. isSlideInProgress blocks new gestures while the centre animates.
     */
    private void snapBackAlbumArt() {
        if (!isGlassTheme()) {
            albumShadow.setMaxAlpha(1);
        }

        slideAnimator = albumArtContainer.animate()
                .translationX(0)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationStart(Animator animation) {
                        isSlideInProgress = true;
                    }

                    public void onAnimationEnd(Animator animation) {
                        slideAnimator.setListener(null);
                        isSlideInProgress = false;
                    }
                });
        slideAnimator.start();

        final int width = groupRect.width();

        leftSongView.animate()
                .translationX(-width)
                .setDuration(200)
                .start();

        rightSongView.animate()
                .translationX(width)
                .setDuration(200)
                .start();
    }

    /**
     * Shifts the song and color state before animating, so the controls recolor at once. After the
     * 200 ms slide it swaps the bitmaps and refreshes the placeholder and, in glass theme, the
     * blur. Palette then recomputes the dominant color in the background, falling back to
     * accentColor. Finally the view sets rotate and the service skips.
     */
    private void slideToPreviousSong() {
        final Song oldSong = currentSong;
        currentSong = leftSong;
        rightSong = oldSong;
        leftSong = null;

        rightColor = currentColor;
        currentColor = leftColor;

        if (!isGlassTheme()) {
            albumShadow.setAlpha(1);
        }

        applyAlbumColor(currentColor);

        final int width = groupRect.width();

        slideAnimator = albumArtContainer.animate()
                .translationX(width)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationStart(Animator animation) {
                        isSlideInProgress = true;
                    }

                    public void onAnimationEnd(Animator animation) {
                        isSlideInProgress = false;

                        final Bitmap tempBitmap = currentBitmap;
                        currentBitmap = leftBitmap;
                        rightBitmap = tempBitmap;
                        leftBitmap = null;

                        albumArtLoader.setPlaceholder(PlayerActivity.this, currentBitmap);
                        
                        if (isGlassTheme()) {
                            backgroundBlurLoader.load(PlayerActivity.this, currentBitmap, 500);
                        }
                        
                        Palette.from(currentBitmap).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) {
                                final int color = palette.getDominantColor(accentColor);
                                if (color != currentColor) {
                                    currentColor = color;
                                    applyAlbumColor(currentColor);
                                }
                            }
                        });

                        // Rotating first makes the new centre views the ones that later updates
                        // write to. The skip follows, so the service changes track only after the
                        // visible slide has finished.
                        rotateViewsForward();

                        skipPreviousAsync();

                        slideAnimator.setListener(null);
                    }
                });
        slideAnimator.start();

        leftSongView.animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(200)
                .start();
    }

    /**
     * Mirror of slideToPreviousSong for a leftward swipe: the right set slides in and the old
     * centre becomes the left neighbour.
     */
    private void slideToNextSong() {
        final Song oldSong = currentSong;
        currentSong = rightSong;
        leftSong = oldSong;
        rightSong = null;

        leftColor = currentColor;
        currentColor = rightColor;

        if (!isGlassTheme()) {
            albumShadow.setAlpha(1);
        }

        applyAlbumColor(currentColor);

        final int width = groupRect.width();

        slideAnimator = albumArtContainer.animate()
                .translationX(-width)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationStart(Animator animation) {
                        isSlideInProgress = true;
                    }

                    public void onAnimationEnd(Animator animation) {
                        isSlideInProgress = false;

                        final Bitmap tempBitmap = currentBitmap;
                        currentBitmap = rightBitmap;
                        leftBitmap = tempBitmap;
                        rightBitmap = null;

                        albumArtLoader.setPlaceholder(PlayerActivity.this, currentBitmap);
                        
                        if (isGlassTheme()) {
                            backgroundBlurLoader.load(PlayerActivity.this, currentBitmap, 500);
                        }
                        
                        Palette.from(currentBitmap).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) {
                                final int color = palette.getDominantColor(accentColor);
                                if (color != currentColor) {
                                    currentColor = color;
                                    applyAlbumColor(currentColor);
                                }
                            }
                        });

                        rotateViewsBackward();

                        skipNextAsync();

                        slideAnimator.setListener(null);
                    }
                });
        slideAnimator.start();

        rightSongView.animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(200)
                .start();
    }

    /**
     * Starts a new thread for each skip so the service call stays off the main thread. These
     * threads are not ordered with the serviceHandler queue.
     */
    private void skipPreviousAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.playPrevious();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    private void skipNextAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IPlayerService service = getPlayerService();
                if (service == null) return;
                try {
                    service.playNext();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Used after a move to the next song. The right set becomes the centre, the old centre becomes
     * the left set, and the old left set is reused on the right and parked at plus the group
     * width. Example: centre A, right B, left C become centre B, left A, right C.
     */
    private void rotateViewsBackward() {
        final View tempAlbumGroup = albumArtContainer;
        albumArtContainer = rightSongView;
        rightSongView = leftSongView;
        leftSongView = tempAlbumGroup;

        final ImageView tempLeft = albumArt;
        albumArt = rightAlbumArt;
        rightAlbumArt = leftAlbumArt;
        leftAlbumArt = tempLeft;

        final TextView tempTitle = songTitle;
        songTitle = rightSongTitle;
        rightSongTitle = leftSongTitle;
        leftSongTitle = tempTitle;

        final TextView tempArtist = songArtist;
        songArtist = rightSongArtist;
        rightSongArtist = leftSongArtist;
        leftSongArtist = tempArtist;

        rightSongView.setTranslationX(groupRect.width());
    }

    /**
     * Used after a move to the previous song. Example: centre A, left C, right B become centre C,
     * right A, left B, and the reused left set is parked at minus the group width.
     */
    private void rotateViewsForward() {
        final View tempAlbumGroup = albumArtContainer;
        albumArtContainer = leftSongView;
        leftSongView = rightSongView;
        rightSongView = tempAlbumGroup;

        final ImageView tempLeft = albumArt;
        albumArt = leftAlbumArt;
        leftAlbumArt = rightAlbumArt;
        rightAlbumArt = tempLeft;

        final TextView tempTitle = songTitle;
        songTitle = leftSongTitle;
        leftSongTitle = rightSongTitle;
        rightSongTitle = tempTitle;

        final TextView tempArtist = songArtist;
        songArtist = leftSongArtist;
        leftSongArtist = rightSongArtist;
        rightSongArtist = tempArtist;

        leftSongView.setTranslationX(-groupRect.width());
    }

    private void loadNextSongCover() {
        final Song nextSong = upcomingSong;

        if (nextSong == null) {
            return;
        }

        // Nothing changes when the same song is already on the left, so a repeated refresh keeps
        // its loaded bitmap.
        if (leftSong != null && leftSong.getSongId().equals(nextSong.getSongId())) {
            return;
        }

        leftSong = nextSong;
        // Clearing the bitmap blocks album swipes until the loader's callback supplies the new
        // cover.
        leftBitmap = null;
        leftAlbumArtLoader.loadPlain(this, leftSong.getSongId().substring(10), leftAlbumArt);
        leftSongTitle.setText(nextSong.getTitle());
        leftSongArtist.setText(nextSong.getArtist());
    }

    private void loadPreviousSongCover() {
        final Song backSong = previousSong;

        if (backSong == null) {
            return;
        }

        // Mirror of loadNextSongCover for the right view set.
        if (rightSong != null && rightSong.getSongId().equals(backSong.getSongId())) {
            return;
        }

        rightSong = backSong;
        rightBitmap = null;
        rightAlbumArtLoader.loadPlain(this, rightSong.getSongId().substring(10), rightAlbumArt);
        rightSongTitle.setText(backSong.getTitle());
        rightSongArtist.setText(backSong.getArtist());
    }

    /**
     * Handles a tap on the album. The first tap shows the heart at 0.7 scale, pops it to 1.3 and
     * back to 1.0 (100 ms each) and fades it after a further second. A tap while it is still
     * showing toggles the favourite and pops it again. Any pending fade is cancelled first so the
     * heart stays visible.
     */
    private void pulseHeartIcon() {
        if (currentSong == null) {
            return;
        }

        mHandler.removeCallbacks(hideHeartRunnable);

        if (heartAnimator != null) heartAnimator.cancel();

        if (isHeartPulsing) {
            toggleFavorite(currentSong);

            heartView.animate()
                    .scaleX(1.3f)
                    .scaleY(1.3f)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            heartView.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setListener(new AnimatorListenerAdapter() {
                                        public void onAnimationEnd(Animator animation) {
                                            mHandler.postDelayed(hideHeartRunnable, 1000);
                                        }
                                    })
                                    .setDuration(100)
                                    .start();
                        }

                    })
                    .setDuration(100)
                    .start();
        } else {
            isHeartPulsing = true;

            heartView.setVisibility(View.VISIBLE);

            updateHeartIcon(currentSong);

            heartView.setScaleX(0.7f);
            heartView.setScaleY(0.7f);
            heartView.animate()
                    .scaleX(1.3f)
                    .scaleY(1.3f)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            heartView.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setListener(new AnimatorListenerAdapter() {
                                        public void onAnimationEnd(Animator animation) {
                                            mHandler.postDelayed(hideHeartRunnable, 1000);
                                        }
                                    })
                                    .setDuration(100)
                                    .start();
                        }

                    })
                    .setDuration(100)
                    .start();
        }
    }

    public void setLibraryEnabled(boolean enabled) {
        musicLibraryView.setMultiSelectMode(enabled);
    }

    /**
     * Passes the sleep timer to the service. It is skipped while unbound, and failures are
     * ignored.
     */
    public void setSleepTimer(int hours, int minutes) {
        final IPlayerService service = getPlayerService();
        if (service == null) return;
        try {
            service.setSleepTimer(hours, minutes);
        } catch (Exception ignored) {}
    }

    @Override
    public void removeQueueEntries(ArrayList<?> selectedSongs) {
        super.removeQueueEntries(selectedSongs);
    }

    /**
     * Touch handling runs here, ahead of the child views, so that one gesture becomes exactly one
     * of four things: a now-playing drag, a library drag, an album swipe, or a normal touch passed
     * to the children. A mode flag set on MOVE stays set until UP or CANCEL. Touches that start on
     * the left edge, on the seek bar, while the drawer is open or while a slide animation runs are
     * marked ignoreTouch, and they fall through to the children for the whole gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();

        // The detector sees events only while a mode is active. On ACTION_UP its onFling runs
        // before the UP branch below and can clear isSwipingAlbum first.
        if (isDraggingNowPlaying || isDraggingLibrary || isSwipingAlbum) {
            gestureDetector.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;

                // Touches that begin within edgeTouchSize of the left edge are left to the child
                // views for the whole gesture.
                if (downX < edgeTouchSize) {
                    ignoreTouch = true;
                }

                // getHitRect is relative to the parent, so the rectangle is moved to the seek
                // bar's screen position and tested with raw screen coordinates.
                final Rect seekbarHitRect = new Rect();
                progressBar.getHitRect(seekbarHitRect);

                final int[] seekbarLocation = new int[2];
                progressBar.getLocationOnScreen(seekbarLocation);

                seekbarHitRect.offsetTo(seekbarLocation[0], seekbarLocation[1]);

                if (seekbarHitRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    ignoreTouch = true;
                }

                // Breaking here skips the region test, so no album press or swipe candidate is
                // recorded for this gesture.
                if (drawerLayout.isDrawerOpen(GravityCompat.START) || isSlideInProgress) {
                    ignoreTouch = true;
                    break;
                }

                final int regionDown = hitTestRegion(event);

                if (regionDown == regionAlbumArt) {
                    isPressingAlbum = true;
                }

                // Swipes are possible only while both panels are fully closed.
                if ((regionDown == regionAlbumArt || regionDown == modeGroup) && nowPlayingView.isHidden() && musicLibraryView.isOffScreen()) {
                    isTouchSwipeCandidate = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An album tap counts only if no MOVE came in between and the gesture was not
                // cancelled.
                if (isPressingAlbum) {
                    isPressingAlbum = false;
                    if (action == MotionEvent.ACTION_UP) {
                        pulseHeartIcon();
                    }
                }

                // Resets the per-gesture flags before the active mode is finished, so an early
                // return below still leaves a clean state for the next gesture.
                ignoreTouch = false;
                isTouchSwipeCandidate = false;

                // Ending a drag unlocks the drawer that was locked when the drag started, then
                // lets the panel settle open or closed.
                if (isDraggingNowPlaying) {
                    isDraggingNowPlaying = false;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    nowPlayingView.settleSlide();

                    return true;
                }

                if (isDraggingLibrary) {
                    isDraggingLibrary = false;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    musicLibraryView.onSlideRelease();

                    return true;
                }

                if (isSwipingAlbum) {
                    isSwipingAlbum = false;
                    finishSwipe();

                    return true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Any MOVE, even one within the slop, cancels the tap and hides the heart.
                isPressingAlbum = false;
                isHeartPulsing = false;
                heartView.setVisibility(View.INVISIBLE);

                if (ignoreTouch) {
                    break;
                }

                // Dragging uses the step since the last event, not the total since DOWN, so the
                // panel follows the finger. The event still goes to the children as well.
                if (isDraggingNowPlaying) {
                    final float y = event.getY() - lastY;
                    lastY = event.getY();
                    nowPlayingView.dragBy(y);
                    super.dispatchTouchEvent(event);

                    return true;
                }

                if (isDraggingLibrary) {
                    final float x = event.getX() - lastX;
                    lastX = event.getX();
                    musicLibraryView.dragBy(x);
                    super.dispatchTouchEvent(event);
                    return true;
                }

                if (isSwipingAlbum) {
                    final float x = event.getX() - lastX;
                    lastX = event.getX();
                    translateSwipeViews(x);

                    return true;
                }

                // No mode is active yet, so the total movement decides one. Example: slop 24, x
                // offset 5 and y offset -30 is a mostly vertical upward move past the slop and
                // starts the now-playing drag. A mostly horizontal move starts an album swipe when
                // it began on the album group, and otherwise a library drag only if it goes left.
                final float offsetX = event.getX() - downX;
                final float offsetY = event.getY() - downY;

                if (Math.abs(offsetX) < Math.abs(offsetY) && nowPlayingView.isHidden() && musicLibraryView.isOffScreen() && offsetY < 0 && Math.abs(offsetY) > mTouchSlop) {
                    isDraggingNowPlaying = true;

                    // The drawer is locked closed during the drag so it cannot open under the
                    // panel. Both release paths unlock it.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    nowPlayingView.showSlidingView();
                    nowPlayingView.setSlidingNowPlayingView(true);

                    final IPlayerService service = getPlayerService();
                    if (service != null) {
                        try {
                            ((LinearLayoutManager) nowPlayingView.getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(service.getQueueIndex(), 0);
                        } catch (Exception ignored) {}
                    }

                    return true;
                }

                if (Math.abs(offsetX) > Math.abs(offsetY) && nowPlayingView.isHidden() && musicLibraryView.isOffScreen() && Math.abs(offsetX) > mTouchSlop) {
                    if (isTouchSwipeCandidate) {
                        // An album swipe only starts when both neighbour covers are loaded.
                        // slideToNextSong and slideToPreviousSong pass the incoming bitmap to
                        // Palette.from, which needs a bitmap. Otherwise the gesture is ignored for
                        // good, because ignoreTouch is only cleared on UP or CANCEL.
                        if (leftBitmap == null || rightBitmap == null) {
                            ignoreTouch = true;
                            return super.dispatchTouchEvent(event);
                        }

                        isSwipingAlbum = true;

                        if (!isGlassTheme()) {
                            albumShadow.setAlpha(0);
                        }

                        return true;
                    }

                    if (offsetX < 0) {
                        isDraggingLibrary = true;

                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        musicLibraryView.makeVisible();
                        musicLibraryView.setSlidingMusicLibraryView(true);

                        return true;
                    }
                }

                break;
		}
		
		return super.dispatchTouchEvent(event);
	}

    @Override
    public void removeSongFromQueue(com.velmerix.music.model.Song s) {
        super.removeSongFromQueue(s);
        nowPlayingView.getAdapter().onSongDeleted(s);
    }

    /**
     * A color of -1 means "use the activity's current color", and that is only added while the
     * service is bound. The current timer is passed as date fields, with year -1 when none is set.
     * Service failures leave those fields out.
     */
    public void showSleepTimerDialog(int currentColor) {
        final boolean isGlassTheme = isGlassTheme();

        final Bundle arguments = new Bundle();

        arguments.putBoolean("glass_enabled", isGlassTheme);

        final IPlayerService service = getPlayerService();

        if (isGlassTheme) {
            if (currentColor == -1) {
                if (service != null) {
                    try {
                        arguments.putInt("color", this.currentColor);
                    } catch (Exception ignored) {}
                }
            } else {
                arguments.putInt("color", currentColor);
            }
        }

        if (service != null) {
            try {
                final DateTime dateTime = service.getSleepTimer();
                if (dateTime == null) {
                    arguments.putInt("year", -1);
                } else {
                    arguments.putInt("year", dateTime.getYear());
                    arguments.putInt("month", dateTime.getMonth());
                    arguments.putInt("day", dateTime.getDay());
                    arguments.putInt("hour", dateTime.getHour());
                    arguments.putInt("minute", dateTime.getMinute());
                    arguments.putInt("second", dateTime.getSecond());
                }
            } catch (Exception ignored) {}
        }

        final SleepTimerDialog dialog = new SleepTimerDialog();
        dialog.setArguments(arguments);
        dialog.show(getSupportFragmentManager(), "sleep_timer");
    }

    /**
     * Stores the queue for late listeners and forwards it at once if one is registered.
     */
    public void setQueue(ArrayList<FileItem> songs) {
        queueItems = songs;
        if (queueListener != null) {
            queueListener.onQueueChanged(songs);
        }
    }

    /**
     * Back closes the innermost layer first: drawer, library selection, library search, queue
     * selection, queue search, now playing (saving the queue), then the library. With nothing open
     * the task moves to the back instead of finishing.
     */
    @Override
	public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (musicLibraryView.isMultiSelectMode()) {
            musicLibraryView.getViewPagerAdapter().clearSelection();
            musicLibraryView.setMultiSelectMode(false);
            return;
        }

        if (musicLibraryView.getSearchBar().isVisible()) {
            musicLibraryView.getSearchBar().hide();
            return;
        }

        if (nowPlayingView.getAdapter().isSelectionMode()) {
            nowPlayingView.getAdapter().clearSelection();
            return;
        }

        if (nowPlayingView.getSearchBar().isVisible()) {
            final IPlayerService service = getPlayerService();
            if (service != null) {
                try {
                    // The list is told where to scroll once the search bar has hidden, so it
                    // returns to the playing song.
                    nowPlayingView.setScrollToPositionAfterSearchBarHidden(service.getQueueIndex());
                } catch (Exception ignored) {}
            }

            nowPlayingView.getSearchBar().hide();
            return;
        }

        if (nowPlayingView.isOpening()) {
            nowPlayingView.toggleSlide(false);
            final IPlayerService service2 = getPlayerService();
            if (service2 != null) {
                try {
                    service2.saveQueueIfDirty();
                } catch (Exception ignored) {}
            }
            return;
        }

        if (musicLibraryView.isOpenTarget()) {
            musicLibraryView.requestSlide(false);
            return;
        }

		moveTaskToBack(true);
	}

    /**
     * Sets up system bars per SDK level. The immersive layout, and with it the navigation bar
     * margins, is used only from O onwards. mHandler and the service thread are created before
     * loadPreferences and before the service can connect, because both post to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            immersiveMode = true;

            if (isSimpleLightTheme()) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (isSimpleLightTheme()) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (isSimpleLightTheme()) {
                window.setStatusBarColor(getResources().getColor(R.color.statusbarColorLightLollipop));
            } else {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }

        setContentView(R.layout.activity_player);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mHandler = new Handler();

        fastAlbumArtLoad = getIntent().getBooleanExtra("do_fast_album_art_load", true);

        if (savedInstanceState != null) {
            // A saved instance id is read before loadPreferences, which only falls back to the
            // preference when this is still null.
            lastSongId = savedInstanceState.getString(lastPlayedSongIdKey, "");
        }

        serviceThread = new HandlerThread("MyHandlerThread");
        serviceThread.start();
        serviceHandler = new Handler(serviceThread.getLooper());

        loadPreferences();
        setupClickListeners();
        observeLibrary();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The feedback menu item appears only when loadPreferences found enough launches without a
        // feedback request.
        if (feedbackEligible) {
            getMenuInflater().inflate(R.menu.player_activity_appbar, menu);
            menu.getItem(0).getIcon().setColorFilter(getAntiAppBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        }

        toolbar.getNavigationIcon().setColorFilter(getAntiAppBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

		return true;
	}

    @Override
	protected void onDestroy() {
        // Quitting the looper drops any fetch runnables still queued on the service thread.
        serviceThread.quit();

        mHandler.removeCallbacks(showColorRunnable);

		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				drawerLayout.openDrawer(GravityCompat.START);
				return true;
            case R.id.action_request_feedback:
                showFeedbackDialog();
                break;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onPause() {
        if (visualizerEnabled) {
            visualizerView.stop();
        }

		super.onPause();
	}

    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the current song as a path so a recreated activity can preload its cover in
		// loadPreferences.
		if (currentSong != null) {
            savedInstanceState.putString(lastPlayedSongIdKey, currentSong.getSongId().substring(10));
        }
		
		super.onSaveInstanceState(savedInstanceState);
	}

    /**
     * Queues the three track reads on the service thread, then reads play state, duration and
     * queue directly. The queue reloads only when the service's non-zero update stamp differs from
     * the list's, so reconnecting with an unchanged queue does not rebuild the list. An empty
     * queue ends in the no-songs dialog.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);

        serviceHandler.removeCallbacks(fetchSongRunnable);
        serviceHandler.post(fetchSongRunnable);
        serviceHandler.removeCallbacks(fetchNextSongRunnable);
        serviceHandler.post(fetchNextSongRunnable);
        serviceHandler.removeCallbacks(fetchPreviousSongRunnable);
        serviceHandler.post(fetchPreviousSongRunnable);

        final IPlayerService iPlayerService = getPlayerService();
        if (iPlayerService == null) return;
        try {
            final boolean isPlaying = iPlayerService.isPlaying();

            updatePlayPauseIcon(isPlaying);

            final int newDuration = iPlayerService.getDuration();
            if (newDuration != durationMs && newDuration > 0) {
                durationMs = newDuration;
                totalTimeView.setText(formatTime(durationMs));
                progressBar.setMax(durationMs);
            }

            final long playlistId = iPlayerService.getLastUpdated();
            if (playlistId != 0 && playlistId != nowPlayingView.getAdapter().getPlaylistId()) {
                final List<Song> paths = iPlayerService.getQueue();

                if (paths.isEmpty()) {
                    showNoSongsDialog();
                    return;
                }

                nowPlayingView.getAdapter().setSongs(paths, playlistId);

                if (iPlayerService.isShuffleEnabled()) {
                    shuffleEnabled = true;
                    nowPlayingView.getAdapter().setSongIds(true, iPlayerService.getShuffleOrder());
                } else {
                    shuffleEnabled = false;
                    nowPlayingView.getAdapter().setSongIds(false, null);
                }

                setShuffleIcon(shuffleEnabled);
                nowPlayingView.setEmptyState(false);
                nowPlayingView.getAdapter().notifyDataSetChanged();
            }

            // Clears the anchor, so the first tick after a reconnect reads the service position
            // instead of reusing an old estimate.
            progressStart = -1;
            progressStartTime = -1;

            if (isPlaying) {
                mHandler.removeCallbacks(progressTickRunnable);
                mHandler.post(progressTickRunnable);
            }

            if (visualizerEnabled) {
                visualizerView.setSessionActive(
                        iPlayerService.getAudioSessionId(),
                        isPlaying && !nowPlayingView.isOpening() && !musicLibraryView.isOpenTarget()
                );
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStart() {
        super.onStart();

        isStopped = false;
    }

    /**
     * Dismisses an open sheet, stops the ticker and saves the queue if it changed, while the
     * service is still reachable before the superclass stops.
     */
    @Override
    protected void onStop() {
        isStopped = true;

        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }

        mHandler.removeCallbacks(progressTickRunnable);

        final IPlayerService iPlayerService = getPlayerService();
        if (iPlayerService != null) {
            try {
                iPlayerService.saveQueueIfDirty();
            } catch (Exception ignored) {}
        }

        super.onStop();
    }

    /**
     * Once a track is prepared, its length and position are read on the service thread and applied
     * through syncPlaybackState.
     */
    @Override
    public void onMusicPrepared() {
        serviceHandler.removeCallbacks(fetchProgressRunnable);
        serviceHandler.post(fetchProgressRunnable);
    }

    /**
     * Restarts the ticker from a fresh service position each time playback starts.
     */
    @Override
    public void onMusicStarted() {
        updatePlayPauseIcon(true);

        progressStart = -1;
        progressStartTime = -1;
        mHandler.removeCallbacks(progressTickRunnable);
        mHandler.post(progressTickRunnable);

        super.onMusicStarted();
    }

    @Override
    public void onMusicPaused() {
        updatePlayPauseIcon(false);

        mHandler.removeCallbacks(progressTickRunnable);

        super.onMusicPaused();
    }

    /**
     * Only the visualizer needs the session id, so nothing is fetched when it is off.
     */
    @Override
    public void onAudioSessionIdChanged() {
        if (visualizerEnabled) {
            serviceHandler.removeCallbacks(fetchAudioSessionRunnable);
            serviceHandler.post(fetchAudioSessionRunnable);
        }
    }

    /**
     * A newly loaded track refreshes the centre song and both neighbours, the same way
     * onServiceConnected does.
     */
    @Override
    public void onMusicLoaded() {
        serviceHandler.removeCallbacks(fetchSongRunnable);
        serviceHandler.post(fetchSongRunnable);
        serviceHandler.removeCallbacks(fetchNextSongRunnable);
        serviceHandler.post(fetchNextSongRunnable);
        serviceHandler.removeCallbacks(fetchPreviousSongRunnable);
        serviceHandler.post(fetchPreviousSongRunnable);
    }

    /**
     * Tapping the floating controls closes whichever panel is open; now playing is checked first.
     */
    @Override
    public void onFloatingControlsClicked() {
        if (nowPlayingView.isOpening()) {
            nowPlayingView.slideTo(false);
        } else if (musicLibraryView.isOpenTarget()) {
            musicLibraryView.animateSlide(false);
        }
    }

    /**
     * Rotation recomputes the navigation bar margins and library insets, since the bar can move to
     * another side. Nothing is done while stopped or without the immersive layout.
     */
    @Override
    public void onDisplayRotated() {
        if (isStopped) return;
        if (immersiveMode) {
            applyWindowInsetMargins();

            final int inset = getScreenInset();
            final int position = getNavBarPosition();

            final int insetLeft = position == 2 ? inset : 0;
            final int insetRight = position == 1 ? inset : 0;
            final int insetBottom = position == 0 ? inset : 0;

            musicLibraryView.setInsets(insetLeft, insetRight, insetBottom, getFloatingControlsHeight());
        }
    }

    /**
     * Reloads the list only when the service's update stamp is new, then checks the neighbour
     * covers again whether or not it reloaded.
     */
    @Override
    public void onNowPlayingListChanged() {
        final IPlayerService iPlayerService = getPlayerService();

        if (iPlayerService != null) {
            try {
                final long playlistId = iPlayerService.getLastUpdated();
                if (playlistId != 0 && playlistId != nowPlayingView.getAdapter().getPlaylistId()) {
                    final List<Song> paths = iPlayerService.getQueue();

                    if (paths.isEmpty()) {
                        showNoSongsDialog();
                        return;
                    }

                    nowPlayingView.getAdapter().setSongs(paths, iPlayerService.getLastUpdated());

                    if (iPlayerService.isShuffleEnabled()) {
                        shuffleEnabled = true;
                        nowPlayingView.getAdapter().setSongIds(true, iPlayerService.getShuffleOrder());
                    } else {
                        shuffleEnabled = false;
                        nowPlayingView.getAdapter().setSongIds(false, null);
                    }

                    setShuffleIcon(shuffleEnabled);
                    nowPlayingView.getAdapter().notifyDataSetChanged();
                    nowPlayingView.setEmptyState(false);
                }
            } catch (Exception ignored) {}
        }

        loadNextSongCover();
        loadPreviousSongCover();
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void showSelectionActions() {
        showNewPlaylistForItems(
                9,
                nowPlayingView.getAdapter().getSongs(),
                currentColor
        );
    }

    /**
     * Opens the options sheet for the selected queue songs, or shows a toast when none are
     * selected. Any chosen option clears the selection first, and each action then goes to the
     * service or a dialog.
     */
    public void showSelectedSongsSheet() {
        final ArrayList<Song> selectedItems = nowPlayingView.getAdapter().getSelectedSongs();

        if (selectedItems.isEmpty()) {
            Toast.makeText(this, R.string.select_one_or_more_songs, Toast.LENGTH_SHORT).show();
            return;
        }

        actionSheet = new OptionsBottomSheet();

        final Bundle arguments = new Bundle();
        arguments.putBoolean("glass_enabled", isGlassTheme());
        if (isGlassTheme()) {
            arguments.putInt("color", currentColor);
        }
        arguments.putInt("purpose", 8);
        arguments.putParcelableArrayList("items", selectedItems);

        actionSheet.setArguments(arguments);

        actionSheet.setListener(new OptionsBottomSheet.OptionSelectedListener() {
            public void onOptionSelected(int optionId, Object item) {
                nowPlayingView.getAdapter().clearSelection();

                final ArrayList<Song> playerSongs = (ArrayList<Song>) item;

                switch (optionId) {
                    case R.id.option_play_next:
                        final IPlayerService service = getPlayerService();
                        if (service == null) return;
                        try {
                            service.moveSongsAfterCurrent(playerSongs);
                        } catch (Exception ignored) {}
                        break;
                    case R.id.option_add_to_playlist:
                        showAddItemsToPlaylist(
                                8,
                                playerSongs,
                                currentColor
                        );
                        break;
                    case R.id.option_delete:
                        final DeletePlaylistDialog dialog = new DeletePlaylistDialog();

                        final Bundle arguments = new Bundle();
                        arguments.putBoolean("glass_enabled", isGlassTheme());
                        if (isGlassTheme()) {
                            arguments.putInt("color", currentColor);
                        }
                        arguments.putInt("purpose", 8);
                        arguments.putParcelableArrayList("items", playerSongs);
                        dialog.setArguments(arguments);

                        dialog.show(getSupportFragmentManager(), "delete_dialog");
                        break;
                    case R.id.option_remove_from_queue:
                        final IPlayerService service1 = getPlayerService();
                        if (service1 == null) return;
                        try {
                            service1.removeSongs(playerSongs, true);
                        } catch (Exception ignored) {}
                        break;
                }
            }
        });

        actionSheet.show(getSupportFragmentManager(), "modal_bottom_sheet");
    }

    /**
     * Once this is set, loadPreferences stops counting launches and never makes the feedback item
     * available again.
     */
    public void markFeedbackRequested() {
        getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("feedback_requested", true)
                .apply();
    }

    /**
     * Both answers mark feedback as requested. Yes also opens an email app when one can take the
     * intent, and otherwise shows a toast. Glass theme gives the dialog a tinted background inset
     * 16 dp on each side.
     */
    public void showFeedbackPrompt() {
        final AlertDialog feedbackDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.tell_us_why_unhappy)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        markFeedbackRequested();

                        final Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:feedback@musicplayer.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Sample Music Player");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(PlayerActivity.this, R.string.no_email_apps, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        markFeedbackRequested();
                    }
                })
                .create();

        if (isGlassTheme()) {
            final Resources resources = getResources();
            final int horizontalOffset = resources.getDimensionPixelSize(R.dimen.sixteen_dp);

            feedbackDialog.getWindow().setBackgroundDrawable(
                    new GlassBackgroundDrawable(
                            new ThemeColorResolver(resources).setColor(currentColor),
                            horizontalOffset, 0, horizontalOffset, 0
                    )
            );
        }

        feedbackDialog.show();
    }

    /**
     * Both answers mark feedback as requested. Yes tries the store app link first and falls back
     * to the web page when no activity handles it.
     */
    public void showReviewPrompt() {
        final AlertDialog reviewDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.play_store_review_request)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        markFeedbackRequested();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.example.musicplayer")));
                        } catch (ActivityNotFoundException unexpected) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicplayer")));
                        }
                    }
                })
                .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        markFeedbackRequested();
                    }
                })
                .create();

        if (isGlassTheme()) {
            final Resources resources = getResources();
            final int horizontalOffset = resources.getDimensionPixelSize(R.dimen.sixteen_dp);

            reviewDialog.getWindow().setBackgroundDrawable(
                    new GlassBackgroundDrawable(
                            new ThemeColorResolver(resources).setColor(currentColor),
                            horizontalOffset, 0, horizontalOffset, 0
                    )
            );
        }

        reviewDialog.show();
    }

    public void refreshLibraryPager() {
        musicLibraryView.getViewPagerAdapter().refreshArtists();
    }

}
