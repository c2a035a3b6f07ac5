/*
 * Implements RingtoneDao over a RoomDatabase with explicit SQL and column-to-field mapping for the
 * pojor table. Inserts run in one transaction through a prepared insertion adapter. getAllLive
 * wraps a reusable query in ComputableLiveData, which runs the query again on the database's query
 * executor whenever the invalidation tracker reports a change to pojor. getAll runs a one-shot
 * query on the calling thread and returns only ids.
 */
package com.renleno.ringtones.pojor;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker.Observer;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class RingtoneDaoImpl implements RingtoneDao {
  /**
   * Shared by every query here; its query executor and invalidation tracker drive the live list.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRingtone;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRingtone;

  public RingtoneDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRingtone = new EntityInsertionAdapter<Ringtone>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so new rows leave their key to the database, and
        // any other id is inserted as given. OR ABORT makes a conflicting row fail the statement,
        // which throws out of insertAll.
        return "INSERT OR ABORT INTO `pojor`(`id`,`name`,`dec`,`uri`,`playing`,`icon`,`background`,`type`,`duration`,`size`,`custom`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ringtone value) {
        // Parameter indexes 1 to 11 follow the column list in the query. Booleans are bound as 1
        // or 0, and null strings as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUri());
        }
        stmt.bindLong(5, value.isPlaying() ? 1 : 0);
        if (value.getIcon() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getIcon());
        }
        if (value.getBackground() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBackground());
        }
        if (value.getType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getType());
        }
        stmt.bindLong(9, value.getDuration());
        stmt.bindLong(10, value.getSize());
        stmt.bindLong(11, value.isCustom() ? 1 : 0);
      }
    };
    this.__deletionAdapterOfRingtone = new EntityDeletionOrUpdateAdapter<Ringtone>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so only the key of the passed Ringtone matters.
        return "DELETE FROM `pojor` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ringtone value) {
        // Only the id is bound, matching the single placeholder in the DELETE.
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long[] insertAll(Ringtone... ringtones) {
    // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back the
    // whole batch. On success the array holds one row id per input, in input order.
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfRingtone.insertAndReturnIdsArray(ringtones);
      __db.setTransactionSuccessful();
      return _result;
    }  finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Ringtone>> getAllLive() {
    // Acquired once and reused by every recompute. It is released only in finalize, when the
    // wrapper is garbage collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pojor", 0);
    return new ComputableLiveData<List<Ringtone>>(__db.getQueryExecutor()) {
      private Observer _observer;

      @Override
      protected List<Ringtone> compute() {
        // The observer is created on the first compute and registered weakly, so the tracker does
        // not keep this wrapper alive. Any change to pojor calls invalidate, which schedules
        // compute again on the query executor.
        if (_observer == null) {
          _observer = new Observer("pojor") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indexes are looked up by name on each compute, and getColumnIndexOrThrow fails fast if
          // a column is missing.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("dec");
          final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
          final int _cursorIndexOfPlaying = _cursor.getColumnIndexOrThrow("playing");
          final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
          final int _cursorIndexOfBackground = _cursor.getColumnIndexOrThrow("background");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfCustom = _cursor.getColumnIndexOrThrow("custom");
          // Capacity is preset to the row count. An empty table gives an empty list, never null.
          final List<Ringtone> _result = new ArrayList<Ringtone>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Ringtone _item = new Ringtone();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setUri(_cursor.getString(_cursorIndexOfUri));
            // Integer flags come back as booleans, with any nonzero value read as true.
            _item.setPlaying(_cursor.getInt(_cursorIndexOfPlaying) != 0);
            _item.setIcon(_cursor.getString(_cursorIndexOfIcon));
            _item.setBackground(_cursor.getString(_cursorIndexOfBackground));
            _item.setType(_cursor.getString(_cursorIndexOfType));
            _item.setDuration(_cursor.getLong(_cursorIndexOfDuration));
            _item.setSize(_cursor.getLong(_cursorIndexOfSize));
            _item.setCustom(_cursor.getInt(_cursorIndexOfCustom) != 0);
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
    }.getLiveData();
  }

  @Override
  public long[] getAll() {
    // The query matches only id 1, so the array has one entry per such row and is empty if there
    // is none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM pojor WHERE id = 1", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Sized from the cursor count, so the loop fills every slot exactly once.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index ++;
      }
      return _result;
    } finally {
      // Unlike the live query, this statement is released as soon as the cursor is closed.
      _cursor.close();
      _statement.release();
    }
  }
}
