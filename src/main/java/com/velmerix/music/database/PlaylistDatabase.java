/*
 * Keeps one process-wide Room database, "playlists_database", built with three migrations, and
 * exposes one DAO for each kind of stored list.
 */
package com.velmerix.music.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.velmerix.music.database.dao.EntryDao;
import com.velmerix.music.database.dao.FavoriteSongDao;
import com.velmerix.music.database.dao.LastPlayedSongDao;
import com.velmerix.music.database.dao.NowPlayingDao;
import com.velmerix.music.database.dao.PlaylistDao;

public abstract class PlaylistDatabase extends RoomDatabase {

    /**
     * volatile lets the unsynchronized first null check see an instance that is fully built.
     */
    private static volatile PlaylistDatabase instance;

    /**
     * Double-checked locking: only the first callers take the lock, and later calls return the
     * stored instance. The application context is used so the database does not hold on to the
     * Context passed in.
     */
    static PlaylistDatabase getInstance(final Context context){
        if (instance == null) {
            synchronized (PlaylistDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            PlaylistDatabase.class, "playlists_database")
                            .addMigrations(
                                    DatabaseMigrations.MIGRATION_1_2,
                                    DatabaseMigrations.MIGRATION_1_3,
                                    DatabaseMigrations.MIGRATION_2_3
                            )
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract NowPlayingDao nowPlayingDao();
    public abstract PlaylistDao playlistDao();
    public abstract EntryDao playlistSongDao();
    public abstract FavoriteSongDao favoriteSongDao();
    public abstract LastPlayedSongDao lastPlayedDao();
}
