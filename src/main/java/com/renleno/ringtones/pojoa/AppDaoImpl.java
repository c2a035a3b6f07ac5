/*
 * Implements AppDao for the pojoa table on top of Room's generic adapters. Every write runs in a
 * transaction begun on the shared RoomDatabase, and it is kept only if setTransactionSuccessful is
 * reached before endTransaction. Reads acquire a pooled RoomSQLiteQuery, map rows through the
 * shared query helper, then release the statement. getAllLive is the exception: it holds its
 * statement for the lifetime of the LiveData and reruns it whenever the invalidation tracker
 * reports a change to pojoa.
 */
package com.renleno.ringtones.pojoa;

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

/**
 * DAO over the pojoa table. Statement parameters are bound by index, in the same order as the
 * column lists.
 */
public final class AppDaoImpl implements AppDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAppItem;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppItem;

  /**
   * Builds both adapters once. Each one compiles its SQL from createQuery and reuses that
   * statement on later calls.
   */
  public AppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppItem = new EntityInsertionAdapter<AppItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) hands an id of 0 to SQLite as NULL, leaving the key for the database to
        // fill. Any other id is written as given, and OR ABORT undoes just this statement on a
        // constraint failure.
        return "INSERT OR ABORT INTO `pojoa`(`id`,`name`,`pac`,`uri`,`icon`,`dec`,`background`,`size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        // Indexes 1 to 8 follow the column list in createQuery; reordering one side without the
        // other puts values into the wrong columns.
        stmt.bindLong(1, value.id);
        bindText(stmt, 2, value.name);
        bindText(stmt, 3, value.packageName);
        bindText(stmt, 4, value.uri);
        bindText(stmt, 5, value.icon);
        bindText(stmt, 6, value.description);
        bindText(stmt, 7, value.background);
        stmt.bindLong(8, value.size);
      }
    };
    this.__deletionAdapterOfAppItem = new EntityDeletionOrUpdateAdapter<AppItem>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so an item still holding the default id of 0 can match only a row
        // whose id is 0.
        return "DELETE FROM `pojoa` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  /**
   * The framework's bindString throws on null, so null strings go through bindNull instead and
   * read back as null from the cursor.
   */
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public long insert(AppItem app) {
    // Returns the new row id. If insertAndReturnId throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAppItem.insertAndReturnId(app);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(AppItem... apps) {
    // Rows are matched on id alone, all in one transaction.
    __db.beginTransaction();
    try {
      // Runs the bound delete once per item; an empty array leaves the table unchanged but still
      // commits an empty transaction.
      __deletionAdapterOfAppItem.handleMultiple(apps);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AppItem>> getAllLive() {
    // Acquired once per call and held until the LiveData wrapper is finalized, unlike loadAll,
    // which releases its statement right away.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pojoa", 0);
    return new ComputableLiveData<List<AppItem>>(__db.getQueryExecutor()) {
      // Created lazily on the first compute, so the tracker learns of this query only once it is
      // first observed. The weak registration drops the observer after this wrapper becomes
      // unreachable.
      private Observer _observer;

      @Override
      protected List<AppItem> compute() {
        // Any change to pojoa invalidates the data and reruns the query.
        if (_observer == null) {
          _observer = new Observer("pojoa") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // invalidate schedules compute again on the query executor, which then posts the
              // fresh list to observers.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return query(_statement);
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when the garbage collector finalizes this wrapper,
        // because compute may run again at any time before that.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public AppItem[] loadAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM pojoa", 0);
    try {
      // toArray sizes the result to the row count, so an empty table gives an empty array, never
      // null.
      return query(_statement).toArray(new AppItem[0]);
    } finally {
      _statement.release();
    }
  }

  /**
   * The caller owns the statement and releases it; this method only closes the cursor. Column
   * indexes are looked up by name once, so the column order of SELECT * does not matter, and a
   * missing column throws before any row is read.
   */
  private List<AppItem> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("pac");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("dec");
      final int _cursorIndexOfBackground = _cursor.getColumnIndexOrThrow("background");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final List<AppItem> _result = new ArrayList<AppItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppItem _item = new AppItem();
        // id goes through getInt because the field is an int, while size uses getLong.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.uri = _cursor.getString(_cursorIndexOfUri);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.description = _cursor.getString(_cursorIndexOfDescription);
        _item.background = _cursor.getString(_cursorIndexOfBackground);
        _item.size = _cursor.getLong(_cursorIndexOfSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public long[] getAll() {
    // Selects only the id column, so getLong(0) needs no name lookup.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM pojoa", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Sized from getCount before iterating; with no rows the loop never runs and an empty array
      // comes back.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index ++;
      }
      return _result;
    } finally {
      // Releases the statement here as well, since no LiveData holds on to it.
      _cursor.close();
      _statement.release();
    }
  }
}
