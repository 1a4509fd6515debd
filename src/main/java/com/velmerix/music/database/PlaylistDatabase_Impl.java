/*
 * Room's concrete form of PlaylistDatabase at schema version 3. It declares five tables: the
 * now-playing queue, playlists, songs in a playlist, favourites and last played. createOpenHelper
 * wires a RoomOpenHelper delegate that creates or drops these tables, turns on foreign keys each
 * time the database opens, and checks the schema after a migration. clearAllTables empties every
 * table in one transaction and then reclaims file space. The DAO getters each build their
 * implementation once, on first use, and hand the same object to every later caller.
 */
package com.velmerix.music.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.velmerix.music.database.dao.EntryDao;
import com.velmerix.music.database.dao.FavoriteSongDao;
import com.velmerix.music.database.dao.FavoriteSongDaoImpl;
import com.velmerix.music.database.dao.LastPlayedSongDao;
import com.velmerix.music.database.dao.LastPlayedSongDaoImpl;
import com.velmerix.music.database.dao.NowPlayingDao;
import com.velmerix.music.database.dao.NowPlayingDaoImpl;
import com.velmerix.music.database.dao.PlaylistDao;
import com.velmerix.music.database.dao.PlaylistDaoImpl;
import com.velmerix.music.database.dao.PlaylistSongDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * All five DAO fields are volatile, so the lock-free fast path in each getter sees a fully
 * constructed DAO.
 */
public final class PlaylistDatabase_Impl extends PlaylistDatabase {
  private volatile NowPlayingDao _nowPlayingDao;

  private volatile PlaylistDao _playlistDao;

  private volatile EntryDao _playlistSongDao;

  private volatile FavoriteSongDao _favoriteSongDao;

  private volatile LastPlayedSongDao _lastPlayedDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The schema version passed here, 3, is the target that the migrations registered in
    // PlaylistDatabase.getInstance must reach.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // In now_playing, only album_id, album, artist and extra_shuffle may be NULL; song_id and
        // title are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `now_playing` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` TEXT, `album` TEXT, `artist` TEXT, `extra_shuffle` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL)");
        // Deleting a playlists row also deletes its playlist_songs rows, but only while foreign
        // keys are enabled, which onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `song_id` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` TEXT NOT NULL, `album` TEXT NOT NULL, `artist` TEXT NOT NULL, FOREIGN KEY(`playlist_id`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes playlist_id, which the playlist foreign key and lookups of a playlist's songs
        // filter on.
        _db.execSQL("CREATE  INDEX `index_playlist_songs_playlist_id` ON `playlist_songs` (`playlist_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL)");
        // The unique index rejects a second row with the same song_id, so each song appears at
        // most once among favourites.
        _db.execSQL("CREATE UNIQUE INDEX `idx_favorite_songs_song_id` ON `favorite_songs` (`song_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `last_played_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `song_id` TEXT NOT NULL)");
        // The same uniqueness rule holds for last_played_songs.
        _db.execSQL("CREATE UNIQUE INDEX `idx_last_played_songs_song_id` ON `last_played_songs` (`song_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash, which must equal the first string passed to RoomOpenHelper
        // below; a different value makes Room reject the opened database.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"84019a40b77e50cf7d70b00b71a032b6\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `now_playing`");
        _db.execSQL("DROP TABLE IF EXISTS `playlists`");
        _db.execSQL("DROP TABLE IF EXISTS `playlist_songs`");
        _db.execSQL("DROP TABLE IF EXISTS `favorite_songs`");
        _db.execSQL("DROP TABLE IF EXISTS `last_played_songs`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Saves the open connection on the database object before callbacks run, so they can
        // already issue queries through it.
        mDatabase = _db;
        // SQLite leaves foreign-key enforcement off on each new connection, so without this the ON
        // DELETE CASCADE on playlist_songs would not fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsNowPlaying = new HashMap<String, TableInfo.Column>(7);
        // The fourth argument is the column's position in the primary key: 1 marks id as the only
        // key column, and 0 means the column is not part of it.
        _columnsNowPlaying.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsNowPlaying.put("song_id", new TableInfo.Column("song_id", "TEXT", true, 0));
        _columnsNowPlaying.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsNowPlaying.put("album_id", new TableInfo.Column("album_id", "TEXT", false, 0));
        _columnsNowPlaying.put("album", new TableInfo.Column("album", "TEXT", false, 0));
        _columnsNowPlaying.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsNowPlaying.put("extra_shuffle", new TableInfo.Column("extra_shuffle", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNowPlaying = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNowPlaying = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNowPlaying = new TableInfo("now_playing", _columnsNowPlaying, _foreignKeysNowPlaying, _indicesNowPlaying);
        final TableInfo _existingNowPlaying = TableInfo.read(_db, "now_playing");
        if (! _infoNowPlaying.equals(_existingNowPlaying)) {
          throw new IllegalStateException("Migration didn't properly handle now_playing(com.velmerix.music.database.entity.NowPlayingListSongEntity).\n"
                  + " Expected:\n" + _infoNowPlaying + "\n"
                  + " Found:\n" + _existingNowPlaying);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylists = new HashMap<String, TableInfo.Column>(2);
        _columnsPlaylists.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPlaylists.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaylists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylists = new TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists);
        final TableInfo _existingPlaylists = TableInfo.read(_db, "playlists");
        if (! _infoPlaylists.equals(_existingPlaylists)) {
          throw new IllegalStateException("Migration didn't properly handle playlists(com.velmerix.music.database.entity.PlaylistEntity).\n"
                  + " Expected:\n" + _infoPlaylists + "\n"
                  + " Found:\n" + _existingPlaylists);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaylistSongs = new HashMap<String, TableInfo.Column>(7);
        _columnsPlaylistSongs.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPlaylistSongs.put("playlist_id", new TableInfo.Column("playlist_id", "INTEGER", true, 0));
        _columnsPlaylistSongs.put("song_id", new TableInfo.Column("song_id", "TEXT", true, 0));
        _columnsPlaylistSongs.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsPlaylistSongs.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 0));
        _columnsPlaylistSongs.put("album", new TableInfo.Column("album", "TEXT", true, 0));
        _columnsPlaylistSongs.put("artist", new TableInfo.Column("artist", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistSongs = new HashSet<TableInfo.ForeignKey>(1);
        // Must match the DDL exactly: ON DELETE CASCADE, ON UPDATE NO ACTION, with playlist_id
        // referencing playlists.id.
        _foreignKeysPlaylistSongs.add(new TableInfo.ForeignKey("playlists", "CASCADE", "NO ACTION", Arrays.asList("playlist_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPlaylistSongs = new HashSet<TableInfo.Index>(1);
        _indicesPlaylistSongs.add(new TableInfo.Index("index_playlist_songs_playlist_id", false, Arrays.asList("playlist_id")));
        final TableInfo _infoPlaylistSongs = new TableInfo("playlist_songs", _columnsPlaylistSongs, _foreignKeysPlaylistSongs, _indicesPlaylistSongs);
        final TableInfo _existingPlaylistSongs = TableInfo.read(_db, "playlist_songs");
        if (! _infoPlaylistSongs.equals(_existingPlaylistSongs)) {
          throw new IllegalStateException("Migration didn't properly handle playlist_songs(com.velmerix.music.database.entity.PlaylistSongEntity).\n"
                  + " Expected:\n" + _infoPlaylistSongs + "\n"
                  + " Found:\n" + _existingPlaylistSongs);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteSongs = new HashMap<String, TableInfo.Column>(2);
        _columnsFavoriteSongs.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFavoriteSongs.put("song_id", new TableInfo.Column("song_id", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteSongs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteSongs = new HashSet<TableInfo.Index>(1);
        // The true flag marks this index as unique, matching CREATE UNIQUE INDEX in
        // createAllTables.
        _indicesFavoriteSongs.add(new TableInfo.Index("idx_favorite_songs_song_id", true, Arrays.asList("song_id")));
        final TableInfo _infoFavoriteSongs = new TableInfo("favorite_songs", _columnsFavoriteSongs, _foreignKeysFavoriteSongs, _indicesFavoriteSongs);
        final TableInfo _existingFavoriteSongs = TableInfo.read(_db, "favorite_songs");
        if (! _infoFavoriteSongs.equals(_existingFavoriteSongs)) {
          throw new IllegalStateException("Migration didn't properly handle favorite_songs(com.velmerix.music.database.entity.FavoriteSongEntity).\n"
                  + " Expected:\n" + _infoFavoriteSongs + "\n"
                  + " Found:\n" + _existingFavoriteSongs);
        }
        final HashMap<String, TableInfo.Column> _columnsLastPlayedSongs = new HashMap<String, TableInfo.Column>(2);
        _columnsLastPlayedSongs.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLastPlayedSongs.put("song_id", new TableInfo.Column("song_id", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLastPlayedSongs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLastPlayedSongs = new HashSet<TableInfo.Index>(1);
        _indicesLastPlayedSongs.add(new TableInfo.Index("idx_last_played_songs_song_id", true, Arrays.asList("song_id")));
        final TableInfo _infoLastPlayedSongs = new TableInfo("last_played_songs", _columnsLastPlayedSongs, _foreignKeysLastPlayedSongs, _indicesLastPlayedSongs);
        final TableInfo _existingLastPlayedSongs = TableInfo.read(_db, "last_played_songs");
        if (! _infoLastPlayedSongs.equals(_existingLastPlayedSongs)) {
          throw new IllegalStateException("Migration didn't properly handle last_played_songs(com.velmerix.music.database.entity.LastPlayedSongEntity).\n"
                  + " Expected:\n" + _infoLastPlayedSongs + "\n"
                  + " Found:\n" + _existingLastPlayedSongs);
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }
    }, "84019a40b77e50cf7d70b00b71a032b6", "5ddc04f49986aa5270105494ced0182f");
    // Hands the delegate to the SQLite helper factory from Room's configuration, which opens the
    // named file and triggers the create, open and migrate callbacks above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, the checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With checks disabled or deferred, the order of these deletes does not matter, even though
      // playlist_songs rows reference playlists.
      _db.execSQL("DELETE FROM `now_playing`");
      _db.execSQL("DELETE FROM `playlists`");
      _db.execSQL("DELETE FROM `playlist_songs`");
      _db.execSQL("DELETE FROM `favorite_songs`");
      _db.execSQL("DELETE FROM `last_played_songs`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction even if a delete throws; without
      // setTransactionSuccessful being reached, endTransaction rolls back.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies write-ahead-log content into the main file before VACUUM compacts
      // it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside an open transaction, so it is skipped while an outer transaction is
      // still active.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "now_playing","playlists","playlist_songs","favorite_songs","last_played_songs");
  }

  @Override
  public NowPlayingDao nowPlayingDao() {
    if (_nowPlayingDao != null) {
      return _nowPlayingDao;
    } else {
      synchronized(this) {
        if(_nowPlayingDao == null) {
          _nowPlayingDao = new NowPlayingDaoImpl(this);
        }
        return _nowPlayingDao;
      }
    }
  }

  @Override
  public PlaylistDao playlistDao() {
    if (_playlistDao != null) {
      return _playlistDao;
    } else {
      synchronized(this) {
        if(_playlistDao == null) {
          _playlistDao = new PlaylistDaoImpl(this);
        }
        return _playlistDao;
      }
    }
  }

  @Override
  public EntryDao playlistSongDao() {
    if (_playlistSongDao != null) {
      return _playlistSongDao;
    } else {
      synchronized(this) {
        if(_playlistSongDao == null) {
          // playlistSongDao returns its EntryDao as a PlaylistSongDaoImpl.
          _playlistSongDao = new PlaylistSongDaoImpl(this);
        }
        return _playlistSongDao;
      }
    }
  }

  @Override
  public FavoriteSongDao favoriteSongDao() {
    if (_favoriteSongDao != null) {
      return _favoriteSongDao;
    } else {
      synchronized(this) {
        if(_favoriteSongDao == null) {
          _favoriteSongDao = new FavoriteSongDaoImpl(this);
        }
        return _favoriteSongDao;
      }
    }
  }

  @Override
  public LastPlayedSongDao lastPlayedDao() {
    if (_lastPlayedDao != null) {
      return _lastPlayedDao;
    } else {
      synchronized(this) {
        if(_lastPlayedDao == null) {
          _lastPlayedDao = new LastPlayedSongDaoImpl(this);
        }
        return _lastPlayedDao;
      }
    }
  }
}
