package com.velmerix.music.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.media.session.MediaButtonReceiver;

import com.velmerix.music.IPlayerService;
import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.ArtResolver;
import com.velmerix.music.artwork.ArtworkDecoder;
import com.velmerix.music.artwork.ColorPalette;
import com.velmerix.music.database.PlaylistRepository;
import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;
import com.velmerix.music.media.AlbumArtLoader;
import com.velmerix.music.model.DateTime;
import androidx.palette.graphics.Palette;
import com.velmerix.music.provider.MyAppWidgetProvider;
import com.velmerix.music.util.ListUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

public class PlayerService extends androidx.lifecycle.LifecycleService implements AudioManager.OnAudioFocusChangeListener,
        com.google.android.exoplayer2.analytics.AnalyticsListener, com.google.android.exoplayer2.Player.EventListener {
    /**
     * Created in onCreate only when storage read permission is granted. saveQueue, saveLastPlayed,
     * observeSongs and CleanPlaylistsTask all go through it.
     */
    private PlaylistRepository database;
    private boolean showAlbumArt = true;
    private boolean pauseOnUnplug = true;
    private boolean duckingEnabled = true;
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.SimpleExoPlayer player;
    private boolean headsetUnplugged = false;
    private boolean bound = false;
    private ControlReceiver controlReceiver;
    private volatile boolean foreground = false;
    /**
     * Built with the looper of the thread that constructs the service. Binder runnables, effect
     * setup retries, sleep timer polling, the fade-in and the delayed stop all run on it, so they
     * never overlap one another.
     */
    private Handler mHandler = new Handler();
    private boolean loaded = false;
    /**
     * Each snapshot field below is written by exactly one kind of runnable just before its latch
     * counts down, and read by the matching binder method after await returns. They are volatile
     * so the binder thread sees that write. Sharing them between callers works only because lock
     * lets a single post-and-wait exchange run at a time.
     */
    private volatile Song currentSongSnapshot;
    private volatile Song previousSnapshot;
    private volatile Song nextSnapshot;
    private volatile int positionSnapshot;
    private volatile List<String> shuffleOrderSnapshot;
    private volatile List<Song> songsSnapshot;
    private volatile int repeatModeSnapshot;
    private volatile boolean foregroundSnapshot;
    private volatile boolean playingSnapshot;
    private volatile long lastUpdatedSnapshot;
    private volatile int queueIndexSnapshot;
    private volatile int durationSnapshot;
    private volatile boolean shuffleSnapshot;
    /**
     * Filled by the getter runnables from the live Equalizer, so they hold whatever the last query
     * returned until the next query.
     */
    private volatile int presetCount;
    private volatile String presetNameSnapshot;
    private volatile int eqPresetSnapshot;
    private short bassBoostStrength;
    private volatile int maxBandLevel;
    private volatile int minBandLevel;
    private volatile int bandCount;
    private volatile int centerFreq;
    private volatile int bandLevelSnapshot;
    private short virtualizerStrength;
    private volatile int bassBoostSnapshot;
    private volatile int reverbPresetSnapshot;
    private volatile int virtualizerSnapshot;
    private volatile int colorSnapshot;
    private volatile DateTime sleepTimeSnapshot;
    /**
     * Queue in its unshuffled order. Every entry's id carries the counter prefix, so the same
     * MediaStore song can appear more than once with distinct ids.
     */
    private List<Song> songs = new ArrayList<>();
    /**
     * Indexes the entries in songs by their prefixed id. Shuffle lookups in getCurrentSong and its
     * neighbours go through it, so it must be updated whenever an entry is added or removed.
     */
    private Map<String, Song> songMap = new HashMap<>();
    /**
     * Prefixed ids in shuffled play order. While shuffle is on it has one id per entry in songs,
     * and queueIndex indexes this list instead of songs.
     */
    private List<String> shuffleOrder = new ArrayList<>();
    /**
     * Uptime in milliseconds of the last queue change. Clients poll it through getLastUpdated to
     * tell whether their copy of the queue is stale.
     */
    private long lastUpdated = 0L;
    /**
     * Starts at 10^9 = 1000000000, the smallest 10-digit number, so each incremented value used as
     * a prefix has 10 digits and substring(10) removes exactly that prefix.
     */
    private int idCounter = Double.valueOf(Math.pow(10.0, 9.0)).intValue();
    /**
     * Set by queue edits that have not been written yet. saveQueue clears it, and saveIfDirty
     * writes only while it is set.
     */
    private boolean queueDirty = false;
    /**
     * MediaStore songs keyed by plain id, filled by LoadCursorTask. It stays null until the first
     * query finishes, which is why observeSongs and refreshMetadata check for null before using
     * it.
     */
    private Map<String, com.velmerix.music.model.Song> libraryMap = null;
    /**
     * Position of the current entry: an index into shuffleOrder while shuffle is on, into songs
     * otherwise. Restored from "last_played_song_index" in onCreate.
     */
    private int queueIndex = 0;
    /**
     * Offset in milliseconds for the first load after start-up, restored from
     * "last_played_progress". syncLibrary resets it to 0 when the current entry is dropped.
     */
    private int resumePosition = 0;
    private volatile boolean shuffle = false;
    /**
     * Cycles 0, 1, 2. With 1, getUpcomingSong returns the current entry and
     * onPositionDiscontinuity stays put. With 0, preloadNext stops at the last entry and wrapping
     * past the end pauses. With 2, the queue wraps without pausing.
     */
    private int repeatMode = 0;
    /**
     * Gates startPlayback. loadSong and the skips set TRANSITIONING, STATE_READY turns that into
     * READY, and pause sets PAUSED.
     */
    private PlaybackState playbackState = PlaybackState.UNKNOWN;
    /**
     * The wish to play rather than the player's actual state. It can be true while nothing plays,
     * for example when handleAction sets it before a skip so that loadSong starts the next track.
     */
    private boolean playing = false;
    /**
     * True only during a transient focus loss. Both ControlReceiver and stopRunnable skip stopSelf
     * while it is set, so the service stays alive to resume when focus returns.
     */
    private boolean focusLost = false;
    private boolean receiverRegistered = false;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int artSize;
    private MediaSessionCompat mediaSession;
    private MediaMetadataCompat.Builder metadataBuilder;
    private PlaybackStateCompat.Builder stateBuilder;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    /**
     * Set only after eqRunnable has attached and configured all four effects. Code outside the
     * binder runnables checks it before touching bassBoost or virtualizer.
     */
    private boolean eqReady = false;
    /**
     * Preferences are read on the first successful effect setup only. Later setups for a new audio
     * session reapply the in-memory values instead.
     */
    private boolean eqPrefsLoaded = false;
    /**
     * Stays -1 until onCreate reports the player's session through onAudioSessionIdChanged.
     */
    private int audioSessionId = -1;
    /**
     * Band count taken from the first equalizer built. It bounds the band loops in eqRunnable,
     * SetEqPreset and SaveCustomEqPreset.
     */
    private int savedBandCount = 0;
    /**
     * A value of 0 or more is a built-in preset index; -1 means custom band levels. The default of
     * -2 read from empty preferences also takes the band-level path, because every negative value
     * does.
     */
    private int eqPreset;
    private short reverbPreset = 0;
    /**
     * Band index to level, set by SetBandLevel or loaded from preferences. eqRunnable reapplies
     * these when a new audio session replaces the equalizer.
     */
    private Map<Integer, Short> bandLevels = new HashMap<>();
    private Bitmap albumArt;
    private ColorPalette artCache;
    private MediaSessionCompat.Token sessionToken;
    private PendingIntent contentIntent;
    /**
     * Holds the current source plus at most one preloaded upcoming source. loadSong rebuilds it,
     * and preloadNext and updatePlaylistWindow trim it.
     */
    private com.google.android.exoplayer2.source.ConcatenatingMediaSource playlist;
    /**
     * True while the notification should be kept up to date. ACTION_CLOSE and pause(true, …) clear
     * it; updateNotification and the session skips set it.
     */
    private boolean showNotification = false;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private final int notificationId = 1;
    /**
     * Records a skip that arrived while the queue was empty. observeSongs replays it once the
     * queue has loaded.
     */
    private boolean pendingNext = false;
    private boolean pendingPrevious = false;
    /**
     * Plain MediaStore id of the current entry, with the prefix removed. It is saved as
     * "last_played_song_id" and checked against libraryMap by LoadCursorTask.
     */
    private String currentSongId;
    /**
     * Each fresh start sets the volume to normalVolume (0.0) and fades in from there. Ducking
     * drops the volume to duckVolume (0.5).
     */
    private float duckVolume = 0.5f;
    private float normalVolume = 0.0f;
    /**
     * Set by every setVolume call and cleared only when the fade reaches 1. Because ducking also
     * goes through setVolume, a focus regain after ducking finds it set and restarts the ramp.
     */
    private boolean fadingIn = false;
    /**
     * Marks a duck-type focus loss, so the next focus gain clears the flag instead of sending a
     * play request.
     */
    private boolean resumeAfterDuck = false;
    /**
     * Set before each reload. startPlayback consumes it to start the fade exactly once per load.
     */
    private boolean needsPrepare = true;
    /**
     * False from each reload until STATE_READY. The position and duration snapshots report -1
     * while it is false.
     */
    private boolean prepared = false;
    /**
     * Set by requestMetadataRefresh. syncLibrary calls refreshMetadata only while it is set, and
     * refreshMetadata clears it once it has applied a title or artist change.
     */
    private boolean metadataSynced = false;
    private Cursor cursor;
    private ArtResolver artResolver;
    private int accentColor;

    // Prefixes every id with a 10-digit counter so that the same song can appear in the queue more than once.
    private Map<String, String> assignUniqueIds() {
        // Maps each plain id to the prefixed id it was given. observeSongs uses it to turn saved
        // plain shuffle ids back into queue ids; if a plain id occurs twice, the later prefix is
        // the one stored.
        Map<String, String> originalIds = new HashMap<>();
        for (Song song : songs) {
            String originalId = song.getSongId();
            idCounter++;
            // Example: idCounter 1000000000 and id "42" give idCounter 1000000001 and the new id
            // "100000000142", and substring(10) recovers "42".
            String newId = idCounter + originalId;
            originalIds.put(originalId, newId);
            // The Song objects are changed in place, so any other holder of the same list sees the
            // prefixed ids too.
            song.setSongId(newId);
        }
        return originalIds;
    }

    /**
     * Keys entries by their current, normally prefixed, id. With duplicate ids the later entry
     * wins, which is why the queue ids are made unique before indexing.
     */
    public static Map<String, Song> indexById(List<Song> songList) {
        Map<String, Song> indexed = new HashMap<>();
        for (Song song : songList) {
            indexed.put(song.getSongId(), song);
        }
        return indexed;
    }

    /**
     * Rebuilds all four effects on the current audioSessionId and restores their settings.
     * scheduleEqSetup posts it whenever the player reports a new session.
     */
    private Runnable eqRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Effects bound to the previous session are released before new ones are attached.
                // An earlier run may have stopped partway, so each effect is checked on its own.
                if (equalizer != null) {
                    equalizer.release();
                }
                if (bassBoost != null) {
                    bassBoost.release();
                }
                if (virtualizer != null) {
                    virtualizer.release();
                }
                if (presetReverb != null) {
                    presetReverb.release();
                }
                // The same priority is passed to all four effects.
                int priority = 100;
                equalizer = new Equalizer(priority, audioSessionId);
                bassBoost = new BassBoost(priority, audioSessionId);
                virtualizer = new Virtualizer(priority, audioSessionId);
                presetReverb = new PresetReverb(priority, audioSessionId);
                equalizer.setEnabled(true);
                bassBoost.setEnabled(true);
                virtualizer.setEnabled(true);
                presetReverb.setEnabled(true);
                // The first successful run reads the saved effect settings. Every later run reuses
                // the fields filled here, so preference edits made only on disk are not picked up
                // again.
                if (!eqPrefsLoaded) {
                    SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
                    eqPreset = prefs.getInt("current_eq_preset", -2);
                    // The band count from the first equalizer is kept and reused by later runs,
                    // GetBandCount and SaveCustomEqPreset.
                    savedBandCount = equalizer.getNumberOfBands();
                    // A saved built-in preset takes precedence. Otherwise each band's saved level
                    // is applied and also copied into bandLevels, so later runs can reapply it
                    // without rereading preferences.
                    if (eqPreset >= 0) {
                        equalizer.usePreset((short) eqPreset);
                    } else {
                        for (int i = 0; i < savedBandCount; i++) {
                            short level = (short) prefs.getInt("eq_band_level_for_" + i, 0);
                            bandLevels.put(i, level);
                            equalizer.setBandLevel((short) i, level);
                        }
                    }
                    bassBoostStrength = (short) prefs.getInt("bass_boost_strength", 0);
                    virtualizerStrength = (short) prefs.getInt("virtualizer_strength", 0);
                    reverbPreset = (short) prefs.getInt("current_preset_reverb", 0);
                    eqPrefsLoaded = true;
                } else {
                    // A later run, after a session change, reapplies the preset or the remembered
                    // levels. Bands never set default to level 0.
                    if (eqPreset >= 0) {
                        equalizer.usePreset((short) eqPreset);
                    } else {
                        for (int i = 0; i < savedBandCount; i++) {
                            short level = bandLevels.containsKey(i) ? bandLevels.get(i) : (short) 0;
                            equalizer.setBandLevel((short) i, level);
                        }
                    }
                }
                // Strengths and the reverb preset are applied on every run, because the effect
                // objects were just recreated.
                bassBoost.setStrength(bassBoostStrength);
                virtualizer.setStrength(virtualizerStrength);
                presetReverb.setPreset(reverbPreset);
                // Set only after everything above has succeeded, so a run that throws partway
                // leaves eqReady as it was.
                eqReady = true;
            } catch (Exception ex) {
                // Any failure, whether creating an effect or applying a setting, retries the whole
                // run after 1 s. Effects left from the failed attempt are released at the start of
                // the retry.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Set by startPlayback when it has to wait, and consumed in onPlayerStateChanged on
     * STATE_READY to start playback then.
     */
    private boolean playWhenReady = false;
    /**
     * Every method follows the same exchange: hold lock, post a runnable to mHandler, block until
     * that runnable counts the latch down, then read the snapshot it wrote. The caller returns
     * only after the handler's thread has run the posted work, so each change is visible to the
     * next call.
     */
    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
        @Override
        public void selectSong(String mediaId) {
            // lock keeps one exchange in flight, so a second caller cannot overwrite a shared
            // snapshot field before the first one reads it.
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SelectSong runnable = new SelectSong(latch, mediaId);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void selectSongByQueueId(String queueId) {
            // The queue id arrives with its 10-digit prefix. For example, "100000000142" becomes
            // "42", the plain id that selectSong compares against.
            String id = queueId.substring(10);
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SelectSong runnable = new SelectSong(latch, id);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void removeSong(Song song, boolean notify) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                RemoveSongItem runnable = new RemoveSongItem(latch, song, notify);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void removeSongs(List<Song> songList, boolean notify) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                RemoveSongs runnable = new RemoveSongs(latch, songList, notify);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setPlaying(boolean playing) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetPlaying runnable = new SetPlaying(latch, playing);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void togglePlayback(boolean removeNotification) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                TogglePlayback runnable = new TogglePlayback(latch, removeNotification);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setLockscreenArt(boolean enabled) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetLockscreenArt runnable = new SetLockscreenArt(latch, enabled);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setPauseOnUnplug(boolean enabled) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetPauseOnUnplug runnable = new SetPauseOnUnplug(latch, enabled);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setDuckingEnabled(boolean enabled) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetDuckingEnabled runnable = new SetDuckingEnabled(latch, enabled);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setBandLevel(int band, int level) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetBandLevel runnable = new SetBandLevel(latch, band, level);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void saveBandLevel(int band, int level) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SaveBandLevel runnable = new SaveBandLevel(latch, band, level);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setSleepTimer(int hours, int minutes) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetSleepTimer runnable = new SetSleepTimer(latch, hours, minutes);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void removeSongByMediaId(Song song, boolean notify) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                RemoveSongByMediaId runnable = new RemoveSongByMediaId(latch, song, notify);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void playListAt(List<Song> songList, int startIndex) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                PlayListAt runnable = new PlayListAt(latch, songList, startIndex);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void enqueueNext(Song song) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                EnqueueNext runnable = new EnqueueNext(latch, song);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void moveSongAfterCurrent(Song song) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                MoveSongAfterCurrent runnable = new MoveSongAfterCurrent(latch, song);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void addSong(Song song) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                AddSong runnable = new AddSong(latch, song);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public int getBandLevel(int band) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetBandLevel runnable = new GetBandLevel(latch, band);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Read through the live equalizer, so the value reflects any preset applied since
                // the level was last set.
                return bandLevelSnapshot;
            }
        }

        @Override
        public void setBassBoostStrength(int strength) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetBassBoostStrength runnable = new SetBassBoostStrength(latch, strength);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setVirtualizerStrength(int strength) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetVirtualizerStrength runnable = new SetVirtualizerStrength(latch, strength);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void setReverbPreset(int preset) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetReverbPreset runnable = new SetReverbPreset(latch, preset);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public String getPresetName(int preset) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetPresetName runnable = new GetPresetName(latch, preset);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return presetNameSnapshot;
            }
        }

        @Override
        public void setEqPreset(int preset) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetEqPreset runnable = new SetEqPreset(latch, preset);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public int getCenterFreq(int band) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetCenterFreq runnable = new GetCenterFreq(latch, band);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return centerFreq;
            }
        }

        @Override
        public int getAudioSessionId() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetAudioSession runnable = new GetAudioSession(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Filled from audioSessionId, which is -1 before the player reports its session.
                return audioSessionIdSnapshot;
            }
        }

        @Override
        public void moveQueueItem(String mediaId, int position) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                MoveQueueItem runnable = new MoveQueueItem(latch, mediaId, position);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void shufflePlay(List<Song> songList) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                ShufflePlay runnable = new ShufflePlay(latch, songList);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void moveSongsAfterCurrent(List<Song> songList) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                MoveSongsAfterCurrent runnable = new MoveSongsAfterCurrent(latch, songList);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void insertSongsAfterCurrent(List<Song> songList) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                InsertSongsAfterCurrent runnable = new InsertSongsAfterCurrent(latch, songList);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public boolean isForeground() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                IsForegroundSnapshot runnable = new IsForegroundSnapshot(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return foregroundSnapshot;
            }
        }

        @Override
        public void seekTo(int progress) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SeekTo runnable = new SeekTo(latch, progress);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void appendSongs(List<Song> songList) {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                AppendSongs runnable = new AppendSongs(latch, songList);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void saveBassBoostStrength() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SaveBassBoostStrength runnable = new SaveBassBoostStrength(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void saveVirtualizerStrength() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SaveVirtualizerStrength runnable = new SaveVirtualizerStrength(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public int getAccentColor() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetColor runnable = new GetColor(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return colorSnapshot;
            }
        }

        @Override
        public DateTime getSleepTimer() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SleepTimeQuery runnable = new SleepTimeQuery(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return sleepTimeSnapshot;
            }
        }

        @Override
        public boolean isShuffleEnabled() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                IsShuffleEnabled runnable = new IsShuffleEnabled(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return shuffleSnapshot;
            }
        }

        @Override
        public List<Song> getQueue() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetSongList runnable = new GetSongList(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // The list returned is a fresh copy made on the handler thread, but the Song
                // objects in it are shared with the live queue.
                return songsSnapshot;
            }
        }

        @Override
        public List<String> getShuffleOrder() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetShuffleOrder runnable = new GetShuffleOrder(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return shuffleOrderSnapshot;
            }
        }

        @Override
        public int getQueueIndex() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetQueueIndex runnable = new GetQueueIndex(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return queueIndexSnapshot;
            }
        }

        @Override
        public Song getCurrentTrack() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetCurrentSong runnable = new GetCurrentSong(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Null while the queue is empty.
                return currentSongSnapshot;
            }
        }

        @Override
        public Song getPreviousSong() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetPreviousSong runnable = new GetPreviousSong(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return previousSnapshot;
            }
        }

        @Override
        public Song getNextSong() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetNextSong runnable = new GetNextSong(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return nextSnapshot;
            }
        }

        @Override
        public long getLastUpdated() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetLastUpdated runnable = new GetLastUpdated(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return lastUpdatedSnapshot;
            }
        }

        @Override
        public int getPosition() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetPositionSnapshot runnable = new GetPositionSnapshot(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Milliseconds, or -1 before the current source is ready or when the player
                // reports no time.
                return positionSnapshot;
            }
        }

        @Override
        public int getDuration() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetDurationSnapshot runnable = new GetDurationSnapshot(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Milliseconds; -1 before the source is ready and 0 when the player reports no
                // duration.
                return durationSnapshot;
            }
        }

        @Override
        public boolean isPlaying() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetPlayingSnapshot runnable = new GetPlayingSnapshot(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Taken from player.getPlayWhenReady(), not from the playing flag, so a recorded
                // but deferred wish to play still reports false.
                return playingSnapshot;
            }
        }

        @Override
        public void saveQueueIfDirty() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SaveQueueIfDirty runnable = new SaveQueueIfDirty(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void playPrevious() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                PlayPrevious runnable = new PlayPrevious(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void playNext() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                PlayNext runnable = new PlayNext(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public void toggleShuffle() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                ToggleShuffle runnable = new ToggleShuffle(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public int cycleRepeatMode() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                CycleRepeatMode runnable = new CycleRepeatMode(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Returns the new mode after one step of the 0, 1, 2 cycle.
                return repeatModeSnapshot;
            }
        }

        @Override
        public void requestMetadataRefresh() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SetMetadataFlag runnable = new SetMetadataFlag(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

        @Override
        public int getPresetCount() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetPresetCount runnable = new GetPresetCount(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return presetCount;
            }
        }

        @Override
        public int getEqPreset() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetEqPreset runnable = new GetEqPreset(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return eqPresetSnapshot;
            }
        }

        @Override
        public int getMaxBandLevel() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetMaxBandLevel runnable = new GetMaxBandLevel(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return maxBandLevel;
            }
        }

        @Override
        public int getMinBandLevel() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetMinBandLevel runnable = new GetMinBandLevel(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return minBandLevel;
            }
        }

        @Override
        public int getBandCount() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetBandCount runnable = new GetBandCount(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                // Before the effects are ready this reports 5 rather than a count read from an
                // equalizer.
                return bandCount;
            }
        }

        @Override
        public int getBassBoostStrength() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetBassBoostStrength runnable = new GetBassBoostStrength(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return bassBoostSnapshot;
            }
        }

        @Override
        public int getVirtualizerStrength() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetVirtualizerStrength runnable = new GetVirtualizerStrength(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return virtualizerSnapshot;
            }
        }

        @Override
        public int getReverbPreset() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                GetReverbPreset runnable = new GetReverbPreset(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
                return reverbPresetSnapshot;
            }
        }

        @Override
        public void saveCustomEqPreset() {
            synchronized (lock) {
                CountDownLatch latch = new CountDownLatch(1);
                SaveCustomEqPreset runnable = new SaveCustomEqPreset(latch);
                mHandler.post(runnable);
                try {
                    latch.await();
                } catch (InterruptedException ex) {
                }
            }
        }

    };

    /**
     * Converts sleepTimer into a DateTime snapshot, or null when no timer is set.
     */
    private class SleepTimeQuery implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SleepTimeQuery(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            if (sleepTimer != null) {
                // Calendar.MONTH is zero-based, and the value is passed on unchanged.
                PlayerService.this.sleepTimeSnapshot = new DateTime(sleepTimer.get(Calendar.YEAR),
                        sleepTimer.get(Calendar.MONTH),
                        sleepTimer.get(Calendar.DAY_OF_MONTH),
                        sleepTimer.get(Calendar.HOUR_OF_DAY),
                        sleepTimer.get(Calendar.MINUTE),
                        sleepTimer.get(Calendar.SECOND));
            } else {
                PlayerService.this.sleepTimeSnapshot = null;
            }
            latch.countDown();
        }
    }

    private class GetColor implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetColor(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // accentColor is refreshed from the current artwork each time art is loaded, and
            // starts from the "current_color" preference.
            PlayerService.this.colorSnapshot = PlayerService.this.accentColor;
            latch.countDown();
        }
    }

    private class SetLockscreenArt implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private boolean enabled;

        SetLockscreenArt(java.util.concurrent.CountDownLatch latch, boolean enabled) {
            this.latch = latch;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            PlayerService.this.showAlbumArt = enabled;
            // updateNotification reads title and artist from the current song, so it is skipped
            // while the queue is empty.
            if (getCurrentSong() != null) {
                PlayerService.this.updateNotification(false);
            }
            latch.countDown();
        }
    }

    private class SetPauseOnUnplug implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private boolean enabled;

        SetPauseOnUnplug(java.util.concurrent.CountDownLatch latch, boolean enabled) {
            this.latch = latch;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            PlayerService.this.pauseOnUnplug = enabled;
            latch.countDown();
        }
    }

    private class SetDuckingEnabled implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private boolean enabled;

        SetDuckingEnabled(java.util.concurrent.CountDownLatch latch, boolean enabled) {
            this.latch = latch;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            PlayerService.this.duckingEnabled = enabled;
            latch.countDown();
        }
    }

    /**
     * Pushes the current song's art and text into both the notification and the media session
     * metadata. It requires a non-null current song. The argument chooses between startForeground,
     * which promotes the service, and a plain notify.
     */
    private void updateNotification(boolean playWhenReady) {
        Song song = getCurrentSong();

        // The middle button shows pause while playing and play otherwise.
        int fg_id = playing ? R.drawable.ic_notification_pause : R.drawable.ic_notification_play;
        notificationBuilder
                .setLargeIcon(albumArt)
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setSubText(song.getAlbum());

        long actionCode = playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY;

        // Index 1 is the middle of the three actions added in onCreate (previous, play, next), so
        // only the play/pause slot is replaced.
        notificationBuilder.mActions.set(1, new androidx.core.app.NotificationCompat.Action(
                fg_id, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, actionCode)));

        // Set the metadata for the currently playing track.
        MediaMetadataCompat metadata = metadataBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getAlbum())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        showAlbumArt ? albumArt : null)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        showAlbumArt ? "content://media/external/audio/media/" +
                                song.getSongId() + "/albumart" : null)
                .build();

        // The session is re-activated on every update, so controllers keep seeing it after a
        // pause.
        mediaSession.setMetadata(metadata);
        mediaSession.setActive(true);
        showNotification = true;

        // foreground tracks the promotion, and stopRunnable reads it when deciding whether to
        // stop.
        if (playWhenReady) {
            startForeground(notificationId, notificationBuilder.build());
            foreground = true;
        } else {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Handles the notification's delete intent, headphone unplug and headset plug events
     * registered in onCreate.
     */
    public class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                // Fired when the notification is dismissed. The service stops itself only when
                // nothing is bound, the platform is older than O and focus is not transiently
                // lost; otherwise only the flag is cleared.
                case ACTION_CLOSE:
                    PlayerService.this.showNotification = false;
                    if (bound || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || focusLost) {
                        break;
                    }
                    PlayerService.this.stopSelf();
                    break;
                // Pauses, giving up focus but keeping the notification, when audio is about to
                // move to the speaker.
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    if (pauseOnUnplug) {
                        PlayerService.this.pause(false, true);
                    }
                    break;
                case Intent.ACTION_HEADSET_PLUG:
                    // The "state" extra is 1 for plugged. On plug, the effect strengths are
                    // reapplied if the effects are ready.
                    boolean plugged = intent.getIntExtra("state", 0) == 1;
                    if (plugged) {
                        PlayerService.this.headsetUnplugged = false;
                        if (eqReady) {
                            bassBoost.setStrength(bassBoostStrength);
                            virtualizer.setStrength(virtualizerStrength);
                        }
                    } else {
                        PlayerService.this.headsetUnplugged = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets only the flag. Nothing is started or stopped, so the change takes effect on the next
     * load or toggle.
     */
    private void setPlaying(boolean b) {
        PlayerService.this.playing = b;
    }

    /**
     * Does nothing when player.getPlayWhenReady() is true. The playing flag is still set on the early paths, so
     * a later load will start.
     */
    private void startPlayback(boolean showNotification) {
        if (player.getPlayWhenReady()) {
            return;
        }
        // Before the current song is ready, only the wish to play is recorded. onPlayerStateChanged calls back here
        // on STATE_READY.
        if (!playing && (playbackState == PlaybackState.UNKNOWN ||
                playbackState == PlaybackState.TRANSITIONING)) {
            playing = true;
            playWhenReady = true;
            return;
        }
        // With an empty queue there is nothing to prepare, so only the wish to play is kept for a
        // later load.
        if (songs.isEmpty()) {
            playing = true;
            return;
        }
        playing = true;
        // Only the first start after a load sets the volume to normalVolume and starts the fade. A
        // resume after a pause keeps the current volume.
        if (needsPrepare) {
            needsPrepare = false;
            setVolume(normalVolume);
            startFadeIn();
        }
        player.setPlayWhenReady(true);
        // Strengths are reapplied on every start, as on headset plug.
        if (eqReady) {
            bassBoost.setStrength(bassBoostStrength);
            virtualizer.setStrength(virtualizerStrength);
        }
        broadcast("MUSIC_STARTED");
        // Position 0 and speed 1.0 are reported. The allowed actions switch from PLAY to PAUSE.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                0L, 1.0F).setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PAUSE).build());
        if (showNotification) {
            updateNotification(true);
        }
        // Devices from O on request focus with the AudioFocusRequest built in onCreate; older
        // devices use the stream-based call with this service as listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        broadcastPlaybackState(true);
    }

    /**
     * Chooses by the player's own play-when-ready flag rather than the playing field.
     */
    private void togglePlayback(boolean removeNotification) {
        if (player.getPlayWhenReady()) {
            pause(removeNotification, true);
        } else {
            this.startPlayback(true);
        }
    }

    private void pause(boolean removeNotification, boolean abandonFocus) {
        // When player.getPlayWhenReady() is false, only the playing flag is cleared. State, session and saved
        // progress are left untouched.
        if (!player.getPlayWhenReady()) {
            playing = false;
            return;
        }
        // From here on the player was actually set to play, so the full pause runs: state,
        // session, focus, saved progress and notification.
        playbackState = PlaybackState.PAUSED;
        player.setPlayWhenReady(false);
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                0L, 1.0F).setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY).build());
        playing = false;
        foreground = false;
        // A transient focus loss passes false here, so focus is kept and a later AUDIOFOCUS_GAIN
        // can arrive.
        if (abandonFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
        broadcast("MUSIC_PAUSED");
        // Duration and progress are stored as ints in milliseconds for the next start-up, where
        // onCreate reads the progress into resumePosition.
        SharedPreferences.Editor editor = getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("last_played_duration", Long.valueOf(player.getDuration()).intValue());
        editor.putInt("last_played_progress", Long.valueOf(player.getCurrentPosition()).intValue());
        editor.apply();
        // Removing the notification also demotes the service. Otherwise the service leaves the
        // foreground but keeps the notification, detached on N and later, or kept by
        // stopForeground(false) before N.
        if (removeNotification) {
            stopForeground(true);
            showNotification = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(false);
        }
        // The kept notification is redrawn with the play icon, using notify rather than
        // startForeground.
        if (!removeNotification) {
            updateNotification(false);
        }
        broadcastPlaybackState(false);
    }

    /**
     * Sends an explicit update to the widget provider carrying only the playback state.
     * updateWidget sends song details as well.
     */
    private void broadcastPlaybackState(boolean isPlaying) {
        Intent intent = new Intent(this, MyAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("playback_state", isPlaying ? "playing" : "not_playing");
        sendBroadcast(intent);
    }


    /**
     * Implicit broadcast with a bare action name, used for the app's own events such as
     * "MUSIC_LOADED" and "NOW_PLAYING_LIST_CHANGED".
     */
    private void broadcast(String name) {
        Intent intent = new Intent();
        intent.setAction(name);
        sendBroadcast(intent);
    }

    private long lastSelectTime = 0;

    /**
     * Selects a queue entry by its plain id and reloads it with playback on.
     */
    private void selectSong(String id) {
        long now = SystemClock.uptimeMillis();
        // A second selection within 500 ms of the last accepted one is dropped without error, and
        // the binder call still returns normally.
        if (now - lastSelectTime < 500) {
            return;
        }
        lastSelectTime = now;
        // The first entry whose plain id matches wins. If none matches, queueIndex is left as it
        // is and the current entry is reloaded from the start.
        if (shuffle) {
            int index = 0;
            for (String songId : shuffleOrder) {
                if (songId.substring(10).equals(id)) {
                    queueIndex = index;
                    break;
                }
                index++;
            }
        } else {
            int index = 0;
            for (Song song : songs) {
                if (song.getSongId().substring(10).equals(id)) {
                    queueIndex = index;
                    break;
                }
                index++;
            }
        }
        // playing is set before loadSong so that loadSong starts playback itself.
        playing = true;
        prepared = false;
        // The player is stopped and its play flag cleared before the reload, so the old track does
        // not keep sounding while the new one prepares.
        player.stop();
        player.setPlayWhenReady(false);
        needsPrepare = true;
        this.loadSong(0);
        savePlaybackState();
    }

    /**
     * Filled by GetAudioSession and returned by getAudioSessionId.
     */
    private volatile int audioSessionIdSnapshot;

    private class GetAudioSession implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetAudioSession(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.audioSessionIdSnapshot = PlayerService.this.audioSessionId;
            latch.countDown();
        }
    }

    private class GetEqPreset implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetEqPreset(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.eqPresetSnapshot = PlayerService.this.eqPreset;
            latch.countDown();
        }
    }

    private class GetPresetCount implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetPresetCount(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Reads the live equalizer directly, so it needs eqRunnable to have created one.
            PlayerService.this.presetCount = equalizer.getNumberOfPresets();
            latch.countDown();
        }
    }

    /**
     * Synchronous art load used by loadSong on the handler thread. It also sets accentColor from
     * the artwork's dominant color.
     */
    private void loadAlbumArt(String id) {
        albumArt = AlbumArtLoader.loadAlbumArt(this, id, artSize, artSize);

        // When the media has no art, a bundled thumbnail chosen by artResolver from the numeric id
        // is decoded at the same size.
        if (albumArt == null) {
            Resources res = this.getResources();
            albumArt = ArtworkDecoder.decodeResourceScaled(res,
                    artResolver.thumbAt(Integer.valueOf(id)), artSize, artSize);
        }
        // The argument to getDominantColor is the fallback color used when the palette finds no
        // dominant swatch.
        accentColor = Palette.from(albumArt).generate().getDominantColor(-65417);
    }

    /**
     * Asynchronous counterpart of loadAlbumArt, used after a skip so decoding does not run on the
     * handler thread. The task applies its result when it finishes.
     */
    private void loadArt(Context context, ArtResolver artResolver, String songId, int size,
                         boolean showNotification, boolean foreground) {
        new LoadAlbumArtTask(context, artResolver, songId, size, showNotification, foreground).execute();
    }

    private class GetPresetName implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int index;

        GetPresetName(java.util.concurrent.CountDownLatch latch, int index) {
            this.latch = latch;
            this.index = index;
        }

        @Override
        public void run() {
            presetNameSnapshot = equalizer.getPresetName((short) index);
            latch.countDown();
        }
    }

    private class GetReverbPreset implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetReverbPreset(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.reverbPresetSnapshot = PlayerService.this.presetReverb.getPreset();
            latch.countDown();
        }
    }

    private class GetCenterFreq implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int band;

        GetCenterFreq(java.util.concurrent.CountDownLatch latch, int band) {
            this.latch = latch;
            this.band = band;
        }

        @Override
        public void run() {
            PlayerService.this.centerFreq = PlayerService.this.equalizer.getCenterFreq((short) band);
            latch.countDown();
        }
    }

    private class GetBandCount implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetBandCount(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Returns the band count saved on the first effect setup, or 5 before the effects
            // exist.
            PlayerService.this.bandCount = eqReady ? savedBandCount : 5;
            latch.countDown();
        }
    }

    private class GetBandLevel implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int band;

        GetBandLevel(java.util.concurrent.CountDownLatch latch, int band) {
            this.latch = latch;
            this.band = band;
        }

        @Override
        public void run() {
            // Reads the band's level from the live equalizer rather than from bandLevels.
            PlayerService.this.bandLevelSnapshot = equalizer.getBandLevel((short) band);
            latch.countDown();
        }
    }

    private class SetReverbPreset implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int preset;

        SetReverbPreset(java.util.concurrent.CountDownLatch latch, int preset) {
            this.latch = latch;
            this.preset = preset;
        }

        @Override
        public void run() {
            // Applied to the live effect and persisted, but reverbPreset is not updated, so the
            // next effect setup in the same run uses the earlier in-memory value.
            presetReverb.setPreset((short) preset);
            SharedPreferences prefs = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            prefs.edit().putInt("current_preset_reverb", preset).apply();
            latch.countDown();
        }
    }

    private class SetVirtualizerStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int strength;

        SetVirtualizerStrength(java.util.concurrent.CountDownLatch latch, int strength) {
            this.latch = latch;
            this.strength = strength;
        }

        @Override
        public void run() {
            // The field is updated as well as the effect, so startPlayback and headset plug
            // reapply the new strength.
            PlayerService.this.virtualizerStrength = (short) strength;
            virtualizer.setStrength(virtualizerStrength);
            latch.countDown();
        }
    }

    private class GetVirtualizerStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetVirtualizerStrength(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.virtualizerSnapshot = PlayerService.this.virtualizer.getRoundedStrength();
            latch.countDown();
        }
    }

    private class SetBassBoostStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int strength;

        SetBassBoostStrength(java.util.concurrent.CountDownLatch latch, int strength) {
            this.latch = latch;
            this.strength = strength;
        }

        @Override
        public void run() {
            PlayerService.this.bassBoostStrength = (short) strength;
            // The field always changes. The effect is touched only once it exists, and the next
            // effect setup applies the stored field.
            if (eqReady) {
                bassBoost.setStrength(bassBoostStrength);
            }
            latch.countDown();
        }
    }

    private class GetBassBoostStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetBassBoostStrength(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.bassBoostSnapshot = PlayerService.this.bassBoostStrength;
            latch.countDown();
        }
    }

    private class SetBandLevel implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int band;
        private int level;

        SetBandLevel(java.util.concurrent.CountDownLatch latch, int band, int level) {
            this.latch = latch;
            this.band = band;
            this.level = level;
        }

        @Override
        public void run() {
            short level = (short) this.level;
            // Recorded in bandLevels so that a new audio session gets the same level. It is not
            // persisted until SaveBandLevel or SaveCustomEqPreset.
            bandLevels.put(band, level);
            equalizer.setBandLevel((short) band, level);
            latch.countDown();
        }
    }

    private class GetMaxBandLevel implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetMaxBandLevel(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // getBandLevelRange returns {min, max}; index 1 is the maximum.
            PlayerService.this.maxBandLevel = PlayerService.this.equalizer.getBandLevelRange()[1];
            latch.countDown();
        }
    }

    private class GetMinBandLevel implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetMinBandLevel(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.minBandLevel = PlayerService.this.equalizer.getBandLevelRange()[0];
            latch.countDown();
        }
    }

    private class SetEqPreset implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int preset;

        SetEqPreset(java.util.concurrent.CountDownLatch latch, int preset) {
            this.latch = latch;
            this.preset = preset;
        }

        @Override
        public void run() {
            PlayerService.this.eqPreset = preset;
            SharedPreferences prefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            // -1 restores the custom levels saved in preferences rather than those in bandLevels,
            // and only when the effects exist. Any other value is treated as a built-in preset
            // index.
            if (preset == -1) {
                if (eqReady) {
                    for (int i = 0; i < savedBandCount; i++) {
                        equalizer.setBandLevel((short) i, (short) prefs.getInt("eq_band_level_for_" + i, 0));
                    }
                }
            } else {
                equalizer.usePreset((short) preset);
            }
            SharedPreferences prefs_2 = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            prefs_2.edit().putInt("current_eq_preset", preset).apply();
            latch.countDown();
        }
    }

    private class SaveBandLevel implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int band;
        private int level;

        SaveBandLevel(java.util.concurrent.CountDownLatch latch, int band, int level) {
            this.latch = latch;
            this.band = band;
            this.level = level;
        }

        @Override
        public void run() {
            // Persists the level only. The live equalizer and bandLevels are left unchanged.
            SharedPreferences prefs = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            prefs.edit().putInt("eq_band_level_for_" + band, level).apply();
            latch.countDown();
        }
    }

    private class SaveCustomEqPreset implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SaveCustomEqPreset(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Switches to custom mode and saves the equalizer's current level for every band.
            eqPreset = -1;
            SharedPreferences prefs = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (eqReady) {
                for (short i = 0; i < savedBandCount; i++) {
                    editor.putInt("eq_band_level_for_" + i, (int) equalizer.getBandLevel(i));
                }
            }
            editor.putInt("current_eq_preset", -1);
            editor.apply();
            latch.countDown();
        }
    }

    private class SaveBassBoostStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SaveBassBoostStrength(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            SharedPreferences prefs = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            // Saves the in-memory strength field, while SaveVirtualizerStrength saves the rounded
            // strength read back from the effect.
            prefs.edit().putInt("bass_boost_strength", (int) bassBoostStrength).apply();
            latch.countDown();
        }
    }

    private class SaveVirtualizerStrength implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SaveVirtualizerStrength(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            SharedPreferences prefs = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
            prefs.edit().putInt("virtualizer_strength", (int) virtualizer.getRoundedStrength()).apply();
            latch.countDown();
        }
    }

    /**
     * Removes every queue entry whose id is in the given list and moves queueIndex so it still
     * points at the same song. Ids are compared with their prefixes, so the songs must come from
     * the queue itself, for example through getQueue.
     */
    private void removeSongs(List<Song> songs, boolean notify) {
        // Counts removed entries that sat before the current one. The same count is the amount
        // queueIndex must move back.
        int queueIndex = 0;
        // track which songs are to be deleted
        Map<String, String> songIds = new HashMap<>();
        for (Song song : songs) {
            songIds.put(song.getSongId(), "");
        }
        boolean delete = false;
        int count = 0;
        for (Iterator<Song> it = PlayerService.this.songs.iterator(); it.hasNext(); ) {
            Song song = it.next();
            if (songIds.containsKey(song.getSongId())) {
                // Example: queue [A, B, C, D], queueIndex 2 (C), removing A and C. A at 0 raises
                // the count to 1; C at 2 sets delete. The queue becomes [B, D] and queueIndex
                // becomes 1. delete then lowers it to 0, and playNext moves to 1, which is D.
                if (count < PlayerService.this.queueIndex) {
                    queueIndex += 1;
                }
                if (count == PlayerService.this.queueIndex) {
                    delete = true;
                }
                songMap.remove(song.getSongId());
                it.remove();
            }
            count += 1;
        }

        count = 0;

        // In shuffle mode queueIndex indexes shuffleOrder, so the count and the delete flag are
        // recomputed over that list and the values from songs are discarded.
        if (shuffle) {
            delete = false;
            queueIndex = 0;
            for (Iterator<String> it = shuffleOrder.iterator(); it.hasNext();) {
                String id = it.next();
                if (songIds.containsKey(id)) {
                    if (count < PlayerService.this.queueIndex) {
                        queueIndex += 1;
                    }
                    if (count == PlayerService.this.queueIndex) {
                        delete = true;
                    }
                    it.remove();
                }
                count += 1;
            }
        }

        if (queueIndex > 0) {
            PlayerService.this.queueIndex -= queueIndex;
        }

        // An emptied queue is replaced by the saved queue from the database through clearQueue.
        if (PlayerService.this.songs.isEmpty()) {
            clearQueue();
        }

        // Stepping back one first lets playNext's increment land on the entry that followed the
        // removed one. playNext drops calls within 300 ms of the previous one, so a quick earlier
        // skip can swallow this advance.
        if (delete) {
            PlayerService.this.queueIndex -= 1;
            this.playNext();
        }

        lastUpdated = SystemClock.uptimeMillis();
        queueDirty = true;

        if (notify) {
            broadcast("NOW_PLAYING_LIST_CHANGED");
        }
    }

    /**
     * Removes the first queue entry with this exact prefixed id and keeps queueIndex on the same
     * song when possible.
     */
    private void removeSong(Song song, boolean notify) {
        if (song == null) {
            return;
        }
        String songId = song.getSongId();
        int index = 0;
        while (true) {
            if (index >= songs.size()) {
                index = -1;
                break;
            }
            if (songs.get(index).getSongId().equals(songId)) {
                songs.remove(index);
                break;
            }
            index++;
        }
        songMap.remove(song.getSongId());
        int position = index;
        // In shuffle mode, position is taken from shuffleOrder, because that is the list
        // queueIndex indexes.
        if (shuffle) {
            for (int i = 0; i < shuffleOrder.size(); i++) {
                if (shuffleOrder.get(i).equals(songId)) {
                    shuffleOrder.remove(i);
                    position = i;
                    break;
                }
            }
        }
        // When the queue becomes empty, the saved queue is loaded in the background and no change
        // is broadcast here.
        if (songs.isEmpty()) {
            new LoadSavedSongsTask(this).execute();
            return;
        }
        int current = queueIndex;
        if (position == -1) {
            // The song was not in the queue, so queueIndex keeps pointing at the same song.
        } else if (position < current) {
            // Example: queue [A, B, C], queueIndex 1 (B). Removing A gives position 0, below 1, so
            // queueIndex becomes 0, still B. Removing B instead gives 0 and playNext moves to 1,
            // which is now C.
            queueIndex = current - 1;
        } else if (position == current) {
            queueIndex = current - 1;
            playNext();
        } else if (position == current + 1) {
            updatePlaylistWindow();
        }
        if (!songs.isEmpty()) {
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            if (notify) {
                broadcast("NOW_PLAYING_LIST_CHANGED");
            }
        }
    }

    // Like removeSong, but matches queue entries by their id without the counter prefix.
    private void removeSongByMediaId(Song song, boolean notify) {
        // The given song's id is compared against each entry's id with the prefix removed, so the
        // caller passes a plain MediaStore id. The first match in songs, and in shuffle mode the
        // first in shuffleOrder, is removed.
        String songId = song.getSongId();
        int index = 0;
        while (true) {
            if (index >= songs.size()) {
                index = -1;
                break;
            }
            if (songs.get(index).getSongId().substring(10).equals(songId)) {
                songs.remove(index);
                break;
            }
            index++;
        }
        songMap.remove(song.getSongId());
        int position = index;
        if (shuffle) {
            for (int i = 0; i < shuffleOrder.size(); i++) {
                if (shuffleOrder.get(i).substring(10).equals(songId)) {
                    shuffleOrder.remove(i);
                    position = i;
                    break;
                }
            }
        }
        // Same index arithmetic as removeSong, without its empty-queue reload or preload refresh.
        int current = queueIndex;
        if (position == -1) {
            // The song was not in the queue, so queueIndex keeps pointing at the same song.
        } else if (position < current) {
            queueIndex = current - 1;
        } else if (position == current) {
            queueIndex = current - 1;
            playNext();
        }
        lastUpdated = SystemClock.uptimeMillis();
        queueDirty = true;
        if (notify) {
            broadcast("NOW_PLAYING_LIST_CHANGED");
        }
    }

    /**
     * Handles the transport intents sent to onStartCommand. An intent without an action is
     * ignored.
     */
    private void handleAction(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PLAY:
                togglePlayback(false);
                break;
            case ACTION_NEXT:
                // Setting playing first makes the skip's loadSong start the new track even if
                // playback was paused.
                playing = true;
                playNext();
                break;
            case ACTION_PREV:
                playing = true;
                playPrevious();
                break;
            default:
                break;
        }
    }

    private long lastPreviousTime = 0;

    /**
     * Moves to the previous queue entry, wrapping around, and always reloads it through loadSong
     * from position 0.
     */
    private void playPrevious() {
        long now = SystemClock.uptimeMillis();
        // Calls within 300 ms of the last accepted one are dropped. observeSongs resets the
        // timestamp before replaying a pending skip so that replay is not dropped.
        if (now - lastPreviousTime < 300) {
            // Ignore duplicate previous request
            return;
        }
        lastPreviousTime = now;
        playbackState = PlaybackState.TRANSITIONING;
        if (songs.isEmpty()) {
            pendingPrevious = true;
            return;
        }
        // Example: with three entries and queueIndex 0, the index becomes -1 and wraps to 2, the
        // last entry.
        PlayerService.this.queueIndex -= 1;
        if (PlayerService.this.queueIndex < 0) {
            PlayerService.this.queueIndex = songs.size() - 1;
        }
        prepared = false;
        player.stop();
        player.setPlayWhenReady(false);
        needsPrepare = true;
        this.loadSong(0);
        savePlaybackState();
    }

    private long lastNextTime = 0;

    /**
     * Advances one queue entry, wrapping to 0 past the end. If the upcoming source is already
     * preloaded in playlist, the player moves onto it; otherwise the entry is loaded from scratch.
     */
    private void playNext() {
        long now = SystemClock.uptimeMillis();
        if (now - lastNextTime < 300) {
            // Ignore duplicate next request
            return;
        }
        lastNextTime = now;
        playbackState = PlaybackState.TRANSITIONING;
        if (songs.isEmpty()) {
            pendingNext = true;
            return;
        }
        // Example: with three entries and queueIndex 2, the index becomes 3 and wraps to 0.
        PlayerService.this.queueIndex += 1;
        if (PlayerService.this.queueIndex >= songs.size()) {
            PlayerService.this.queueIndex = 0;
        }
        // With repeatMode 1 the preloaded source is the current song again, so a manual skip
        // reloads the next entry instead of using player.next().
        if (repeatMode != 1 && player.hasNext()) {
            if (player.getPlayWhenReady()) {
                setVolume(normalVolume);
                startFadeIn();
            }
            // queueIndex was already advanced above, so it matches the window the player moves to
            // here.
            player.next();
            broadcast("MUSIC_LOADED");
            Song song = getCurrentSong();
            if (song == null) {
                return;
            }
            currentSongId = song.getSongId().substring(10);
            // Art is loaded in the background. The notification is redrawn when it arrives if
            // playback or the notification is active, and promoted to foreground if playing
            // without it.
            loadArt(this, artResolver, currentSongId, artSize,
                    playing || showNotification, playing && !foreground);
            updateWidget(song);
            preloadNext();
        } else {
            // No usable preloaded source: a full reload, which also saves the new position.
            this.loadSong(0);
            savePlaybackState();
        }
    }


    /**
     * Saves the current entry as a fresh start, with progress 0, along with its identity and the
     * accent color for the next start-up.
     */
    private void savePlaybackState() {
        Song song = getCurrentSong();
        if (song == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_played_song_index", queueIndex)
                .putInt("last_played_progress", 0)
                .putString("last_played_song_id", currentSongId)
                .putString("last_played_song_title", song.getTitle())
                .putString("last_played_song_artist", song.getArtist())
                .putInt("current_color", accentColor);
        editor.apply();
    }

    /**
     * Flips shuffle and refreshes the preloaded upcoming source, since the next entry depends on
     * the order. Only turning shuffle on writes the queue to the database. The return value is
     * always null.
     */
    private List<String> toggleShuffle() {
        if (shuffle) {
            disableShuffle();
            updatePlaylistWindow();
        } else {
            enableShuffle();
            updatePlaylistWindow();
            saveQueue();
        }
        return null;
    }

    /**
     * Builds a new random order that starts with the current entry, so playback continues with the
     * same song at queueIndex 0. The queue must not be empty.
     */
    private void enableShuffle() {
        shuffleOrder = new ArrayList<>();
        String currentSong = songs.get(queueIndex).getSongId();
        for (Song song : songs) {
            if (!song.getSongId().equals(currentSong)) {
                shuffleOrder.add(song.getSongId());
            }
        }
        Collections.shuffle(shuffleOrder);
        // Example: songs [A, B, C] with queueIndex 1 leaves [A, C] to shuffle, say into [C, A],
        // and gives shuffleOrder [B, C, A] with queueIndex 0.
        shuffleOrder.add(0, currentSong);
        queueIndex = 0;
        lastUpdated = SystemClock.uptimeMillis();
        broadcast("NOW_PLAYING_LIST_CHANGED");
        SharedPreferences prefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shuffle_enabled", true)
                .putInt("last_played_song_index", queueIndex);
        editor.apply();
        // The flag is set last, after queueIndex already refers to shuffleOrder.
        shuffle = true;
    }

    /**
     * Maps the current shuffle position back to that entry's index in songs. The shuffleOrder list
     * itself is left in place.
     */
    private void disableShuffle() {
        String song = shuffleOrder.get(queueIndex);
        int index = 0;
        for (Song test : songs) {
            if (test.getSongId().equals(song)) {
                queueIndex = index;
                break;
            }
            index++;
        }
        lastUpdated = SystemClock.uptimeMillis();
        broadcast("NOW_PLAYING_LIST_CHANGED");
        SharedPreferences prefs = getSharedPreferences("player_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shuffle_enabled", false)
                .putInt("last_played_song_index", queueIndex);
        editor.apply();
        shuffle = false;
    }

    /**
     * Clamps an out-of-range queueIndex to 0 as a side effect, so callers never index past the end
     * of the list.
     */
    private Song getCurrentSong() {
        if (songs.isEmpty()) {
            return null;
        }
        if (PlayerService.this.queueIndex >= songs.size()) {
            PlayerService.this.queueIndex = 0;
        }
        return shuffle ? songMap.get(shuffleOrder.get(PlayerService.this.queueIndex)) :
                songs.get(PlayerService.this.queueIndex);
    }

    /**
     * The entry before the current one, wrapping to the last, as seen by the UI.
     */
    private Song getPreviousSong() {
        if (songs.isEmpty()) {
            return null;
        }
        int tempIndex = PlayerService.this.queueIndex - 1;
        if (tempIndex < 0) {
            tempIndex = songs.size() - 1;
        }
        return shuffle ? songMap.get(shuffleOrder.get(tempIndex)) :
                songs.get(tempIndex);
    }

    /**
     * The entry after the current one, wrapping to the first, regardless of repeatMode.
     */
    private Song getNextSong() {
        if (songs.isEmpty()) {
            return null;
        }
        int tempIndex = PlayerService.this.queueIndex + 1;
        if (tempIndex >= songs.size()) {
            tempIndex = 0;
        }
        return shuffle ? songMap.get(shuffleOrder.get(tempIndex)) :
                songs.get(tempIndex);
    }

    /**
     * The entry the player should preload: the current one again with repeatMode 1, the following
     * one (wrapping) otherwise.
     */
    private Song getUpcomingSong() {
        if (songs.size() == 0) {
            return null;
        }
        int tempIndex;
        if (repeatMode == 1) {
            tempIndex = PlayerService.this.queueIndex;
        } else {
            tempIndex = PlayerService.this.queueIndex + 1;
            if (tempIndex >= songs.size()) {
                tempIndex = 0;
            }
        }
        return shuffle ? songMap.get(shuffleOrder.get(tempIndex)) :
                songs.get(tempIndex);
    }

    /**
     * Reacts to audio focus changes from either focus-request path used in startPlayback.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Ducking went through setVolume, which sets fadingIn, so regaining focus after a duck
            // ramps the volume back up from duckVolume.
            if (fadingIn) {
                startFadeIn();
            } else if (resumeAfterDuck) {
                resumeAfterDuck = false;
            } else {
                focusLost = false;
                if (pauseOnUnplug && headsetUnplugged) {
                    return;
                }
                // The resume goes through onStartCommand as ACTION_PLAY, which toggles playback
                // through handleAction.
                Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                intent.setAction(ACTION_PLAY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        } else {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss: pause, give up focus, keep the notification. focusLost stays
                    // false, so the service may stop later.
                    focusLost = false;
                    resumeAfterDuck = false;
                    if (player.getPlayWhenReady()) {
                        pause(false, true);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Transient loss: pause but keep the focus request so AUDIOFOCUS_GAIN is
                    // delivered later.
                    focusLost = true;
                    resumeAfterDuck = false;
                    if (player.getPlayWhenReady()) {
                        pause(false, false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lowers the volume only while playing and only if ducking is enabled, but
                    // always marks the duck.
                    if (player.getPlayWhenReady() && duckingEnabled) {
                        setVolume(duckVolume);
                    }
                    resumeAfterDuck = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the saved queue once from the database at start-up and restores shuffle order, pending
     * skips and the resume position.
     */
    private void observeSongs() {
        songsLiveData = database.getAllSongs();
        songsLiveData.observe(this, new androidx.lifecycle.Observer<List<Song>>() {
            @Override
            public void onChanged(List<Song> songList) {
                // The observer removes itself on the first delivery, so later database writes such
                // as saveQueue do not reload the queue.
                songsLiveData.removeObservers(PlayerService.this);

                if (songList.size() == 0) {
                    // empty database
                    new LoadSavedSongsTask(PlayerService.this)
                            .execute();
                    return;
                }

                PlayerService.this.songs = songList;
                Map<String, String> originalIds = PlayerService.this.assignUniqueIds();

                // Saved rows carry their plain shuffle id in the album-artist field, as written by
                // buildSavedSongs. originalIds turns each one back into the prefixed id just
                // assigned.
                if (shuffle) {
                    PlayerService.this.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < PlayerService.this.songs.size(); i++) {
                        PlayerService.this.shuffleOrder.add(originalIds.get(PlayerService.this.songs.get(i).getAlbumArtist()));
                    }
                }
                songMap = PlayerService.indexById(PlayerService.this.songs);
                lastUpdated = SystemClock.uptimeMillis();

                // If the MediaStore query finished first, entries no longer in the library are
                // dropped now. If that empties the queue, clearQueue has already taken over.
                if (libraryMap != null) {
                    syncLibrary();

                    if (PlayerService.this.songs.isEmpty()) {
                        return;
                    }
                }

                broadcast("NOW_PLAYING_LIST_CHANGED");
                // A pending skip replaces the normal resume. The timestamp reset keeps the
                // debounce from dropping it.
                if (pendingNext) {
                    lastNextTime = 0;
                    playNext();
                    PlayerService.this.loaded = true;
                    pendingNext = false;
                } else if (pendingPrevious) {
                    lastPreviousTime = 0;
                    playPrevious();
                    PlayerService.this.loaded = true;
                    pendingPrevious = false;
                } else if (!PlayerService.this.loaded) {
                    PlayerService.this.loaded = true;
                    PlayerService.this.loadSong(PlayerService.this.resumePosition);
                }
            }
        });
    }

    /**
     * Held so the one-shot observer can remove itself.
     */
    private LiveData<List<Song>> songsLiveData;

    /**
     * Sets or clears the sleep timer and persists its target time field by field.
     */
    private class SetSleepTimer implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int hours;
        private int minutes;

        SetSleepTimer(java.util.concurrent.CountDownLatch latch, int hours, int minutes) {
            this.latch = latch;
            this.hours = hours;
            this.minutes = minutes;
        }

        @Override
        public void run() {
            // A pending poll is cancelled first, so only one polling chain runs at a time.
            mHandler.removeCallbacks(sleepTimerRunnable);
            int second = -1;
            SharedPreferences.Editor editor;
            // Example: at 22:45, hours 1 and minutes 30 give a target of 00:15 on the next day,
            // because Calendar.add carries into the date.
            if (hours != -1 && minutes != -1) {
                sleepTimer = Calendar.getInstance();
                sleepTimer.add(Calendar.HOUR_OF_DAY, hours);
                sleepTimer.add(Calendar.MINUTE, minutes);
                mHandler.post(sleepTimerRunnable);

                editor = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("sleep_timer_year", sleepTimer.get(Calendar.YEAR))
                .putInt("sleep_timer_month", sleepTimer.get(Calendar.MONTH))
                .putInt("sleep_timer_day", sleepTimer.get(Calendar.DAY_OF_MONTH))
                .putInt("sleep_timer_hour", sleepTimer.get(Calendar.HOUR_OF_DAY))
                .putInt("sleep_timer_minute", sleepTimer.get(Calendar.MINUTE));
                second = sleepTimer.get(Calendar.SECOND);
            } else {
                sleepTimer = null;
                editor = PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
                        .putInt("sleep_timer_year", -1)
                        .putInt("sleep_timer_month", -1)
                        .putInt("sleep_timer_day", -1)
                        .putInt("sleep_timer_hour", -1)
                        .putInt("sleep_timer_minute", -1);
            }
            editor.putInt("sleep_timer_second", second).apply();
            latch.countDown();
        }
    }

    /**
     * Target time of the sleep timer, or null when none is set.
     */
    private Calendar sleepTimer;

    /**
     * Polls every 5 s until the target time has passed, then pauses with focus released and clears
     * the timer.
     */
    private Runnable sleepTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (sleepTimer != null) {
                if (Calendar.getInstance().compareTo(sleepTimer) > 0) {
                    pause(false, true);
                    sleepTimer = null;
                    // Clearing day, hour and minute is enough, because onCreate restores a timer
                    // only when all six fields are set.
                    PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("sleep_timer_day", -1)
                            .putInt("sleep_timer_hour", -1)
                            .putInt("sleep_timer_minute", -1)
                            .apply();
                } else {
                    mHandler.postDelayed(this, 5000);
                }
            }
        }
    };

    private class SetMetadataFlag implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SetMetadataFlag(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Only sets the flag; the refresh happens during the next syncLibrary.
            metadataSynced = true;
            latch.countDown();
        }
    }

    /**
     * Posts the MediaStore query rather than running it, so it happens after the current handler
     * task.
     */
    private void reloadLibrary() {
        mHandler.post(loadSongsRunnable);
    }

    /**
     * Drops queue entries whose plain id is no longer in libraryMap and keeps queueIndex on the
     * current entry or its neighbour. It persists and broadcasts if anything changed.
     */
    private void syncLibrary() {
        if (songMap == null) {
            return;
        }
        if (libraryMap.isEmpty()) {
            clearPlayer();
            return;
        }

        boolean playNext = false;
        int total = 0;
        if (!songs.isEmpty()) {
            int index = 0;
            for (Iterator<Song> it = songs.iterator(); it.hasNext();) {
                Song song = it.next();
                String songId = song.getSongId().substring(10);
                if (!libraryMap.containsKey(songId)) {
                    it.remove();
                    queueDirty = true;
                    // Removed entries at or before the current one are counted. Example: queue [A,
                    // B, C, D], queueIndex 2, with A and C gone, gives total 2, queueIndex 0 (B)
                    // and playNext set.
                    if (index <= queueIndex) {
                        total += 1;
                    }
                    if (index == queueIndex) {
                        playNext = true;
                    }
                }
                index += 1;
            }
            // songMap is rebuilt from the surviving entries before shuffleOrder is filtered. That
            // filter needs no map, because it strips the prefixes itself.
            songMap = PlayerService.indexById(songs);

            // In shuffle mode queueIndex indexes shuffleOrder, so the count and flag are
            // recomputed over it. queueDirty was already set by the pass over songs for the same
            // ids.
            if (shuffle) {
                index = total = 0;
                playNext = false;
                for (Iterator<String> it = shuffleOrder.iterator(); it.hasNext(); ) {
                    String songId = it.next().substring(10);
                    if (!libraryMap.containsKey(songId)) {
                        it.remove();
                        if (index <= queueIndex) {
                            total += 1;
                        }
                        if (index == queueIndex) {
                            playNext = true;
                        }
                    }
                    index += 1;
                }
            }
        }

        if (songs.isEmpty()) {
            clearQueue();
            return;
        }

        queueIndex -= total;
        // Stepping back from index 0 wraps to the last entry, as playPrevious does.
        if (queueIndex < 0) {
            // Example: queue [A, B] with queueIndex 0 and A gone gives total 1 and queueIndex -1,
            // which wraps to 0, the only entry left.
            queueIndex = songs.size() - 1;
        }

        if (queueIndex >= songs.size()) {
            queueIndex = 0;
        }

        // When the current entry itself was removed, its saved offset no longer applies.
        if (playNext) {
            resumePosition = 0;
        }

        // Metadata is refreshed only after a client asked for it.
        if (metadataSynced) {
            refreshMetadata();
        }

        if (queueDirty) {
            lastUpdated = SystemClock.uptimeMillis();
            saveQueue();
            broadcast("NOW_PLAYING_LIST_CHANGED");
        }
    }

    private class GetQueueIndex implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetQueueIndex(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.queueIndexSnapshot = PlayerService.this.queueIndex;
            latch.countDown();
        }
    }

    private class GetLastUpdated implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetLastUpdated(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            PlayerService.this.lastUpdatedSnapshot = PlayerService.this.lastUpdated;
            latch.countDown();
        }
    }

    private class GetPositionSnapshot implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetPositionSnapshot(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Only a prepared player has a meaningful position; otherwise the snapshot is -1.
            if (prepared) {
                long position = player.getCurrentPosition();
                // the player reports an unset time as Long.MIN_VALUE + 1
                position = position == -9223372036854775807L ? -1L : position;
                positionSnapshot = Long.valueOf(position).intValue();
            } else {
                positionSnapshot = -1;
            }
            latch.countDown();
        }
    }

    private class GetDurationSnapshot implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetDurationSnapshot(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            if (prepared) {
                long duration = player.getDuration();
                // An unset duration is reported as 0 rather than -1, which is reserved for an
                // unprepared player.
                duration = duration == -9223372036854775807L ? 0L : duration;
                durationSnapshot = Long.valueOf(duration).intValue();
            } else {
                durationSnapshot = -1;
            }
            latch.countDown();
        }
    }

    private class GetCurrentSong implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetCurrentSong(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            currentSongSnapshot = getCurrentSong();
            latch.countDown();
        }
    }

    private class GetPreviousSong implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetPreviousSong(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            previousSnapshot = getPreviousSong();
            latch.countDown();
        }
    }

    private class GetNextSong implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetNextSong(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            nextSnapshot = getNextSong();
            latch.countDown();
        }
    }

    private class ToggleShuffle implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        ToggleShuffle(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            toggleShuffle();
            latch.countDown();
        }
    }

    private class CycleRepeatMode implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        CycleRepeatMode(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Steps 0 to 1 to 2 and back to 0. The preloaded source is refreshed because
            // getUpcomingSong depends on the mode.
            PlayerService.this.repeatMode++;
            if (PlayerService.this.repeatMode > 2) {
                PlayerService.this.repeatMode = 0;
            }
            updatePlaylistWindow();
            PlayerService.this.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
                    .putInt("repeatmode", PlayerService.this.repeatMode).apply();
            repeatModeSnapshot = PlayerService.this.repeatMode;
            latch.countDown();
        }
    }

    private class GetPlayingSnapshot implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetPlayingSnapshot(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Reports the player's own flag rather than the playing field.
            playingSnapshot = player.getPlayWhenReady();
            latch.countDown();
        }
    }

    /**
     * The snapshot is a copy made here, not the live list itself.
     */
    private class GetShuffleOrder implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetShuffleOrder(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // A copy, so the caller can read it while the live list keeps changing.
            shuffleOrderSnapshot = new ArrayList<>(shuffleOrder);
            latch.countDown();
        }
    }

    private class IsShuffleEnabled implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        IsShuffleEnabled(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            shuffleSnapshot = shuffle;
            latch.countDown();
        }
    }

    private class GetSongList implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        GetSongList(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // A copy of the list made on the handler thread; the Song objects are the live queue
            // entries.
            songsSnapshot = new ArrayList<>(songs);
            latch.countDown();
        }
    }

    /**
     * Inserts a batch right after the current entry, keeping the batch's order.
     */
    private class InsertSongsAfterCurrent implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;

        InsertSongsAfterCurrent(java.util.concurrent.CountDownLatch latch, List<Song> songs) {
            this.latch = latch;
            this.songs = songs;
        }

        @Override
        public void run() {
            int index;
            // Each new song gets a fresh prefix first. In shuffle mode the batch follows the
            // current shuffle position, and in songs it follows wherever the current song sits.
            // Example: queueIndex 2 with the current song at index 0 of songs puts the batch at
            // shuffleOrder 3 onward and songs 1 onward.
            if (shuffle) {
                List<String> group = new ArrayList<>();
                for (Song song : songs) {
                    idCounter += 1;
                    song.setSongId(idCounter + song.getSongId());
                    group.add(song.getSongId());
                    songMap.put(song.getSongId(), song);
                }
                shuffleOrder.addAll(PlayerService.this.queueIndex + 1, group);
                index = indexOfSong(getCurrentSong());
            } else {
                for (Song song : songs) {
                    idCounter += 1;
                    song.setSongId(idCounter + song.getSongId());
                    songMap.put(song.getSongId(), song);
                }
                index = PlayerService.this.queueIndex;
            }
            PlayerService.this.songs.addAll(index + 1, songs);
            PlayerService.this.lastUpdated = SystemClock.uptimeMillis();
            PlayerService.this.queueDirty = true;
            PlayerService.this.broadcast("NOW_PLAYING_LIST_CHANGED");
            updatePlaylistWindow();
            latch.countDown();
        }
    }

    private class IsForegroundSnapshot implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        IsForegroundSnapshot(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            foregroundSnapshot = foreground;
            latch.countDown();
        }
    }

    private class SeekTo implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private int progress;

        SeekTo(java.util.concurrent.CountDownLatch latch, int progress) {
            this.latch = latch;
            this.progress = progress;
        }

        @Override
        public void run() {
            // Seeks within the current source, in milliseconds.
            player.seekTo(progress);
            latch.countDown();
        }
    }

    private class AppendSongs implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;

        AppendSongs(java.util.concurrent.CountDownLatch latch, List<Song> songs) {
            this.latch = latch;
            this.songs = songs;
        }

        @Override
        public void run() {
            // Adds the batch at the end of both lists, so it plays last in either mode. The Song
            // objects passed in receive the prefixed ids.
            if (shuffle) {
                List<String> group = new ArrayList<>();
                for (Song song : songs) {
                    idCounter += 1;
                    song.setSongId(idCounter + song.getSongId());
                    group.add(song.getSongId());
                    songMap.put(song.getSongId(), song);
                }
                shuffleOrder.addAll(group);
                PlayerService.this.songs.addAll(songs);
            } else {
                for (Song song : songs) {
                    idCounter += 1;
                    song.setSongId(idCounter + song.getSongId());
                    songMap.put(song.getSongId(), song);
                }
                PlayerService.this.songs.addAll(PlayerService.this.songs.size(), songs);
            }
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            broadcast("NOW_PLAYING_LIST_CHANGED");
            latch.countDown();
        }
    }

    private class ShufflePlay implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;

        ShufflePlay(java.util.concurrent.CountDownLatch latch, List<Song> songs) {
            this.latch = latch;
            this.songs = songs;
        }

        @Override
        public void run() {
            // A random start index is chosen first. enableShuffle then moves that song to the
            // front, so a random song plays first. The list must not be empty.
            PlayerService.this.queueIndex = new Random().nextInt(songs.size());
            PlayerService.this.songs = songs;
            // we need to have unique song ids
            assignUniqueIds();
            songMap = PlayerService.indexById(songs);
            enableShuffle();
            PlayerService.this.lastUpdated = SystemClock.uptimeMillis();
            playing = true;
            prepared = false;
            player.stop();
            player.setPlayWhenReady(false);
            needsPrepare = true;
            loadSong(0);
            broadcast("NOW_PLAYING_LIST_CHANGED");
            saveQueue();
            savePlaybackState();
            latch.countDown();
        }
    }

    private class MoveSongsAfterCurrent implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;

        MoveSongsAfterCurrent(java.util.concurrent.CountDownLatch latch, List<Song> songs) {
            this.latch = latch;
            this.songs = songs;
        }

        @Override
        public void run() {
            // The current entry's id is read once before the loop, so the copies made for it all
            // compare against the same id.
            String currentSong = getCurrentSong().getSongId();
            int offset = 1;
            for (Song song : songs) {
                int index;
                // The playing entry cannot be moved without interrupting it, so a copy with a new
                // prefix is inserted after it instead.
                if (song.getSongId().equals(currentSong)) {
                    // the playing song gets a fresh copy so it can stay where it is
                    idCounter += 1;
                    String newId = idCounter + song.getSongId().substring(10);
                    Song copy = new Song(newId, song.getTitle(), song.getAlbumId(), song.getAlbum(),
                            song.getArtist(), song.getAlbumArtist());
                    if (shuffle) {
                        shuffleOrder.add(PlayerService.this.queueIndex + offset, copy.getSongId());
                        index = indexOfSong(getCurrentSong());
                    } else {
                        index = PlayerService.this.queueIndex;
                    }
                    PlayerService.this.songs.add(index + offset, copy);
                    songMap.put(copy.getSongId(), copy);
                } else {
                    // Other songs are removed first and re-inserted after the current one.
                    // removeSong may shift queueIndex, which is read again for each insert. offset
                    // keeps the batch in its given order.
                    removeSong(song, false);
                    if (shuffle) {
                        shuffleOrder.add(PlayerService.this.queueIndex + offset, song.getSongId());
                        index = indexOfSong(getCurrentSong());
                    } else {
                        index = PlayerService.this.queueIndex;
                    }
                    PlayerService.this.songs.add(index + offset, song);
                    songMap.put(song.getSongId(), song);
                }
                offset++;
            }
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            broadcast("NOW_PLAYING_LIST_CHANGED");
            updatePlaylistWindow();
            latch.countDown();
        }
    }

    /**
     * Same placement rules as MoveSongsAfterCurrent, for a single song.
     */
    private class MoveSongAfterCurrent implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private Song song;

        MoveSongAfterCurrent(java.util.concurrent.CountDownLatch latch, Song song) {
            this.latch = latch;
            this.song = song;
        }

        @Override
        public void run() {
            int index;
            // Same as one pass of MoveSongsAfterCurrent with offset 1. The song must carry its
            // prefixed queue id.
            if (this.song.getSongId().equals(getCurrentSong().getSongId())) {
                // the playing song gets a fresh copy so it can stay where it is
                idCounter += 1;
                String newId = idCounter + this.song.getSongId().substring(10);
                Song copy = new Song(newId, this.song.getTitle(), this.song.getAlbumId(), this.song.getAlbum(),
                        this.song.getArtist(), this.song.getAlbumArtist());
                if (shuffle) {
                    shuffleOrder.add(queueIndex + 1, copy.getSongId());
                    index = indexOfSong(getCurrentSong());
                } else {
                    index = queueIndex;
                }
                PlayerService.this.songs.add(index + 1, copy);
                songMap.put(copy.getSongId(), copy);
            } else {
                removeSong(this.song, false);
                if (shuffle) {
                    shuffleOrder.add(queueIndex + 1, this.song.getSongId());
                    index = indexOfSong(getCurrentSong());
                } else {
                    index = queueIndex;
                }
                PlayerService.this.songs.add(index + 1, this.song);
                songMap.put(this.song.getSongId(), this.song);
            }
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            broadcast("NOW_PLAYING_LIST_CHANGED");
            updatePlaylistWindow();
            latch.countDown();
        }
    }

    private class EnqueueNext implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private Song song;

        EnqueueNext(java.util.concurrent.CountDownLatch latch, Song song) {
            this.latch = latch;
            this.song = song;
        }

        @Override
        public void run() {
            // The song gets a fresh prefix, so enqueuing the same song twice creates two distinct
            // entries.
            PlayerService.this.idCounter += 1;
            this.song.setSongId(PlayerService.this.idCounter + this.song.getSongId());
            int index;
            if (shuffle) {
                shuffleOrder.add(PlayerService.this.queueIndex + 1, this.song.getSongId());
                index = indexOfSong(getCurrentSong());
            } else {
                index = PlayerService.this.queueIndex;
            }
            PlayerService.this.songs.add(index + 1, this.song);
            songMap.put(this.song.getSongId(), this.song);
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            broadcast("NOW_PLAYING_LIST_CHANGED");
            updatePlaylistWindow();
            latch.countDown();
        }
    }

    private class PlayListAt implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;
        private int at;

        PlayListAt(java.util.concurrent.CountDownLatch latch, List<Song> songs, int at) {
            this.latch = latch;
            this.songs = songs;
            this.at = at;
        }

        @Override
        public void run() {
            // Replaces the queue outright and starts playing entry at. Song ids in the given list
            // are prefixed in place.
            PlayerService.this.queueIndex = at;
            PlayerService.this.songs = this.songs;
            assignUniqueIds();
            songMap = PlayerService.indexById(this.songs);
            if (shuffle) {
                enableShuffle();
            }
            PlayerService.this.lastUpdated = SystemClock.uptimeMillis();
            playing = true;
            prepared = false;
            player.stop();
            player.setPlayWhenReady(false);
            needsPrepare = true;
            loadSong(0);
            broadcast("NOW_PLAYING_LIST_CHANGED");
            saveQueue();
            savePlaybackState();
            latch.countDown();
        }
    }

    private class RemoveSongs implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private List<Song> songs;
        private boolean notify;

        RemoveSongs(java.util.concurrent.CountDownLatch latch, List<Song> songs, boolean notify) {
            this.latch = latch;
            this.songs = songs;
            this.notify = notify;
        }

        @Override
        public void run() {
            removeSongs(this.songs, notify);
            latch.countDown();
        }
    }

    private class RemoveSongByMediaId implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private Song song;
        private boolean notify;

        RemoveSongByMediaId(java.util.concurrent.CountDownLatch latch, Song song, boolean notify) {
            this.latch = latch;
            this.song = song;
            this.notify = notify;
        }

        @Override
        public void run() {
            removeSongByMediaId(this.song, this.notify);
            latch.countDown();
        }
    }

    private class AddSong implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private Song song;

        AddSong(java.util.concurrent.CountDownLatch latch, Song song) {
            this.latch = latch;
            this.song = song;
        }

        @Override
        public void run() {
            idCounter += 1;
            this.song.setSongId(idCounter + this.song.getSongId());
            PlayerService.this.songs.add(this.song);
            if (shuffle) {
                shuffleOrder.add(this.song.getSongId());
            }
            songMap.put(this.song.getSongId(), this.song);
            lastUpdated = SystemClock.uptimeMillis();
            queueDirty = true;
            broadcast("NOW_PLAYING_LIST_CHANGED");
            latch.countDown();
        }
    }

    private class RemoveSongItem implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private Song song;
        private boolean notify;

        RemoveSongItem(java.util.concurrent.CountDownLatch latch, Song song, boolean notify) {
            this.latch = latch;
            this.song = song;
            this.notify = notify;
        }

        @Override
        public void run() {
            removeSong(this.song, this.notify);
            latch.countDown();
        }
    }

    private class MoveQueueItem implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private String id;
        private int position;

        MoveQueueItem(java.util.concurrent.CountDownLatch latch, String id, int position) {
            this.latch = latch;
            this.id = id;
            this.position = position;
        }

        @Override
        public void run() {
            // id is a plain MediaStore id; the first entry whose stripped id matches is moved. A
            // null id or position -1 leaves everything unchanged.
            if (id != null && position != -1) {
                int from = 0;
                if (shuffle) {
                    while (true) {
                        if (from >= shuffleOrder.size()) {
                            from = -1;
                            break;
                        }
                        if (shuffleOrder.get(from).substring(10).equals(id)) {
                            break;
                        }
                        from++;
                    }
                    if (from != -1) {
                        ListUtils.move(shuffleOrder, from, position);
                        // queueIndex follows the current song across the move. Example: moving
                        // from 1 to 4 with queueIndex 3 gives 2; moving from 5 to 1 with
                        // queueIndex 3 gives 4; moving the current entry itself sets queueIndex to
                        // the target.
                        if (from != queueIndex) {
                            if (from < queueIndex && position >= queueIndex) {
                                queueIndex--;
                            } else if (from > queueIndex && position <= queueIndex) {
                                queueIndex++;
                            }
                        } else {
                            queueIndex = position;
                        }
                        lastUpdated = SystemClock.uptimeMillis();
                        queueDirty = true;
                    }
                } else {
                    while (true) {
                        if (from >= songs.size()) {
                            from = -1;
                            break;
                        }
                        if (songs.get(from).getSongId().substring(10).equals(id)) {
                            break;
                        }
                        from++;
                    }
                    if (from != -1) {
                        ListUtils.move(songs, from, position);
                        if (from != queueIndex) {
                            if (from < queueIndex && position >= queueIndex) {
                                queueIndex--;
                            } else if (from > queueIndex && position <= queueIndex) {
                                queueIndex++;
                            }
                        } else {
                            queueIndex = position;
                        }
                        lastUpdated = SystemClock.uptimeMillis();
                        queueDirty = true;
                    }
                }
                // The upcoming entry may have changed, so the preloaded source is refreshed, even
                // when no entry matched.
                updatePlaylistWindow();
            }
            latch.countDown();
        }
    }

    private class SelectSong implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private String mediaId;

        SelectSong(java.util.concurrent.CountDownLatch latch, String mediaId) {
            this.latch = latch;
            this.mediaId = mediaId;
        }

        @Override
        public void run() {
            selectSong(this.mediaId);
            latch.countDown();
        }
    }

    private class SaveQueueIfDirty implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        SaveQueueIfDirty(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            saveIfDirty();
            latch.countDown();
        }
    }

    private class PlayPrevious implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        PlayPrevious(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            playPrevious();
            latch.countDown();
        }
    }

    private class PlayNext implements Runnable {
        private java.util.concurrent.CountDownLatch latch;

        PlayNext(java.util.concurrent.CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            playNext();
            latch.countDown();
        }
    }

    private class TogglePlayback implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private boolean removeNotification;

        TogglePlayback(java.util.concurrent.CountDownLatch latch, boolean removeNotification) {
            this.latch = latch;
            this.removeNotification = removeNotification;
        }

        @Override
        public void run() {
            togglePlayback(removeNotification);
            latch.countDown();
        }
    }

    private class SetPlaying implements Runnable {
        private java.util.concurrent.CountDownLatch latch;
        private boolean value;

        SetPlaying(java.util.concurrent.CountDownLatch latch, boolean value) {
            this.latch = latch;
            this.value = value;
        }

        @Override
        public void run() {
            setPlaying(value);
            latch.countDown();
        }
    }

    /**
     * Deletes playlist rows whose song id is not in the library snapshot, off the main thread, and
     * then broadcasts "PLAYLISTS_CLEANED". Without a library snapshot it does nothing.
     */
    private class CleanPlaylistsTask extends AsyncTask<Void, Void, Void> {
        private Map<String, com.velmerix.music.model.Song> libraryMap;
        CleanPlaylistsTask(Map<String, com.velmerix.music.model.Song> libraryMap) {
            this.libraryMap = libraryMap;
        }
        @Override
        protected Void doInBackground(Void... strings) {
            if (libraryMap == null) {
                return null;
            }
            List<PlaylistSong> obsoletes = PlayerService.this.database.getAllPlaylistSongs();
            List<PlaylistSong> toDelete = new ArrayList<>();
            for (PlaylistSong song : obsoletes) {
                if (!libraryMap.containsKey(song.getSongId())) {
                    toDelete.add(song);
                }
            }
            PlayerService.this.database.removePlaylistSongs(toDelete);
            return null;
        }
        @Override
        protected void onPostExecute(Void mVoid) {
            broadcast("PLAYLISTS_CLEANED");
        }
    }

    /**
     * Queries MediaStore for all audio off the main thread. The result is the open cursor, kept so
     * its content observer can report library changes, and a map of songs by id.
     */
    private class LoadCursorTask extends AsyncTask<Void, Void, Pair<Cursor, Map<String, com.velmerix.music.model.Song>>> {
        private Pair<Cursor, Map<String, com.velmerix.music.model.Song>> loadCursor() {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.AudioColumns._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DATA};
            // No selection or sort, so every row of the external audio table is read.
            Cursor cursor = PlayerService.this.getContentResolver()
                    .query(uri, projection, null, null, null);

            final List<com.velmerix.music.model.Song> songList = AlbumArtLoader.getSongList(cursor,
                    false, PlayerService.this.getString(R.string.unknown_album),
                    PlayerService.this.getString(R.string.unknown_artist));

            Map<String, com.velmerix.music.model.Song> songMap = new HashMap<>();
            for (com.velmerix.music.model.Song song : songList) {
                songMap.put(song.getId(), song);
            }

            return new Pair<>(cursor, songMap);
        }
        @Override
        protected Pair<Cursor, Map<String, com.velmerix.music.model.Song>> doInBackground(Void... strings) {
            return this.loadCursor();
        }

        /**
         * Runs on the main thread. A null cursor stores the result but skips observing and
         * syncing.
         */
        protected void onCursorLoaded(Pair<Cursor, Map<String, com.velmerix.music.model.Song>> result) {
            PlayerService.this.cursor = result.first;
            PlayerService.this.libraryMap = result.second;
            if (PlayerService.this.cursor == null) {
                return;
            }
            // register content observer
            PlayerService.this.cursor.registerContentObserver(new MediaObserver(mHandler));
            // An empty library clears the queue and stops the service.
            if (libraryMap.isEmpty()) {
                // remove current songs
                clearPlayer();
                return;
            }

            // When the current song has left the library, the queue is synced and then advanced.
            // The sync below then runs again on the result.
            if (currentSongId != null && !libraryMap.containsKey(currentSongId)) {
                syncLibrary();
                // move to next track
                if (!PlayerService.this.songs.isEmpty()) {
                    playNext();
                }
            }

            if (!PlayerService.this.songs.isEmpty()) {
                syncLibrary();
            }

            // Playlists are cleaned on every reload, even when the queue did not change.
            cleanPlaylists();
        }

        @Override
        protected void onPostExecute(Pair<Cursor, Map<String, com.velmerix.music.model.Song>> result) {
            this.onCursorLoaded(result);
        }
    }

    /**
     * A rejected submission to the shared executor is retried after 1 s.
     */
    private Runnable loadSongsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                new LoadCursorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ex) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Stops and resets the player, empties the source list and loads the saved queue from the
     * database. When that saved queue is empty as well, the service clears itself and stops.
     */
    private void clearQueue() {
        player.stop(true);
        playlist.clear();
        new LoadSavedSongsTask(this).execute();
    }

    /**
     * Copies title and artist from MediaStore onto queue entries whose values differ. Any change
     * marks the queue for saving and clears metadataSynced.
     */
    private void refreshMetadata() {
        boolean dirty = false;
        if (songs != null && libraryMap != null) {
            for (Song song : songs) {
                com.velmerix.music.model.Song original = libraryMap.get(song.getSongId().substring(10));
                if (original != null) {
                    String title = original.getTitle();
                    String artist = original.getArtist();
                    if (!song.getTitle().equals(title)) {
                        dirty = true;
                        song.setTitle(title);
                        metadataSynced = false;
                    }
                    if (!song.getArtist().equals(artist)) {
                        dirty = true;
                        song.setArtist(artist);
                        metadataSynced = false;
                    }
                }
            }
        }
        if (dirty) {
            queueDirty = true;
        }
    }

    /**
     * Maps transport controls from the media session, including media buttons routed through
     * MediaButtonReceiver, onto the service's own methods.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            PlayerService.this.startPlayback(true);
            super.onPlay();
        }

        @Override
        public void onPause() {
            PlayerService.this.pause(false, true);
            super.onPause();
        }

        @Override
        public void onSkipToPrevious() {
            // The flag makes the art task redraw the notification for the new track.
            showNotification = true;
            PlayerService.this.playPrevious();
            super.onSkipToPrevious();
        }

        @Override
        public void onSkipToNext() {
            showNotification = true;
            PlayerService.this.playNext();
            super.onSkipToNext();
        }
    };

    /**
     * Called on the listener interface with the player's state code. Only STATE_READY and
     * STATE_ENDED are acted on.
     */
    @Override
    public void onPlayerStateChanged(boolean playerPlayWhenReady, int state) {
        switch (state) {
            case Player.STATE_READY:
                // From here on, position and duration snapshots report real values.
                prepared = true;
                // Only the first READY after a load counts as prepared: it broadcasts and records
                // the song in the play history.
                if (this.playbackState == PlaybackState.TRANSITIONING) {
                    this.playbackState = PlaybackState.READY;
                    broadcast("MUSIC_PREPARED");
                    saveLastPlayed();
                }
                // A start requested while the track was loading runs now. playing is already true
                // at this point, so startPlayback does not defer again.
                if (this.playWhenReady) {
                    startPlayback(true);
                    this.playWhenReady = false;
                }
                break;
            case Player.STATE_ENDED:
                // After the last entry, playback pauses and the first song is loaded, paused, so
                // the next play starts from the top. Ending anywhere else advances. The ended report
                // that this pause itself causes (playWhenReady false) is not a new end.
                if (!playerPlayWhenReady) {
                    break;
                }
                // Example: with three entries ending at queueIndex 2, playback pauses, which
                // clears playing, and the first entry is loaded but not started.
                if (queueIndex == songs.size() - 1) {
                    pause(false, true);
                    queueIndex = 0;
                    loadSong(0);
                    savePlaybackState();
                } else {
                    playNext();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The failing entry is removed without a broadcast, then the queue is checked against the
     * library and the new current entry is loaded from the start.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // drop the song that failed to play
        removeSong(getCurrentSong(), false);
        queueDirty = true;
        if (songMap != null) {
            syncLibrary();
            if (songs.size() > 0) {
                loadSong(0);
                savePlaybackState();
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // For reason 0 the branch treats the discontinuity as the player having moved onto the
        // preloaded source, and moves queueIndex to match.
        if (reason == 0) {
            // With repeatMode 1 the preloaded source was the same song, so queueIndex stays and
            // the same song is queued again.
            if (repeatMode == 1) {
                preloadNext();
                return;
            }
            // Example: three entries at queueIndex 2 wrap to 0. With repeatMode 0 this also
            // pauses, so the first entry sits ready but stopped.
            PlayerService.this.queueIndex += 1;
            if (PlayerService.this.queueIndex >= songs.size()) {
                PlayerService.this.queueIndex = 0;
                if (repeatMode == 0) {
                    pause(false, true);
                }
            }
            broadcast("MUSIC_LOADED");
            broadcast("MUSIC_PREPARED");
            Song song = getCurrentSong();
            if (song == null) {
                return;
            }
            currentSongId = song.getSongId().substring(10);
            loadArt(this, artResolver, currentSongId, artSize,
                    playing || showNotification, playing && !foreground);
            updateWidget(song);
            preloadNext();
        }
    }

    /**
     * Called by ExoPlayer and once from onCreate with a null event time. A new session id rebuilds
     * all effects.
     */
    @Override
    public void onAudioSessionIdChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int audioSessionId) {
        this.audioSessionId = audioSessionId;
        scheduleEqSetup();
        broadcast("AUDIO_SESSION_ID");
    }

    private final Object lock = new Object();

    /**
     * Tied to the current MediaStore cursor. On any change it closes that cursor and queries
     * again; the new cursor registers a new observer in LoadCursorTask.
     */
    private class MediaObserver extends ContentObserver {
        MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // clean resources
            if (PlayerService.this.cursor != null) {
                PlayerService.this.cursor.close();
                PlayerService.this.cursor = null;
            }
            reloadLibrary();
        }
    }

    /**
     * Reads the queue saved in the database off the main thread and installs it as the queue,
     * starting at entry 0 from the beginning.
     */
    private class LoadSavedSongsTask extends AsyncTask<Void, Void, List<Song>> {
        private Context context;
        LoadSavedSongsTask(Context context) {
            this.context = context;
        }
        @Override
        protected List<Song> doInBackground(Void... strings) {
            return loadSongs();
        }

        protected List<Song> loadSongs() {
            return PlaylistRepository.queryAllSongs(this.context);
        }

        /**
         * An empty saved queue clears the player and stops the service.
         */
        protected void onSongsLoaded(List<Song> songList) {
            if (songList.isEmpty()) {
                PlayerService.this.clearPlayer();
                return;
            }
            PlayerService.this.queueIndex = 0;
            PlayerService.this.resumePosition = 0;
            PlayerService.this.songs = songList;
            PlayerService.this.assignUniqueIds();
            PlayerService.this.songMap = PlayerService.indexById(songList);
            if (shuffle) {
                enableShuffle();
            }
            PlayerService.this.lastUpdated = SystemClock.uptimeMillis();
            broadcast("NOW_PLAYING_LIST_CHANGED");
            // Marks the first load as done, so a later observeSongs delivery does not load again.
            loaded = true;

            loadSong(0);
            // save queue
            saveQueue();
            savePlaybackState();
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            this.onSongsLoaded(songs);
        }
    }

    /**
     * Background version of loadAlbumArt. The context is held weakly, so a finished task whose
     * context is gone applies nothing.
     */
    private class LoadAlbumArtTask extends AsyncTask<Void, Void, Pair<Bitmap, Integer>> {
        private WeakReference<Context> contextRef;
        private ArtResolver artResolver;
        private String songId;
        private int size;
        private boolean showNotification, foreground;

        public LoadAlbumArtTask(Context context, ArtResolver artResolver,
                                String songId, int size, boolean showNotification, boolean foreground) {
            contextRef = new WeakReference<>(context);
            this.artResolver = artResolver;
            this.songId = songId;
            this.size = size;
            this.showNotification = showNotification;
            this.foreground = foreground;
        }

        protected Pair<Bitmap, Integer> loadArtInBackground() {
            Context context = contextRef.get();
            // A null result makes onArtLoaded do nothing.
            if (context == null) {
                return null;
            }

            Bitmap albumArt = AlbumArtLoader.loadAlbumArt(context, songId, size, size);

            if (albumArt == null) {
                albumArt = ArtworkDecoder.decodeResourceScaled(context.getResources(),
                        artResolver.thumbAt(Integer.valueOf(songId)), size, size);
            }

            int accentColor = Palette.from(albumArt).generate().getDominantColor(-65417);

            return new Pair<>(albumArt, accentColor);
        }

        @Override
        protected Pair<Bitmap, Integer> doInBackground(Void... strings) {
            return this.loadArtInBackground();
        }

        /**
         * Applied on the main thread. The art and color replace the current ones, and the playback
         * state, including the color, is saved.
         */
        protected void onArtLoaded(Pair<Bitmap, Integer> result) {
            if (result == null) {
                return;
            }
            if (contextRef.get() == null) {
                return;
            }

            PlayerService.this.albumArt = result.first;
            PlayerService.this.accentColor = result.second;
            if (showNotification) {
                // Update notification metadata
                updateNotification(foreground);
            }
            savePlaybackState();
        }

        @Override
        protected void onPostExecute(Pair<Bitmap, Integer> result) {
            this.onArtLoaded(result);
        }
    }

    /**
     * Builds the player, session, notification and receivers. It restores saved settings and, when
     * storage can be read, starts loading the queue and the library.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        player = new SimpleExoPlayer.Builder(PlayerService.this).build();
        player.addAnalyticsListener((com.google.android.exoplayer2.analytics.AnalyticsListener) PlayerService.this);
        player.addListener((com.google.android.exoplayer2.Player.EventListener) PlayerService.this);
        // Listeners are attached before this call, and the call itself sets up the effects for the
        // player's first audio session.
        onAudioSessionIdChanged(null, player.getAudioSessionId());
        dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this,
                com.google.android.exoplayer2.util.Util.getUserAgent(this, "Sonatica"));
        playlist = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();

        com.google.android.exoplayer2.audio.AudioAttributes audioAttributes = new com.google.android.exoplayer2.audio.AudioAttributes.Builder().setUsage(1)
                .setContentType(2).build();

        // false: the player does not manage audio focus itself; the service requests and handles
        // focus.
        player.setAudioAttributes(audioAttributes, false);

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // From O on, focus requests need a prebuilt AudioFocusRequest. setWillPauseWhenDucked
        // makes the system deliver duck events to onAudioFocusChange instead of lowering the
        // volume itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attributes)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();
        }

        SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
        // These restored values are used by the first queue load in observeSongs.
        queueIndex = prefs.getInt("last_played_song_index", 0);
        shuffle = prefs.getBoolean("shuffle_enabled", false);
        repeatMode = prefs.getInt("repeatmode", 0);
        resumePosition = prefs.getInt("last_played_progress", 0);

        // A result of 0 means the permission is granted. Without it, no database is created and
        // neither the queue nor the library is loaded.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            this.database = new PlaylistRepository(this.getApplication());
            this.observeSongs();
            this.reloadLibrary();
        }

        // Registered here and unregistered in onDestroy; receiverRegistered guards against a
        // second unregister.
        controlReceiver = new ControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(ACTION_CLOSE);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(controlReceiver, filter);
        receiverRegistered = true;

        // Art is decoded at twice the system's large-icon width.
        artSize = (int) this.getApplicationContext().getResources().getDimension(
                android.R.dimen.notification_large_icon_width) * 2;

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, PlayerActivity.class);
        contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = new Intent(ACTION_CLOSE);
        // Dismissing the notification broadcasts ACTION_CLOSE to ControlReceiver.
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 4, closeIntent, 0);

        // Create a new MediaSession.
        mediaSession = new MediaSessionCompat(this, "Sonatica");
        mediaSession.setCallback(sessionCallback);
        // Lets the session receive media buttons and transport controls, which sessionCallback
        // handles.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        //Set an intent to launch UI
        mediaSession.setSessionActivity(contentIntent);
        sessionToken = mediaSession.getSessionToken();

        Intent intent_2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent_2.setClass(this, MediaButtonReceiver.class);
        PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(this,
                0, intent_2, 0);
        mediaSession.setMediaButtonReceiver(buttonReceiverIntent);

        // Builders for the session metadata and playback state
        metadataBuilder = new MediaMetadataCompat.Builder();
        stateBuilder = new PlaybackStateCompat.Builder();
        // Starts the session in the paused state with play and the skips allowed.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                0L, 1.0F).setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY).build());

        // From O on, notifications need a channel; low importance keeps the media notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("player_channel", "Media controls",
                            NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Set the Notification UI parameters
        notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "player_channel");
        // The three actions are added in order previous, play, next. Index 1 is what
        // updateNotification replaces and what setShowActionsInCompactView(0, 1, 2) shows.
        notificationBuilder.setSmallIcon(R.drawable.ic_notification).setContentIntent(contentIntent)
                .setDeleteIntent(closePendingIntent)
                .addAction(new androidx.core.app.NotificationCompat.Action(
                        R.drawable.ic_notification_previous,
                        "Previous",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                .addAction(new androidx.core.app.NotificationCompat.Action(
                        R.drawable.ic_notification_play,
                        "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                .addAction(new androidx.core.app.NotificationCompat.Action(
                        R.drawable.ic_notification_next,
                        "Next",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                .setShowWhen(false)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setCategory("transport")
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(sessionToken));

        // initialize ColorPalette object
        artCache = new ColorPalette();
        artResolver = new ArtResolver();
        SharedPreferences prefs_2 = getSharedPreferences("settings_prefs", MODE_PRIVATE);
        // The accent color is read from "player_prefs", where savePlaybackState writes it. The
        // three toggles are read from "settings_prefs".
        accentColor = prefs.getInt("current_color", -1286583);
        showAlbumArt = prefs_2.getBoolean("lockscreen_album_art", true);
        pauseOnUnplug = prefs_2.getBoolean("pause_on_unplug", true);
        duckingEnabled = prefs_2.getBoolean("audio_ducking_enabled", true);

        int year = prefs.getInt("sleep_timer_year", -1);

        if (year != -1) {
            int month = prefs.getInt("sleep_timer_month", -1);
            int day = prefs.getInt("sleep_timer_day", -1);
            int hour = prefs.getInt("sleep_timer_hour", -1);
            int minute = prefs.getInt("sleep_timer_minute", -1);
            int second = prefs.getInt("sleep_timer_second", -1);
            // A timer is restored only if all six saved fields are set, and polling resumes at
            // once, so an already-passed target pauses right away.
            if (month != -1 && day != -1 && hour != -1 && minute != -1 && second != -1) {
                sleepTimer = Calendar.getInstance();
                sleepTimer.set(Calendar.YEAR, year);
                sleepTimer.set(Calendar.MONTH, month);
                sleepTimer.set(Calendar.DAY_OF_MONTH, day);
                sleepTimer.set(Calendar.HOUR_OF_DAY, hour);
                sleepTimer.set(Calendar.MINUTE, minute);
                sleepTimer.set(Calendar.SECOND, second);
                mHandler.post(sleepTimerRunnable);
            }
        }
    }

    /**
     * Removing first drops any pending retry, so one setup runs for the newest session id.
     */
    private void scheduleEqSetup() {
        mHandler.removeCallbacks(eqRunnable);
        mHandler.post(eqRunnable);
    }

    /**
     * Records the plain MediaStore id of the current song in the play history.
     */
    private void saveLastPlayed() {
        Song song = getCurrentSong();
        if (song != null) {
            database.recordHistory(getApplicationContext(), song.getSongId().substring(10));
        }
    }

    // Keeps at most the current and the upcoming source in the concatenated playlist.
    private void preloadNext() {
        // At the last entry with repeat off, nothing is preloaded, so the player reaches
        // STATE_ENDED. If the player already moved into the second of two sources, the finished
        // first one is dropped.
        if (queueIndex == songs.size() - 1 && repeatMode == 0) {
            if (playlist.getSize() == 2 && player.getCurrentWindowIndex() == 1) {
                playlist.removeMediaSource(0);
            }
            return;
        }
        Song song = getUpcomingSong();
        if (song == null) {
            return;
        }
        // The prefix is removed and the plain id parsed as a number to build the MediaStore
        // content URI.
        long id = Long.parseLong(song.getSongId().substring(10));
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        com.google.android.exoplayer2.source.MediaSource mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                dataSourceFactory).createMediaSource(uri);
        playlist.addMediaSource(mediaSource);
        // Example: playlist [X, Y], where the player just moved to Y, gets Z appended to give [X,
        // Y, Z], and X is removed to leave [Y, Z].
        if (playlist.getSize() > 2) {
            playlist.removeMediaSource(0);
        }
    }

    /**
     * Drops a preloaded upcoming source that may be stale after a queue, shuffle or repeat change,
     * and preloads the right one.
     */
    private void updatePlaylistWindow() {
        if (playlist.getSize() == 2) {
            playlist.removeMediaSource(1);
        }
        preloadNext();
    }

    /**
     * Loads the current entry as the only source and seeks to position in milliseconds. It starts
     * playback when playing is set and preloads the next entry.
     */
    private void loadSong(int position) {
        player.stop();
        // TRANSITIONING stays until STATE_READY. It makes startPlayback defer when called while
        // playing is false.
        playbackState = PlaybackState.TRANSITIONING;
        resumePosition = position;
        broadcast("MUSIC_LOADED");
        Song song = getCurrentSong();
        if (song == null) {
            return;
        }
        updateWidget(song);
        currentSongId = song.getSongId().substring(10);
        // Art is loaded synchronously here, before the notification is updated, so the
        // notification shows the new cover straight away.
        loadAlbumArt(currentSongId);
        if (playing || showNotification) {
            updateNotification(playing && !foreground);
        }
        long id = Long.parseLong(currentSongId);
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        com.google.android.exoplayer2.source.MediaSource mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                dataSourceFactory).createMediaSource(uri);
        // Clearing drops both the old current source and any preloaded one before the new source
        // is added.
        playlist.clear();
        playlist.addMediaSource(mediaSource);

        player.prepare((com.google.android.exoplayer2.source.MediaSource) this.playlist);
        player.seekTo(position);
        // playing is true on this path, so startPlayback skips its deferral branch and sets
        // play-when-ready on the player directly.
        if (playing) {
            startPlayback(true);
        }
        preloadNext();
    }

    /**
     * Position of the entry with this prefixed id in songs, or 0 when it is not found.
     */
    private int indexOfSong(Song song) {
        int index = 0;
        for (Song test : songs) {
            if (song.getSongId().equals(test.getSongId())) {
                return index;
            }
            index += 1;
        }
        return 0;
    }

    /**
     * Every bind returns the same binder and marks the service as bound, which ACTION_CLOSE checks
     * before stopping.
     */
    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        bound = true;
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents are dispatched to sessionCallback; the service's own actions go
        // through handleAction. The service is not restarted if the system kills it.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        handleAction(intent);
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes a later bind arrive through onRebind. When player.getPlayWhenReady() is false, the
     * service is asked to stop 10 s after the last unbind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (!player.getPlayWhenReady()) {
            mHandler.postDelayed(stopRunnable, 10000);
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // Cancels any delayed stop scheduled by onUnbind.
        bound = true;
        mHandler.removeCallbacks(stopRunnable);
        super.onRebind(intent);
    }

    /**
     * Stops the service unless it is both in the foreground and playing, and never during a
     * transient focus loss.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!foreground || !playing) {
                if (!focusLost) {
                    stopSelf();
                }
            }
        }
    };

    /**
     * Sends the widget provider the plain id, title, artist and playback state of the given song.
     */
    private void updateWidget(Song song) {
        Intent intent = new Intent(this, MyAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("song_id", song.getSongId().substring(10));
        intent.putExtra("song_title", song.getTitle());
        intent.putExtra("song_artist", song.getArtist());
        intent.putExtra("playback_state", playing ? "playing" : "not_playing");
        sendBroadcast(intent);
    }

    /**
     * Sets the volume at once and cancels any running fade. It also sets fadingIn, so a later
     * focus gain resumes the ramp from this level.
     */
    private void setVolume(float volume) {
        mHandler.removeCallbacks(fadeInRunnable);
        player.setVolume(volume);
        fadingIn = true;
    }

    /**
     * Restarts the ramp from whatever the current volume is.
     */
    private void startFadeIn() {
        mHandler.removeCallbacks(fadeInRunnable);
        mHandler.post(fadeInRunnable);
    }

    /**
     * Raises the volume by 0.05 every 100 ms until it reaches 1. From normalVolume (0.0) that
     * takes about 20 steps, or 2 s; from duckVolume (0.5) about 10 steps, or 1 s.
     */
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            float newVolume = player.getVolume() + 0.05f;
            if (newVolume >= 1) {
                fadingIn = false;
                newVolume = 1;
            }
            player.setVolume(newVolume);
            if (newVolume < 1) {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Runs in the background with the library snapshot current at call time.
     */
    private void cleanPlaylists() {
        new CleanPlaylistsTask(libraryMap).execute();
    }

    private void saveIfDirty() {
        if (queueDirty) {
            saveQueue();
        }
    }

    /**
     * Writes the queue to the database, with plain ids and shuffle positions, and saves
     * queueIndex, then clears the dirty flag.
     */
    private void saveQueue() {
        // save queue
        database.replaceSongs(buildSavedSongs());
        getSharedPreferences("player_prefs", MODE_PRIVATE).edit()
                .putInt("last_played_song_index", queueIndex)
                .apply();
        queueDirty = false;
    }

    /**
     * Saved entries carry plain media ids. In shuffle mode, the shuffle position for row i goes
     * into the sixth constructor argument, which observeSongs reads back through getAlbumArtist().
     */
    private List<Song> buildSavedSongs() {
        // just remove the prefixed values
        List<Song> saved = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            String songId = song.getSongId().substring(10);
            String displayName = song.getTitle();
            String albumName = song.getAlbum();
            String artistName = song.getArtist();
            // Row i stores the id at shuffle position i, so shuffleOrder must be as long as songs
            // whenever shuffle is on.
            String shuffleId = shuffle ? shuffleOrder.get(i).substring(10) : null;
            Song target = new Song(songId, displayName,
                    song.getAlbumId(), albumName, artistName, shuffleId);
            saved.add(target);
        }
        return saved;
    }

    /**
     * Intent actions handled by handleAction and ControlReceiver; ACTION_CLOSE is also the
     * notification's delete intent.
     */
    static final String ACTION_PLAY = "com.velmerix.music.ACTION_PLAY";
    static final String ACTION_PREV = "com.velmerix.music.ACTION_PREV";
    static final String ACTION_NEXT = "com.velmerix.music.ACTION_NEXT";
    static final String ACTION_CLOSE = "com.velmerix.music.ACTION_CLOSE";

    /**
     * startPlayback defers while the state is UNKNOWN or TRANSITIONING. loadSong and the skips set
     * TRANSITIONING, and STATE_READY in onPlayerStateChanged turns it into READY.
     */
    public enum PlaybackState {
        UNKNOWN,
        TRANSITIONING,
        PREPARED,
        PAUSED,
        PLAYING,
        ERROR,
        READY
    }

    /**
     * Progress is saved only when player.getPlayWhenReady() is true. Effects are released only if they were
     * created.
     */
    @Override
    public void onDestroy() {
        if (player.getPlayWhenReady()) {
            // The saved song id, title, artist and progress are written only when there is a
            // current song.
            playbackState = PlaybackState.UNKNOWN;
            SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_played_song_index", queueIndex);
            Song playingSong = getCurrentSong();
            if (playingSong != null) {
                editor.putString("last_played_song_id", currentSongId)
                        .putString("last_played_song_title", playingSong.getTitle())
                        .putString("last_played_song_artist", playingSong.getArtist())
                        .putInt("last_played_progress",
                                Long.valueOf(player.getCurrentPosition()).intValue());
                editor.apply();
            }
        }
        // Unregistered only once, guarded by the flag set in onCreate.
        if (receiverRegistered) {
            unregisterReceiver(controlReceiver);
            receiverRegistered = false;
        }
        // All pending handler work is cancelled, so none of it runs against the player after it
        // has been released.
        mHandler.removeCallbacks(stopRunnable);
        mHandler.removeCallbacks(sleepTimerRunnable);
        mHandler.removeCallbacks(fadeInRunnable);
        mHandler.removeCallbacks(eqRunnable);
        mHandler.removeCallbacks(loadSongsRunnable);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        mediaSession.release();
        // The effects are released only when eqReady shows that all four were created.
        if (eqReady) {
            equalizer.release();
            bassBoost.release();
            virtualizer.release();
            presetReverb.release();
        }
        // Listeners are removed before stopping, so the stop does not trigger state callbacks such
        // as the STATE_ENDED handling.
        player.removeListener((com.google.android.exoplayer2.Player.EventListener) PlayerService.this);
        player.removeAnalyticsListener(PlayerService.this);
        // Stop media player
        player.stop();
        player.release();
        super.onDestroy();
    }

    /**
     * Empties the queue, releases the player, removes the notification, tells clients the queue
     * changed and stops the service.
     */
    private void clearPlayer() {
        // clean resources
        songs.clear();
        player.release();
        playlist.clear();
        stopForeground(true);
        notificationManager.cancelAll();
        this.lastUpdated = SystemClock.uptimeMillis();
        broadcast("NOW_PLAYING_LIST_CHANGED");
        stopSelf();
    }

}
