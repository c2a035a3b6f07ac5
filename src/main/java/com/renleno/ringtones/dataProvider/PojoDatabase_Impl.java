/*
 * Concrete Room database behind PojoDatabase: it creates and checks the schema of two tables,
 * pojoa for app items and pojor for ringtones, and builds the DAOs on first use. createOpenHelper
 * installs a RoomOpenHelper delegate that creates the tables in a new file, drops them when Room
 * asks for it, and after a migration compares each table with the expected columns, throwing if
 * they differ. The invalidation tracker watches both tables, which lets the DAOs' LiveData queries
 * refresh after writes. DAO instances are cached in volatile fields with double-checked locking.
 */
package com.renleno.ringtones.dataProvider;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renleno.ringtones.pojoa.AppDao;
import com.renleno.ringtones.pojoa.AppDaoImpl;
import com.renleno.ringtones.pojor.RingtoneDao;
import com.renleno.ringtones.pojor.RingtoneDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class PojoDatabase_Impl extends PojoDatabase {
  private volatile AppDao _appItemDao;

  private volatile RingtoneDao _ringtoneDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate handles schema version 1.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is an auto-incremented key; size is the only NOT NULL data column of pojoa.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pojoa` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `pac` TEXT, `uri` TEXT, `icon` TEXT, `dec` TEXT, `background` TEXT, `size` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pojor` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `dec` TEXT, `uri` TEXT, `playing` INTEGER NOT NULL, `icon` TEXT, `background` TEXT, `type` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `custom` INTEGER NOT NULL)");
        // Room keeps the schema's identity hash in this table and compares it with the first hash
        // given to RoomOpenHelper below when the file is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d30dbc73841e3a044a1edccf8d7f8845\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `pojoa`");
        _db.execSQL("DROP TABLE IF EXISTS `pojor`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // These are callbacks added on the database builder; getInstance adds none.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it.
        mDatabase = _db;
        PojoDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPojoa = new HashMap<String, TableInfo.Column>(8);
        // TableInfo.Column takes name, type, not-null flag and primary key position; 1 marks id as
        // the only key column, and 0 means a column is outside the key.
        _columnsPojoa.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPojoa.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPojoa.put("pac", new TableInfo.Column("pac", "TEXT", false, 0));
        _columnsPojoa.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsPojoa.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsPojoa.put("dec", new TableInfo.Column("dec", "TEXT", false, 0));
        _columnsPojoa.put("background", new TableInfo.Column("background", "TEXT", false, 0));
        _columnsPojoa.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPojoa = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPojoa = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPojoa = new TableInfo("pojoa", _columnsPojoa, _foreignKeysPojoa, _indicesPojoa);
        final TableInfo _existingPojoa = TableInfo.read(_db, "pojoa");
        // A migration that, for example, left out the size column ends here with an
        // IllegalStateException listing both schemas.
        if (! _infoPojoa.equals(_existingPojoa)) {
          throw new IllegalStateException("Migration didn't properly handle pojoa(com.renleno.ringtones.pojoa.AppItem).\n"
                  + " Expected:\n" + _infoPojoa + "\n"
                  + " Found:\n" + _existingPojoa);
        }
        final HashMap<String, TableInfo.Column> _columnsPojor = new HashMap<String, TableInfo.Column>(11);
        _columnsPojor.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPojor.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPojor.put("dec", new TableInfo.Column("dec", "TEXT", false, 0));
        _columnsPojor.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsPojor.put("playing", new TableInfo.Column("playing", "INTEGER", true, 0));
        _columnsPojor.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsPojor.put("background", new TableInfo.Column("background", "TEXT", false, 0));
        _columnsPojor.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsPojor.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsPojor.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsPojor.put("custom", new TableInfo.Column("custom", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPojor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPojor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPojor = new TableInfo("pojor", _columnsPojor, _foreignKeysPojor, _indicesPojor);
        final TableInfo _existingPojor = TableInfo.read(_db, "pojor");
        if (! _infoPojor.equals(_existingPojor)) {
          throw new IllegalStateException("Migration didn't properly handle pojor(com.renleno.ringtones.pojor.Ringtone).\n"
                  + " Expected:\n" + _infoPojor + "\n"
                  + " Found:\n" + _existingPojor);
        }
      }
    }, "d30dbc73841e3a044a1edccf8d7f8845", "135943edae109a1534d3fe893b58f5d4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory set in the builder configuration.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these table names are observed for LiveData refreshes.
    return new InvalidationTracker(this, "pojoa","pojor");
  }

  @Override
  public void clearAllTables() {
    // Calling this on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pojoa`");
      _db.execSQL("DELETE FROM `pojor`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public AppDao appItemDao() {
    // volatile lets this unlocked read see a DAO fully built by another thread; the locked second
    // check stops two threads from each creating one.
    if (_appItemDao != null) {
      return _appItemDao;
    } else {
      synchronized(this) {
        if(_appItemDao == null) {
          _appItemDao = new AppDaoImpl(this);
        }
        return _appItemDao;
      }
    }
  }

  @Override
  public RingtoneDao ringtoneDao() {
    // Same pattern as appItemDao, with its own cached field.
    if (_ringtoneDao != null) {
      return _ringtoneDao;
    } else {
      synchronized(this) {
        if(_ringtoneDao == null) {
          _ringtoneDao = new RingtoneDaoImpl(this);
        }
        return _ringtoneDao;
      }
    }
  }
}
