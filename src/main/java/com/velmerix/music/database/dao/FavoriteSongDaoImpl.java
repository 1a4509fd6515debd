/*
 * Stores and observes favourite songs in the favorite_songs table through Room. The constructor
 * prepares one insert statement and two reusable delete statements for the given database. Insert
 * and the deletes each run in their own transaction, and getAll returns LiveData that reruns its
 * query whenever Room sees favorite_songs change.
 */
package com.velmerix.music.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.velmerix.music.database.entity.SongRef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FavoriteSongDaoImpl implements FavoriteSongDao {
  private final androidx.room.RoomDatabase db;

  private final androidx.room.EntityInsertionAdapter insertAdapter;

  private final SharedSQLiteStatement deleteAllAdapter;

  private final SharedSQLiteStatement deleteBySongIdAdapter;

  public FavoriteSongDaoImpl(androidx.room.RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<SongRef>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the row id. Because song_id
        // is unique, OR REPLACE removes an existing row with the same song first. Example: the
        // table holds (3, "a"), and inserting SongRef("a") with id 0 leaves one row for "a" under
        // an id SQLite picks.
        return "INSERT OR REPLACE INTO `favorite_songs`(`id`,`song_id`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, SongRef value) {
        // The ref's name fills song_id. A null name binds NULL, which the NOT NULL column rejects
        // with an exception.
        stmt.bindLong(1, value.getId());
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
        String query = "DELETE FROM favorite_songs";
        return query;
      }
    };
    this.deleteBySongIdAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM favorite_songs WHERE song_id = ?";
        return query;
      }
    };
  }

  @Override
  public void insert(final SongRef song) {
    // If the insert throws, endTransaction runs without setTransactionSuccessful and rolls the
    // write back.
    db.beginTransaction();
    try {
      insertAdapter.insert(song);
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
      // A null id binds NULL, and song_id = NULL never matches in SQL, so nothing is deleted.
      if (id == null) {
        stmt.bindNull(1);
      } else {
        stmt.bindString(1, id);
      }
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // The shared statement is returned only after the transaction ends, so the next call can
      // reuse it.
      deleteBySongIdAdapter.release(stmt);
    }
  }

  @Override
  public LiveData<List<SongRef>> getAll() {
    final String _sql = "SELECT * from favorite_songs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is acquired once and rerun by the callable after each change to favorite_songs.
    // finalize releases it when the callable is collected.
    return db.getInvalidationTracker().createLiveData(new String[]{"favorite_songs"}, new Callable<List<SongRef>>() {
      @Override
      public List<SongRef> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "song_id");
          // An empty table yields an empty list, not null.
          final List<SongRef> _result = new ArrayList<SongRef>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SongRef _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item = new SongRef(_tmpName);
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

  @Override
  public void deleteAll() {
    final androidx.sqlite.db.SupportSQLiteStatement stmt = deleteAllAdapter.acquire();
    db.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllAdapter.release(stmt);
    }
  }
}
