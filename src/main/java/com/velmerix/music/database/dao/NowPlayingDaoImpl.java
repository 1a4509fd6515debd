package com.velmerix.music.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.velmerix.music.database.entity.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps Song objects to the now_playing table and back through Room. The constructor prepares
 * insert, replace and delete adapters plus a shared clear-all statement on the given database.
 * replaceAll and deleteAll each run in one transaction. getAll builds a Song from every row and
 * returns LiveData that Room refreshes after any write to now_playing.
 */
public final class NowPlayingDaoImpl implements NowPlayingDao {
  private final androidx.room.RoomDatabase db;

  private final androidx.room.EntityInsertionAdapter insertAdapter;

  private final androidx.room.EntityInsertionAdapter replaceAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  private final SharedSQLiteStatement deleteAllAdapter;

  public NowPlayingDaoImpl(androidx.room.RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<Song>(db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert whose id already exists fail with a constraint error instead of
        // overwriting the row. An id of 0 becomes NULL, so SQLite assigns one.
        return "INSERT OR ABORT INTO `now_playing`(`id`,`song_id`,`title`,`album_id`,`album`,`artist`,`extra_shuffle`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Song value) {
        // Parameters follow the column list: id, song_id, title, album_id, album, artist, then
        // extra_shuffle, which gets getAlbumArtist(). A null song id or title binds NULL, and
        // those NOT NULL columns then make the statement throw.
        stmt.bindLong(1, value.getId());
        if (value.getSongId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSongId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAlbumId());
        }
        if (value.getAlbum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAlbum());
        }
        if (value.getArtist() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getArtist());
        }
        if (value.getAlbumArtist() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAlbumArtist());
        }
      }
    };
    this.replaceAdapter = new androidx.room.EntityInsertionAdapter<Song>(db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites the row with the same id, and an id of 0 still gets a new row
        // through nullif.
        return "INSERT OR REPLACE INTO `now_playing`(`id`,`song_id`,`title`,`album_id`,`album`,`artist`,`extra_shuffle`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Song value) {
        // Binds the same seven parameters in the same order as the insert adapter, with
        // getAlbumArtist() going to extra_shuffle.
        stmt.bindLong(1, value.getId());
        if (value.getSongId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSongId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAlbumId());
        }
        if (value.getAlbum() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAlbum());
        }
        if (value.getArtist() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getArtist());
        }
        if (value.getAlbumArtist() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAlbumArtist());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Song>(db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so the other Song fields do not affect which row is deleted.
        return "DELETE FROM `now_playing` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, Song value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.deleteAllAdapter = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM now_playing";
        return query;
      }
    };
  }

  @Override
  public void replaceAll(final List<Song> songs) {
    // All songs are written in one transaction, so one failing row, such as a null title, rolls
    // back the whole list. Rows whose ids are not in the list stay. Example: the table has ids 1
    // and 2, and a list of id 2 and id 0 rewrites row 2, adds a new row, and keeps row 1.
    db.beginTransaction();
    try {
      replaceAdapter.insert(songs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so it is returned even when the delete throws.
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

  @Override
  public LiveData<List<Song>> getAll() {
    final String _sql = "SELECT * from now_playing";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is acquired once and reused for every rerun. Room calls the callable again each
    // time now_playing is invalidated, and finalize releases the query when the callable is
    // collected.
    return db.getInvalidationTracker().createLiveData(new String[]{"now_playing"}, new Callable<List<Song>>() {
      @Override
      public List<Song> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSongId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "song_id");
          final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAlbumId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfAlbum = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "album");
          final int _cursorIndexOfArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
          // The extra_shuffle column is read back as the sixth constructor argument, mirroring how
          // getAlbumArtist() was bound on write.
          final int _cursorIndexOfAlbumArtist = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extra_shuffle");
          final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Song _item;
            final String _tmpSongId;
            _tmpSongId = _cursor.getString(_cursorIndexOfSongId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpAlbum;
            _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
            final String _tmpArtist;
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
            final String _tmpAlbumArtist;
            _tmpAlbumArtist = _cursor.getString(_cursorIndexOfAlbumArtist);
            // Song takes the six text columns in table order. The id is not a constructor argument
            // and is set just after.
            _item = new Song(_tmpSongId,_tmpTitle,_tmpAlbumId,_tmpAlbum,_tmpArtist,_tmpAlbumArtist);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          // The list holds one Song per row in the order the cursor returns them. It is empty when
          // the table is empty.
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
