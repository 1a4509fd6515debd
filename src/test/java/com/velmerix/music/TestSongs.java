/*
 * Writes a small WAV file and then tags it with jaudiotagger, for tests that need a real audio
 * file with metadata. The audio is a canonical 44-byte RIFF header followed by a 440 Hz sine,
 * mono, 16-bit, at 8000 Hz. The tag step rereads the written file, sets each non-null field and
 * commits in place. Any I/O or tag failure is rethrown unchecked, so test methods need no throws
 * clause.
 */
package com.velmerix.music;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Test input: tagged 16-bit PCM WAV files (MP3 can't be decoded under Robolectric). */
public final class TestSongs {
    /**
     * Static helpers only; no instances.
     */
    private TestSongs() {
    }

    /** Writes a mono 8 kHz 16-bit PCM tone of the given length with those tags; a null tag is left out. */
    public static File wav(File dir, String fileName, String title, String artist, String album, String genre,
                           int track, int seconds) {
        dir.mkdirs();
        File file = new File(dir, fileName);
        int rate = 8000;
        // Data size is frames times 2 bytes; for example, 60 seconds gives 480000 frames, 960000
        // data bytes and a 960044-byte buffer.
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 plus data bytes, the file size minus 8), a 16-byte
        // fmt chunk, format 1 (PCM), 1 channel, the rate, a byte rate of rate*2, a block align of
        // 2 and 16 bits, then the data chunk size. The buffer's little-endian order applies to the
        // ints and shorts, not to the ASCII tags.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // The amplitude is 8000 out of 32767, so samples never clip; sample 0 is 0.
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
            // WAV files can carry both ID3 and INFO metadata; reading prefers ID3 and saving
            // writes both, so a reader of either format finds the tags.
            TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_UNLESS_ONLY_INFO);
            TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH);
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            if (title != null) tag.setField(FieldKey.TITLE, title);
            if (artist != null) tag.setField(FieldKey.ARTIST, artist);
            if (album != null) tag.setField(FieldKey.ALBUM, album);
            if (genre != null) tag.setField(FieldKey.GENRE, genre);
            // A track of 0 or less is left out, like a null text field.
            if (track > 0) tag.setField(FieldKey.TRACK, String.valueOf(track));
            audio.commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
