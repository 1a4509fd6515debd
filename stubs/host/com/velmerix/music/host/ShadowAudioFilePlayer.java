package com.velmerix.music.host;

// The Android host's MediaPlayer for real files: Robolectric's player knows nothing of a source
// until told, so this one reads the file behind the source (AudioFileInfo, with jaudiotagger) and
// tells Robolectric's player its duration; Robolectric's player then plays it on the test clock.
// As on a device, a missing file: URI fails in setDataSource (FileNotFoundException), while a
// content: URI without a readable audio file, or a file that is not audio, fails later in
// prepareAsync through the OnErrorListener (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED). Test
// class path only; a test asks for it with @Config(shadows = ShadowAudioFilePlayer.class).

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowAudioFilePlayer extends ShadowMediaPlayer {
    private boolean unplayable;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        tell(DataSource.toDataSource(context, uri), uri, AudioFileInfo.resolve(context, uri));
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        tell(DataSource.toDataSource(path), Uri.parse(path), AudioFileInfo.resolve(null, Uri.parse(path)));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void prepareAsync() {
        if (!unplayable) {
            super.prepareAsync();
            return;
        }
        setState(State.PREPARING);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            }
        });
    }

    private void tell(DataSource source, Uri uri, File file) throws IOException {
        boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
        if (local && !file.exists())
            throw new FileNotFoundException(file.getPath());
        AudioFileInfo info = AudioFileInfo.read(file);
        unplayable = info == null;
        addMediaInfo(source, new MediaInfo(info == null ? 0 : (int) info.durationMs, 0));
    }
}
