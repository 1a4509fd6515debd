/*
 * Checks AlbumArtLoader's static readers against a media store built from four WAV files in
 * folders A and B, one of them without tags. Each test queries the content resolver directly with
 * MediaStore columns and hands the cursor to the loader, which turns the rows into Song, Track or
 * Playlist objects. The first test covers songs, albums, artists, one artist's albums, a folder's
 * songs and an album's songs in track order. The second covers path lookup, rescanning and
 * deletion. Every cursor opened through query is kept in a list and closed after each test.
 */
package com.velmerix.music.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.velmerix.music.TestSongs;
import com.velmerix.music.host.MediaStoreStandIn;
import com.velmerix.music.model.Playlist;
import com.velmerix.music.model.Song;
import com.velmerix.music.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtLoaderTest {
    /**
     * The column order matters: the second test reads getString(0) as the id and getString(1) as
     * the title.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATA};
    private final List<Cursor> cursors = new ArrayList<>();
    private Application app;
    private File folderA;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        File music = new File(app.getFilesDir(), "music");
        folderA = new File(music, "A");
        // Title order and track order differ within album "First".
        TestSongs.wav(folderA, "a1.wav", "Beta", "Ann", "First", "Rock", 1, 1);
        TestSongs.wav(folderA, "a2.wav", "Alpha", "Ann", "First", "Rock", 2, 1);
        TestSongs.wav(new File(music, "B"), "b1.wav", "Gamma", "Bob", "Second", "Jazz", 1, 1);
        // Null tags and track 0 make a file with nothing to read, which exercises the fallback
        // names checked in the first test.
        TestSongs.wav(new File(music, "B"), "untitled.wav", null, null, null, null, 0, 1);
        MediaStoreStandIn.register(music);
    }

    @After
    public void tearDown() {
        for (Cursor cursor : cursors) cursor.close();
    }

    private Cursor query(Uri uri, String[] columns, String selection, String... args) {
        Cursor cursor = app.getContentResolver().query(uri, columns, selection, args, null);
        // Cursors are closed in tearDown, so the helpers can return them for inline use.
        cursors.add(cursor);
        return cursor;
    }

    private Cursor songs(String selection, String... args) {
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, selection, args);
    }

    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            titles.add(item instanceof Song ? ((Song) item).getTitle()
                    : item instanceof Track ? ((Track) item).getTitle() : ((Playlist) item).getTitle());
        }
        return titles;
    }

    @Test
    public void songsAlbumsArtistsAndFoldersComeFromTheMediaStore() {
        ArrayList<Song> all = AlbumArtLoader.getSongList(songs(null), true, "Unknown album", "Unknown artist");
        // The expected order is by title, with "untitled" last, so it does not follow the order
        // the files were written in.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "untitled"), titles(all));
        // An untagged file is named after its file and folder.
        assertEquals("B", all.get(3).getAlbum());
        assertEquals("Unknown artist", all.get(3).getArtist());

        String[] albumColumns = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        ArrayList<Track> albums = AlbumArtLoader.getAlbums(app, query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns, null), "Unknown album", "Unknown artist");
        // "B", the untagged file's folder name, appears as an album next to the two tagged albums.
        assertEquals(Arrays.asList("B", "First", "Second"), titles(albums));
        assertEquals("Ann", albums.get(1).getArtist());

        String[] artistColumns = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};
        ArrayList<Playlist> artists = AlbumArtLoader.getArtists(app, query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistColumns, null));
        assertEquals(Arrays.asList("Ann", "Bob", "Unknown artist"), titles(artists));
        // Ann has two songs on one album, so the song count reads in the plural and the album
        // count in the singular.
        assertEquals("2 songs", artists.get(0).getNumTracksText());
        assertEquals("1 album", artists.get(0).getNumAlbumsText());
        // Bob's id comes back as a string and is parsed for the per-artist album URI; only his
        // album "Second" is expected.
        ArrayList<Track> bobsAlbums = AlbumArtLoader.getAlbums(app, query(
                MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artists.get(1).getId())),
                albumColumns, null), "Unknown album", "Unknown artist");
        assertEquals(Arrays.asList("Second"), titles(bobsAlbums));

        // Only folder A's two songs are expected, in title order; folder B's songs are left out.
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(AlbumArtLoader.getSongsInFolder(songs(null),
                folderA.getAbsolutePath(), "Unknown album", "Unknown artist")));

        // As the album screen asks for an album's songs, in track order.
        ArrayList<Song> album = AlbumArtLoader.getSongsSorted(songs(MediaStore.Audio.Media.ALBUM_ID + " = ?", albums.get(1).getId()),
                true, 1, "Unknown album", "Unknown artist");
        // Beta is track 1 in a1.wav and Alpha track 2, so the track order here reverses the title
        // order seen above.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(album));
        assertEquals(1, album.get(0).getTrackNumber());
    }

    @Test
    public void aRescannedFileIsReadAgainAndADeletedSongIsGone() {
        Cursor cursor = songs(MediaStore.Audio.Media.TITLE + " = ?", "Beta");
        cursor.moveToFirst();
        String id = cursor.getString(0);
        // getPathForId maps the media id back to the absolute path of the file, a1.wav in folder
        // A.
        String path = AlbumArtLoader.getPathForId(app, id);
        assertEquals(new File(folderA, "a1.wav").getAbsolutePath(), path);

        // The same file is rewritten with a new title; the media row only reflects it after
        // scanFile.
        TestSongs.wav(folderA, "a1.wav", "Beta (live)", "Ann", "First", "Rock", 1, 1);
        AlbumArtLoader.scanFile(app, path);
        // Idling the main looper lets any work the scan posted to the main thread run before the
        // row is queried again.
        shadowOf(Looper.getMainLooper()).idle();
        cursor = songs(MediaStore.Audio.Media._ID + " = ?", id);
        cursor.moveToFirst();
        assertEquals("Beta (live)", cursor.getString(1));

        assertTrue(AlbumArtLoader.deleteSong(app, id));
        assertFalse(new File(path).exists());
        // Four files minus the deleted one leaves three rows, and the deleted file itself no
        // longer exists on disk.
        assertEquals(3, songs(null).getCount());
    }
}
