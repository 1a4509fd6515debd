/*
 * Plays one audio file, named by a URI string in the start intent's "file_uri" extra, through a
 * MediaPlayer built in onCreate and released in onDestroy. onStartCommand sets the source and
 * prepares asynchronously, and onPrepared then starts playback. Callers bound through LocalBinder
 * can pause, toggle, seek and read the position or duration on the same instance. A state field,
 * moved only between PLAYING and PAUSED, gates pause and toggle, and each change is announced as a
 * broadcast that carries just an action string.
 */
package com.velmerix.music.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class FileOpenerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private final IBinder binder = new LocalBinder();

    private Uri fileUri;
    private MediaPlayer mediaPlayer;
    /**
     * Stays UNKNOWN until onPrepared runs, so pause and toggle requests made before then are
     * ignored.
     */
    private PlaybackState state = PlaybackState.UNKNOWN;

    /**
     * The intent carries no extras or target, so receivers can tell events apart only by the
     * action string.
     */
    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion counts as paused; a later togglePlayback calls start(), which replays the
        // file from its beginning.
        state = PlaybackState.PAUSED;
        sendBroadcastAction("MUSIC_PAUSED");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        try {
            // A failing reset is ignored so that release still frees the player.
            mediaPlayer.reset();
        } catch (Exception ignored) {}
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendBroadcastAction("ERROR");
        // Returning true marks the error as handled, so onCompletion is not called afterwards and
        // state stays as it was.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        state = PlaybackState.PLAYING;
        sendBroadcastAction("MUSIC_PREPARED");
        sendBroadcastAction("MUSIC_STARTED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String uri = intent.getStringExtra("file_uri");

        fileUri = Uri.parse(uri);

        try {

            // setDataSource fails for a file that can't be read; that is reported as ERROR, like a
            // failure while preparing.
            mediaPlayer.setDataSource(getApplicationContext(), fileUri);
            // Returns at once; onPrepared or onError follows when preparation finishes.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            sendBroadcastAction("ERROR");
        }

        // Not restarted after being killed: a restart would come without the file's URI.
        return START_NOT_STICKY;

    }

    public void pausePlayback() {

        if (state == PlaybackState.PLAYING) {

            mediaPlayer.pause();
            state = PlaybackState.PAUSED;

            sendBroadcastAction("MUSIC_PAUSED");

        }

    }

    public void seekTo(int position) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // SEEK_CLOSEST, available from API 26, lands on the requested millisecond rather than
            // on a nearby sync frame.
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);

        } else {

            mediaPlayer.seekTo(position);

        }

    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void togglePlayback() {

        String broadcast;

        if (state == PlaybackState.PLAYING) {

            mediaPlayer.pause();
            state = PlaybackState.PAUSED;

            broadcast = "MUSIC_PAUSED";

        } else if (state == PlaybackState.PAUSED) {

            mediaPlayer.start();
            state = PlaybackState.PLAYING;

            broadcast = "MUSIC_STARTED";

        } else {

            // neither playing nor paused: nothing to toggle

            return;

        }

        sendBroadcastAction(broadcast);

    }

    public enum PlaybackState {
        UNKNOWN, TRANSITIONING, PREPARED, PAUSED, PLAYING, ERROR
    }

    public class LocalBinder extends Binder {
        public FileOpenerService getService() {
            return FileOpenerService.this;
        }
    }

}
