/*
 * Checks that databases written at schema versions 1 and 2 still open through PlaylistRepository
 * with their data. Each pass builds the old tables by hand with raw SQLite, inserts one row per
 * table and stamps the version. It then reads those rows back through the repository and writes to
 * a table that only version 3 has. Both passes use the file name "playlists_database", so the
 * cached database instance is reset and the file deleted before each pass, and again in tearDown.
 */
package com.velmerix.music.database;

import static com.velmerix.music.database.PlaylistRepositoryTest.await;
import static com.velmerix.music.database.PlaylistRepositoryTest.offMain;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.velmerix.music.database.entity.PlaylistSong;
import com.velmerix.music.database.entity.Song;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMigrationTest {
    // Version 1 kept every queue column NOT NULL; version 2 rebuilt the table without that.
    private static final String NOW_PLAYING_V1 = "CREATE TABLE `now_playing` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` TEXT NOT NULL, `album` TEXT NOT NULL, `artist` TEXT NOT NULL, `extra_shuffle` TEXT NOT NULL)";
    /**
     * The two queue schemas differ in the id column, AUTOINCREMENT in version 1 and a plain
     * primary key in version 2, and in which text columns may hold null.
     */
    private static final String NOW_PLAYING_V2 = "CREATE TABLE `now_playing` (`id` INTEGER NOT NULL, `song_id` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` TEXT, `album` TEXT, `artist` TEXT, `extra_shuffle` TEXT, PRIMARY KEY(`id`))";

    @After
    public void tearDown() throws Exception {
        PlaylistRepositoryTest.resetDatabase();
    }

    @Test
    public void versionOneAndTwoDatabasesOpenAtVersionThreeWithTheirRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 2; version++) {
            // Resetting the cached instance first closes the connection the previous pass opened.
            // Deleting the file below then gives an empty database rather than the one already
            // upgraded.
            PlaylistRepositoryTest.resetDatabase();
            app.deleteDatabase("playlists_database");
            SQLiteDatabase old = app.openOrCreateDatabase("playlists_database", 0, null);
            old.execSQL(version == 1 ? NOW_PLAYING_V1 : NOW_PLAYING_V2);
            old.execSQL("CREATE TABLE `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL)");
            old.execSQL("CREATE TABLE `playlist_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `song_id` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` TEXT NOT NULL, `album` TEXT NOT NULL, `artist` TEXT NOT NULL, FOREIGN KEY(`playlist_id`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            old.execSQL("CREATE  INDEX `index_playlist_songs_playlist_id` ON `playlist_songs` (`playlist_id`)");
            old.execSQL("INSERT INTO now_playing VALUES (1, '00000000015', 'Five', '10', 'Album', 'Artist', '3')");
            old.execSQL("INSERT INTO playlists VALUES (4, 'Road')");
            old.execSQL("INSERT INTO playlist_songs VALUES (1, 4, '5', 'Five', '10', 'Album', 'Artist')");
            // setVersion writes SQLite's user_version, the number that decides which upgrade steps
            // run when the repository opens the file.
            old.setVersion(version);
            // Closing releases this raw connection before the repository opens the same file with
            // its own.
            old.close();

            PlaylistRepository repo = new PlaylistRepository(app);
            // getAllPlaylistSongs blocks on a query, so it runs on a worker thread through
            // offMain.
            List<PlaylistSong> entries = offMain(repo::getAllPlaylistSongs);
            assertEquals("Five", entries.get(0).getTitle());
            assertEquals(4, entries.get(0).getPlaylistId());
            assertEquals("Road", await(repo.getPlaylists(), l -> !l.isEmpty()).get(0).getTitle());
            List<Song> queue = await(repo.getAllSongs(), l -> !l.isEmpty());
            assertEquals("00000000015", queue.get(0).getSongId());
            // The value '3' stored in the extra_shuffle column is expected back through
            // getAlbumArtist after the upgrade.
            assertEquals("3", queue.get(0).getAlbumArtist());
            // The tables version 3 added work.
            repo.addLastPlayed("5");
            assertEquals("5", await(repo.getLastPlayed(), l -> !l.isEmpty()).get(0).getName());
        }
    }
}
