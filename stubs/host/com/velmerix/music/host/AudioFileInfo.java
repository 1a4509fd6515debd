package com.velmerix.music.host;

// The Android host's media decoder, as far as the app's players and retrievers need it: finds
// the file behind a file: or content: URI and reads its tags, embedded art and duration with
// jaudiotagger. Used by ShadowAudioFileRetriever and ShadowAudioFilePlayer. Test class path only.

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

final class AudioFileInfo {
    String title;
    String artist;
    String album;
    String genre;
    String track;
    String year;
    long durationMs;
    byte[] art;

    private AudioFileInfo() {
    }

    /** The file a file: URI or a media content: URI (its _data column) points at, or null. */
    static File resolve(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme()))
            return new File(uri.getPath());
        if (!"content".equals(uri.getScheme()))
            return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return new File(cursor.getString(0));
        } catch (RuntimeException e) {
            // No provider, or no such row: nothing to read.
        }
        return null;
    }

    /** The file's tags, art and duration; null when it is missing or not a readable audio file. */
    static AudioFileInfo read(File file) {
        if (file == null || !file.isFile())
            return null;
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioFileInfo info = new AudioFileInfo();
            info.durationMs = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audio.getTag();
            if (tag != null) {
                info.title = value(tag, FieldKey.TITLE);
                info.artist = value(tag, FieldKey.ARTIST);
                info.album = value(tag, FieldKey.ALBUM);
                info.genre = value(tag, FieldKey.GENRE);
                info.track = value(tag, FieldKey.TRACK);
                info.year = value(tag, FieldKey.YEAR);
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null)
                    info.art = artwork.getBinaryData();
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.isEmpty() ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
