/*
 * Implements PlaylistDao over Room with a prepared insert, a shared delete statement and a
 * LiveData query. Room's invalidation tracker reruns the query whenever the playlists table
 * changes. Each write commits only if it reaches setTransactionSuccessful.
 */
package com.velmerix.music.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.velmerix.music.database.entity.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for playlists; each write runs in its own transaction.
 */
public final class PlaylistDaoImpl implements PlaylistDao {
  private final androidx.room.RoomDatabase db;

  private final androidx.room.EntityInsertionAdapter insertAdapter;

  private final SharedSQLiteStatement deleteByIdAdapter;

  public PlaylistDaoImpl(androidx.room.RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<Playlist>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL for an unsaved Playlist whose id is 0, and a nonzero id is kept
        // as given. OR ABORT makes a conflict throw.
        return "INSERT OR ABORT INTO `playlists`(`id`,`title`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Playlist value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
      }
    };
    this.deleteByIdAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM playlists WHERE id = ?";
        return query;
      }
    };
  }

  @Override
  public long insertPlaylist(final Playlist playlist) {
    db.beginTransaction();
    try {
      // A failed insert throws before setTransactionSuccessful, so endTransaction rolls the insert
      // back.
      long _result = insertAdapter.insertAndReturnId(playlist);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deletePlaylist(final int id) {
    // The shared statement is acquired on each call and released in finally, after the transaction
    // ends, so later calls can reuse it.
    final androidx.sqlite.db.SupportSQLiteStatement stmt = deleteByIdAdapter.acquire();
    db.beginTransaction();
    try {
      stmt.bindLong(1, id);
      // An id with no row changes nothing and raises no error.
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteByIdAdapter.release(stmt);
    }
  }

  @Override
  public LiveData<List<Playlist>> observePlaylists() {
    final String _sql = "SELECT * FROM playlists";
    // Acquired once for the life of the LiveData and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // call runs off the main thread on each invalidation of playlists, and its list becomes the
    // new LiveData value.
    return db.getInvalidationTracker().createLiveData(new String[]{"playlists"}, new Callable<List<Playlist>>() {
      @Override
      public List<Playlist> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Playlist _item;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            // The title goes in through the constructor and the id through setId; a NULL title
            // reads back as null.
            _item = new Playlist(_tmpTitle);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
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
}
