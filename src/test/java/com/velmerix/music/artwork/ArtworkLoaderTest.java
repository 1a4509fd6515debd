/*
 * Tests that ArtworkLoader.loadPlain delivers a song's embedded art, or the resource picked by
 * ArtResolver when there is none, with an accent colour. Each test writes a tagged WAV into a
 * temporary folder, and one embeds a solid 64 by 64 PNG. `load` registers the folder with
 * MediaStoreStandIn and finds the song's _ID by title. It then runs the loader with a callback
 * that records the path, bitmap and colour into fields that the assertions read. Native graphics
 * mode lets bitmaps really encode, decode and report pixels.
 */
package com.velmerix.music.artwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velmerix.music.TestSongs;
import com.velmerix.music.host.MediaStoreStandIn;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkLoaderTest {
    /**
     * An opaque ARGB value filling the whole picture; a pixel must match it exactly, and the
     * accent colour only roughly.
     */
    private static final int ART_COLOR = 0xFFE53935;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These three fields are set by the loader callback; a null bitmap means nothing has been
     * delivered yet.
     */
    private Bitmap loadedBitmap;
    private int loadedColor;
    private String loadedPath;

    @Test
    public void embeddedArtGivesThatArtAndItsColour() throws Exception {
        File song = TestSongs.wav(folder.getRoot(), "art.wav", "With Art", "A", "B", "G", 1, 1);
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        art.eraseColor(ART_COLOR);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the centre pixel of the loaded art still equals ART_COLOR.
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        AudioFile audio = AudioFileIO.read(song);
        Artwork artwork = ArtworkFactory.getNew();
        artwork.setBinaryData(png.toByteArray());
        artwork.setMimeType("image/png");
        // getTag is not null here because TestSongs already wrote a tag to the file.
        audio.getTag().setField(artwork);
        audio.commit();

        String id = load("With Art");

        assertEquals(id, loadedPath);
        assertEquals(64, loadedBitmap.getWidth());
        assertEquals(ART_COLOR, loadedBitmap.getPixel(32, 32));
        // The accent colour is derived from the art, so it is compared per channel with a
        // tolerance rather than exactly.
        assertClose(ART_COLOR, loadedColor);
    }

    @Test
    public void songWithoutArtGivesTheFallback() throws Exception {
        TestSongs.wav(folder.getRoot(), "plain.wav", "No Art", "A", "B", "G", 1, 1);

        String id = load("No Art");

        // The fallback depends on the media id, so the expected image is decoded from the same
        // thumbAt(id) resource. The two are compared on width, a corner pixel and the centre
        // pixel.
        Bitmap fallback = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                new ArtResolver().thumbAt(Integer.parseInt(id)));
        assertEquals(fallback.getWidth(), loadedBitmap.getWidth());
        assertEquals(fallback.getPixel(0, 0), loadedBitmap.getPixel(0, 0));
        assertEquals(fallback.getPixel(fallback.getWidth() / 2, fallback.getHeight() / 2),
                loadedBitmap.getPixel(loadedBitmap.getWidth() / 2, loadedBitmap.getHeight() / 2));
        assertNotEquals(Color.BLACK, loadedColor);
    }

    /** Loads the song with this title the way PlayerActivity loads its side art; returns its media id. */
    private String load(String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered only after the test has written its file, so the folder contents include the
        // song.
        MediaStoreStandIn.register(folder.getRoot());
        String id = null;
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Scans every row, and the last row with a matching title wins; a title that is not
            // found leaves id null and fails below.
            while (c.moveToNext()) {
                if (title.equals(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE))))
                    id = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID));
            }
        }
        assertNotNull(id);

        ArtworkLoader loader = new ArtworkLoader(app);
        loader.setCallback(new ArtworkLoader.ArtworkCallback() {
            public void onTransition(TransitionDrawable transition) {
            }

            public void onLoaded(String path, Bitmap bitmap, int accentColor) {
                loadedPath = path;
                loadedBitmap = bitmap;
                loadedColor = accentColor;
            }
        });
        loader.loadPlain(app, id, new ImageView(app));
        // Up to 100 rounds: each advances the main looper by 100 ms so work posted to it runs,
        // then sleeps 20 ms so a background load can finish. That stops at about 2 seconds of real
        // time.
        for (int i = 0; i < 100 && loadedBitmap == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(loadedBitmap);
        return id;
    }

    /**
     * Each of red, green and blue must be within 8 of the expected value; alpha is not compared,
     * and a failure reports the actual colour in hex.
     */
    private static void assertClose(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
    }
}
