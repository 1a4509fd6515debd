/*
 * Plays one audio file, given as the launching intent's data URI, on a small screen backed by
 * FileOpenerService. onStart binds to and starts the service with the URI as a "file_uri" extra,
 * reads title and artist on the main thread, decodes album art on a background task, and registers
 * a receiver for the service's broadcast actions. Once bound, a handler runnable polls the service
 * position every 100 ms to move the seek bar and elapsed time, while the receiver sets the
 * duration and the play/pause icon. onStop removes the poller and receiver, stops the service if
 * bound, and finishes, so the screen never outlives being hidden.
 */
package com.velmerix.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velmerix.music.service.FileOpenerService;
import com.velmerix.music.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class FileOpenerActivity extends AppCompatActivity {

    /**
     * Set only once onServiceConnected delivers the binder; the click, seek and polling paths
     * check serviceBound before using it.
     */
    private FileOpenerService playerService;
    private boolean serviceBound = false;
    /**
     * True while the user drags the seek bar, so progressUpdater leaves the thumb and elapsed text
     * alone until the touch ends.
     */
    private boolean userSeeking = false;
    /**
     * Starts true, becomes false at the end of onCreate and true again in onStop, letting
     * onServiceConnected tell whether the screen was left before binding finished.
     */
    private boolean hidden = true;

    private Uri songUri;
    private Handler mHandler;

    // UI elements
    private ImageView albumArtView;
    private ImageView playButton;
    private TextView titleView;
    private TextView artistView;
    private TextView elapsedView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Binding can complete after onStop; in that case the service is unbound and stopped
            // instead of being kept.
            if (hidden) { // The user has exited the app while the service is binding
                stopPlayback();
            }
            else {
                FileOpenerService.LocalBinder binder = (FileOpenerService.LocalBinder) service;
                playerService = binder.getService();
                serviceBound = true;

                // Starts the polling loop; the first tick runs 100 ms after the connection is
                // made.
                mHandler.postDelayed(progressUpdater, 100);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag turns every guarded service call into a no-op.
            serviceBound = false;
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These action strings must match the ones added to the filter in onStart.
            switch (intent.getAction()) {
                case "MUSIC_PREPARED":
                    // Duration and position are in milliseconds, so the seek bar's max and
                    // progress, and the later seekTo, all use milliseconds.
                    int currentPosition = playerService.getCurrentPosition();
                    int totalDuration   = playerService.getDuration();

                    elapsedView.setText(formatTime(currentPosition));
                    totalTimeView.setText(formatTime(totalDuration));
                    seekBar.setMax(totalDuration);
                    seekBar.setProgress(currentPosition);
                    break;
                case "ERROR":
                    Toast.makeText(FileOpenerActivity.this, R.string.cannot_play_file,
                            Toast.LENGTH_SHORT).show();
                    // Finishing here leads to onStop, which does the unbinding and unregistering.
                    finish();
                    break;
                case "MUSIC_PAUSED":
                    playButton.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_white_24dp));
                    break;
                case "MUSIC_STARTED":
                    playButton.setImageDrawable(getDrawable(R.drawable.ic_pause_white_24dp));
                    break;
            }
        }
    };

    /**
     * Reposts itself every 100 ms whatever the state, so only the removeCallbacks in onStop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!userSeeking && serviceBound) {
                int currentPosition = playerService.getCurrentPosition();
                // Negative positions are skipped, leaving the last shown value in place.
                if (currentPosition >= 0) {
                    elapsedView.setText(formatTime(currentPosition));
                    seekBar.setProgress(currentPosition);
                }
            }

            mHandler.postDelayed(this, 100);
        }
    };

    // A struct to hold important information about
    // the song that is obtained from its metadata
    private class SongInfo {
        public String title;
        public String artist;
    }

    // Pauses playback before leaving the screen
    @Override
    public void onBackPressed() {
        if (serviceBound)
            playerService.pausePlayback();
        super.onBackPressed();
    }

    /**
     * Returns null when the URI cannot be opened as a data source. A missing title falls back to
     * the file name from PathUtils and stays null if no path is found; a missing artist falls back
     * to the unknown_artist string.
     */
    private SongInfo loadSongInfo(Context context, Uri uri) {

        SongInfo songInfo = new SongInfo();
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            metadata.setDataSource(context, uri);
        }
        catch (Exception e) {
            releaseRetriever(metadata);
            return null;
        }

        songInfo.title  = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (songInfo.title == null) { // Title is not set in metadata
            String rawDataPath = PathUtils.getPath(this, uri);
            if (rawDataPath != null)
                songInfo.title = new File(rawDataPath).getName();
        }
        songInfo.artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Both fields are extracted before release; the artist fallback needs only resources, not
        // the retriever.
        releaseRetriever(metadata);
        if (songInfo.artist == null) // Artist is not set in metadata
            songInfo.artist = this.getString(R.string.unknown_artist);

        return songInfo;
    }

    /**
     * Whole seconds are split into minutes and remainder: 125000 ms gives 125 s, 125 / 60 = 2 and
     * 125 - 120 = 5, so "2:05". Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
     */
    private String formatTime(int time) {
        return String.format("%d:%02d",
                TimeUnit.MILLISECONDS.toSeconds(time) / 60, // minutes
                TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MILLISECONDS.toSeconds(time) / 60 * 60); // seconds
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            // A failing release is ignored so callers can always continue.
            retriever.release();
        } catch (Exception e) {
            // Nothing more can be freed
        }
    }

    /**
     * A started and bound service is destroyed only after it is both unbound and stopped, so both
     * calls are made here.
     */
    private void stopPlayback() {
        unbindService(connection);
        stopService(new Intent(this, FileOpenerService.class));
        connection = null;
        serviceBound = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_opener);

        Window window = getWindow();
        // Lets the layout draw under the status and navigation bars, which are made transparent
        // below.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Makes the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mHandler = new Handler();
        Intent intent = getIntent();
        // onStart calls toString on this URI.
        songUri = intent.getData();

        albumArtView = findViewById(R.id.album_art);
        titleView    = findViewById(R.id.song_title);
        artistView   = findViewById(R.id.song_artist);
        playButton   = findViewById(R.id.play_button);
        elapsedView  = findViewById(R.id.elapsed_time);
        totalTimeView= findViewById(R.id.total_time);

        seekBar = findViewById(R.id.seekbar);
        // Clips the album art to a rectangle with rounded corners of the four_dp dimension.
        albumArtView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int radius = FileOpenerActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen.four_dp);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        albumArtView.setClipToOutline(true);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serviceBound)
                    playerService.togglePlayback();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags update the elapsed text live; the actual seek is sent once on
                // release.
                if (b) elapsedView.setText(formatTime(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                if (serviceBound) {
                    // The progress is in milliseconds because the max was set to the duration.
                    playerService.seekTo(seekBar.getProgress());
                }
            }
        });

        // Tapping outside the player pauses playback and closes the screen.
        View interceptor = findViewById(R.id.background_click_interceptor);
        interceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (serviceBound)
                    playerService.pausePlayback();
                finish();
            }
        });

        // Cleared only after all views and listeners are set up.
        hidden = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, FileOpenerService.class);
        intent.putExtra("file_uri", songUri.toString());

        // The same intent is used to bind and start, so the service receives the file URI either
        // way; BIND_AUTO_CREATE creates it if needed.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        startService(intent);

        // Decoding embedded art runs off the main thread; the result is applied in onPostExecute.
        new AlbumArtLoader(this, albumArtView, songUri).execute(new Void[0]);

        // Metadata is read on the main thread; a null result shows the generic song name and
        // unknown artist.
        SongInfo songInfo = loadSongInfo(this, songUri);
        if (songInfo != null) {
            titleView.setText(songInfo.title);
            artistView.setText(songInfo.artist);
        }
        else { // Set a proper message
            titleView.setText(R.string.song_name);
            artistView.setText(R.string.unknown_artist);
        }

        IntentFilter filter = new IntentFilter();
        // Registered at runtime for the four actions the receiver switches on.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("MUSIC_PREPARED");
        filter.addAction("MUSIC_STARTED");
        filter.addAction("MUSIC_PAUSED");
        filter.addAction("ERROR");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        // Set first so a connection arriving after this point stops playback rather than updating
        // a hidden screen.
        hidden = true;
        mHandler.removeCallbacks(progressUpdater);
        unregisterReceiver(receiver);

        // If binding has not finished yet, onServiceConnected performs the stop because hidden is
        // now true.
        if (serviceBound) {
            // Stop the music and end the service once the activity is hidden
            stopPlayback();
        }
        super.onStop();
        // The screen is closed whenever it stops, so onCreate and onStart run again only in a new
        // instance.
        finish();
    }

    /**
     * Holds the context weakly so a pending decode does not keep it reachable; an unavailable
     * context yields no bitmap and no UI change.
     */
    private static class AlbumArtLoader extends AsyncTask {
        private WeakReference<Context> contextRef;
        private ImageView imageView;
        private Uri songUri;

        AlbumArtLoader(Context context, ImageView imageView, Uri songUri) {
            contextRef = new WeakReference<>(context);
            this.imageView = imageView;
            this.songUri = songUri;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return decodeAlbumArt((Void[]) objects);
        }

        protected Bitmap decodeAlbumArt(Void... voids) {
            Bitmap albumArt = null;

            Context context = contextRef.get();
            if (context == null)
                return albumArt;

            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(context, songUri);
            } catch (Exception e) { // IllegalArgumentException || RunTimeException
                releaseRetriever(metadata);
                return albumArt;
            }

            byte[] rawAlbumArt = null;
            try {
                // Files without embedded art give null here; thrown exceptions are swallowed so
                // the retriever is still released.
                rawAlbumArt = metadata.getEmbeddedPicture();
            } catch (Exception e) {
                // This block continue execution in case embedded art is absent
            }
            releaseRetriever(metadata);
            if (rawAlbumArt != null)
                albumArt = BitmapFactory.decodeByteArray(rawAlbumArt, 0, rawAlbumArt.length);
            return albumArt;
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }

        protected void showBitmap(Bitmap bitmap) {
            Context context = contextRef.get();
            // Nothing is shown if the task was cancelled or the context has been collected.
            if (isCancelled() || context == null)
                return;

            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageDrawable(
                        context.getDrawable(R.drawable.album_art_unknown_song_item));
        }
    };
}
