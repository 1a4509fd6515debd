/*
 * Implements EntryDao for playlist entries over Room. It has two insert adapters that differ only
 * in conflict handling, a delete-by-id adapter, and reads that map each row through readEntries.
 * Every write runs in one transaction, so a batch is stored whole or not at all. The int named
 * page is matched against playlist_id, so a page holds one playlist's entries in id order.
 */
package com.velmerix.music.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomSQLiteQuery;

import com.velmerix.music.database.entity.PlaylistSong;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for playlist_songs; a page is the entries of one playlist id.
 */
public final class PlaylistSongDaoImpl implements EntryDao {
  private final androidx.room.RoomDatabase db;

  private final androidx.room.EntityInsertionAdapter insertAdapter;

  private final androidx.room.EntityInsertionAdapter replaceAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  public PlaylistSongDaoImpl(androidx.room.RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<PlaylistSong>(db) {
      @Override
      public String createQuery() {
        // With OR ABORT, an existing id makes the insert throw, which rolls back the whole batch
        // in insertAll. An id of 0 becomes NULL through nullif.
        return "INSERT OR ABORT INTO `playlist_songs`(`id`,`playlist_id`,`song_id`,`title`,`album_id`,`album`,`artist`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PlaylistSong value) {
        bindEntry(stmt, value);
      }
    };
    // OR REPLACE deletes any conflicting row before inserting, so replaceAll overwrites rows
    // instead of failing.
    this.replaceAdapter = new androidx.room.EntityInsertionAdapter<PlaylistSong>(db) {
      @Override
      public String createQuery() {
        // Rows keep their ids, so entries whose ids were swapped take each other's place.
        return "INSERT OR REPLACE INTO `playlist_songs`(`id`,`playlist_id`,`song_id`,`title`,`album_id`,`album`,`artist`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PlaylistSong value) {
        bindEntry(stmt, value);
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<PlaylistSong>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `playlist_songs` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, PlaylistSong value) {
        // Only the id is bound, so an entry is matched by id alone.
        stmt.bindLong(1, value.getId());
      }
    };
  }

  /**
   * The bind order must match the VALUES list of both insert queries: id, playlist_id, then the
   * five text columns.
   */
  private static void bindEntry(androidx.sqlite.db.SupportSQLiteStatement stmt, PlaylistSong value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getPlaylistId());
    bindText(stmt, 3, value.getSongId());
    bindText(stmt, 4, value.getTitle());
    bindText(stmt, 5, value.getAlbumId());
    bindText(stmt, 6, value.getAlbum());
    bindText(stmt, 7, value.getArtist());
  }

  /**
   * A null string is bound as SQL NULL, because bindString does not accept null.
   */
  private static void bindText(androidx.sqlite.db.SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final List<PlaylistSong> entries) {
    db.beginTransaction();
    try {
      // Each entry runs through the same statement. The first failure throws before
      // setTransactionSuccessful, so every entry already inserted is rolled back.
      insertAdapter.insert(entries);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void replaceAll(final List<PlaylistSong> entries) {
    db.beginTransaction();
    try {
      replaceAdapter.insert(entries);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final PlaylistSong entry) {
    db.beginTransaction();
    try {
      insertAdapter.insert(entry);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final List<PlaylistSong> entries) {
    db.beginTransaction();
    try {
      // Runs the delete once per entry; an id with no row just removes nothing.
      deleteAdapter.handleMultiple(entries);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<PlaylistSong> getPage(final int page) {
    // A page comes back in id order, so entries rewritten through replaceAll with swapped ids come
    // back swapped.
    final String _sql = "SELECT * FROM playlist_songs WHERE playlist_id = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, page);
    // Runs on the calling thread. The cursor and the statement are both released in finally, even
    // when mapping throws.
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
    try {
      return readEntries(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PlaylistSong>> observePage(final int page) {
    final String _sql = "SELECT * FROM playlist_songs WHERE playlist_id = ? ORDER BY id";
    // Unlike getPage, the statement stays acquired until finalize. call reruns on any change to
    // playlist_songs, in any playlist.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, page);
    return db.getInvalidationTracker().createLiveData(new String[]{"playlist_songs"}, new Callable<List<PlaylistSong>>() {
      @Override
      public List<PlaylistSong> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          return readEntries(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<PlaylistSong> getAll() {
    // Returns every entry of every playlist, with no ORDER BY.
    final String _sql = "SELECT * FROM playlist_songs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
    try {
      return readEntries(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up each column index by name once, throwing if one is missing, then builds one
   * PlaylistSong per row and sets the id afterwards. An empty cursor gives an empty list.
   */
  private static List<PlaylistSong> readEntries(Cursor _cursor) {
    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfPlaylistId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
    final int _cursorIndexOfSongId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "song_id");
    final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfAlbumId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
    final int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
    final int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
    final List<PlaylistSong> _result = new ArrayList<PlaylistSong>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final PlaylistSong _item = new PlaylistSong(_cursor.getInt(_cursorIndexOfPlaylistId),
          _cursor.getString(_cursorIndexOfSongId), _cursor.getString(_cursorIndexOfTitle),
          _cursor.getString(_cursorIndexOfAlbumId), _cursor.getString(_cursorIndexOfAlbum),
          _cursor.getString(_cursorIndexOfArtist));
      _item.setId(_cursor.getInt(_cursorIndexOfId));
      _result.add(_item);
    }
    return _result;
  }
}
