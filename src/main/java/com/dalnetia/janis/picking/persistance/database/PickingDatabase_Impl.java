/*
 * Builds the SQLite helper behind PickingDatabase and supplies its two DAOs. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates both product code tables with an identity row,
 * drops them on destructive migration, and on open records the database and starts invalidation
 * tracking before user callbacks run. onValidateSchema compares the live tables against the
 * expected columns. createInvalidationTracker watches the same two tables, and clearAllTables
 * empties them in one transaction. Each DAO accessor builds its DAO lazily, once, under this
 * instance's lock.
 */
package com.dalnetia.janis.picking.persistance.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalnetia.janis.picking.persistance.dao.Code128Dao;
import com.dalnetia.janis.picking.persistance.dao.Code128Dao_Impl;
import com.dalnetia.janis.picking.persistance.dao.EANDao;
import com.dalnetia.janis.picking.persistance.dao.EANDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of PickingDatabase: creates and checks the EANEntity and Code128Entity
 * tables and hands out one DAO of each kind.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PickingDatabase_Impl extends PickingDatabase {

  // Written only under the lock in EANDao(). It is volatile so a thread reading it outside the
  // lock sees a fully built DAO.
  private volatile EANDao _eANDao;

  private volatile Code128Dao _code128Dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the version declared on PickingDatabase. RoomOpenHelper compares
    // the two hash arguments with the hash stored in room_master_table when it opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Both tables share price, mu and name and differ only in their key: a numeric EAN here,
        // text code128 in the next table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EANEntity` (`EAN` INTEGER NOT NULL, `price` REAL NOT NULL, `mu` TEXT, `name` TEXT, PRIMARY KEY(`EAN`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Code128Entity` (`code128` TEXT NOT NULL, `price` REAL NOT NULL, `mu` TEXT, `name` TEXT, PRIMARY KEY(`code128`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single identity row at id 42, even if this statement runs
        // again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '86911641ad3c2964b7cbab223850dfc2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After both tables are dropped, each registered callback learns of the destructive
        // migration and gets the same database.
        _db.execSQL("DROP TABLE IF EXISTS `EANEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `Code128Entity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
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
        // The database is recorded and tracking starts before the callbacks run, so work they
        // trigger finds the database ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before migrating; none are declared for these two tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEANEntity = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, type, NOT NULL, position in the primary key (1 for the first key
        // column, 0 for none) and default value. A different type or nullability in the live table
        // makes equals fail.
        _columnsEANEntity.put("EAN", new TableInfo.Column("EAN", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEANEntity.put("price", new TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEANEntity.put("mu", new TableInfo.Column("mu", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEANEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEANEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEANEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEANEntity = new TableInfo("EANEntity", _columnsEANEntity, _foreignKeysEANEntity, _indicesEANEntity);
        final TableInfo _existingEANEntity = TableInfo.read(_db, "EANEntity");
        // Any mismatch, for example price found as TEXT instead of REAL, returns false with both
        // descriptions. Code128Entity is checked only if EANEntity passes.
        if (! _infoEANEntity.equals(_existingEANEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "EANEntity(com.dalnetia.janis.picking.persistance.entity.EANEntity).\n"
                  + " Expected:\n" + _infoEANEntity + "\n"
                  + " Found:\n" + _existingEANEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsCode128Entity = new HashMap<String, TableInfo.Column>(4);
        _columnsCode128Entity.put("code128", new TableInfo.Column("code128", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCode128Entity.put("price", new TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCode128Entity.put("mu", new TableInfo.Column("mu", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCode128Entity.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCode128Entity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCode128Entity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCode128Entity = new TableInfo("Code128Entity", _columnsCode128Entity, _foreignKeysCode128Entity, _indicesCode128Entity);
        final TableInfo _existingCode128Entity = TableInfo.read(_db, "Code128Entity");
        if (! _infoCode128Entity.equals(_existingCode128Entity)) {
          return new RoomOpenHelper.ValidationResult(false, "Code128Entity(com.dalnetia.janis.picking.persistance.entity.Code128Entity).\n"
                  + " Expected:\n" + _infoCode128Entity + "\n"
                  + " Found:\n" + _existingCode128Entity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "86911641ad3c2964b7cbab223850dfc2", "86911641ad3c2964b7cbab223850dfc2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the builder configuration creates the helper, named after the configured
    // database file and driven by the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The shadow-table and view maps are empty, so observers are only marked stale by writes to
    // these two tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "EANEntity","Code128Entity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs commit together, or neither does if one throws before
      // setTransactionSuccessful.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `EANEntity`");
      _db.execSQL("DELETE FROM `Code128Entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run even when a DELETE threw. VACUUM cannot run inside a
      // transaction, so it is skipped while an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the type converters its implementation declares. Room checks this
    // map against the converters supplied to the builder.
    _typeConvertersMap.put(EANDao.class, EANDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(Code128Dao.class, Code128Dao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public EANDao EANDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the null check
    // inside the lock makes sure at most one EANDao_Impl is built.
    if (_eANDao != null) {
      return _eANDao;
    } else {
      synchronized(this) {
        if(_eANDao == null) {
          _eANDao = new EANDao_Impl(this);
        }
        return _eANDao;
      }
    }
  }

  @Override
  public Code128Dao code128Dao() {
    if (_code128Dao != null) {
      return _code128Dao;
    } else {
      // Locks on this same instance as EANDao(), so building either DAO briefly blocks the other
      // accessor.
      synchronized(this) {
        if(_code128Dao == null) {
          _code128Dao = new Code128Dao_Impl(this);
        }
        return _code128Dao;
      }
    }
  }
}
