/*
 * Keeps the last_played_songs table through Room, holding ArtistRef values whose name is the
 * stored song_id. Writes are wrapped in their own transactions, and getAll returns LiveData that
 * requeries whenever last_played_songs is written.
 */
package com.velmerix.music.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.velmerix.music.database.entity.ArtistRef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LastPlayedSongDaoImpl implements LastPlayedSongDao {
  private final androidx.room.RoomDatabase db;

  private final androidx.room.EntityInsertionAdapter insertAdapter;

  private final SharedSQLiteStatement deleteAllAdapter;

  private final SharedSQLiteStatement deleteBySongIdAdapter;

  public LastPlayedSongDaoImpl(androidx.room.RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<ArtistRef>(db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, letting SQLite choose the row id. With the
        // unique song_id index, OR REPLACE swaps out an earlier row for the same song. Example:
        // rows (1, "x") and (2, "y"), then inserting ArtistRef("x") with id 0 leaves one "x" row
        // and the "y" row.
        return "INSERT OR REPLACE INTO `last_played_songs`(`id`,`song_id`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ArtistRef value) {
        stmt.bindLong(1, value.getId());
        // A null name binds NULL, which the NOT NULL song_id column refuses, so the insert throws
        // and the transaction rolls back.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    this.deleteAllAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM last_played_songs";
        return query;
      }
    };
    this.deleteBySongIdAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM last_played_songs WHERE song_id = ?";
        return query;
      }
    };
  }

  @Override
  public void insert(final ArtistRef artist) {
    db.beginTransaction();
    try {
      insertAdapter.insert(artist);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteBySongId(final String id) {
    final androidx.sqlite.db.SupportSQLiteStatement stmt = deleteBySongIdAdapter.acquire();
    db.beginTransaction();
    try {
      // Binding NULL matches no row, because song_id = NULL is never true.
      if (id == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, id);
      }
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Releasing after endTransaction hands the prepared statement back for the next call.
      deleteBySongIdAdapter.release(stmt);
    }
  }

  @Override
  public LiveData<List<ArtistRef>> getAll() {
    final String _sql = "SELECT * from last_played_songs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room reruns this callable on each invalidation of last_played_songs, reusing the one
    // acquired query, which finalize releases.
    return db.getInvalidationTracker().createLiveData(new String[]{"last_played_songs"}, new Callable<List<ArtistRef>>() {
      @Override
      public List<ArtistRef> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "song_id");
          final List<ArtistRef> _result = new ArrayList<ArtistRef>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ArtistRef _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            // Each row becomes an ArtistRef built from song_id, with id set afterwards from the id
            // column.
            _item = new ArtistRef(_tmpName);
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
