package com.velmerix.music.host;

// The Android host's MediaMetadataRetriever for real files: Robolectric's retriever knows nothing
// of a source until told, so this one reads the file behind the source (AudioFileInfo, with
// jaudiotagger) and tells Robolectric's its title, artist, album, genre, track, year and duration,
// and hands out its embedded picture. A source with no readable audio file throws
// IllegalArgumentException, as the device's retriever does. Test class path only; a test asks for
// it with @Config(shadows = ShadowAudioFileRetriever.class).

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowAudioFileRetriever extends ShadowMediaMetadataRetriever {
    private byte[] picture;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        tell(DataSource.toDataSource(context, uri), AudioFileInfo.resolve(context, uri));
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        tell(DataSource.toDataSource(path), AudioFileInfo.resolve(null, Uri.parse(path)));
        super.setDataSource(path);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return picture;
    }

    private void tell(DataSource source, File file) {
        AudioFileInfo info = AudioFileInfo.read(file);
        if (info == null)
            throw new IllegalArgumentException("Cannot read an audio file from " + file);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, info.title);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, info.artist);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, info.album);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, info.genre);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, info.track);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, info.year);
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info.durationMs));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        picture = info.art;
    }
}
