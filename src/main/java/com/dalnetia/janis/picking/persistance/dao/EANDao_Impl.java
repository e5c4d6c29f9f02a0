/*
 * Writes bind entity fields into prepared statements inside a transaction, and reads map cursor
 * columns back into new EANEntity objects. The insertion adapter and the delete statement are
 * built once in the constructor and reused. Each read acquires and releases its own query object
 * and closes its cursor in finally. The nullable text columns mu and name are bound and read as
 * SQL NULL when absent.
 */
package com.dalnetia.janis.picking.persistance.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalnetia.janis.picking.persistance.entity.EANEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the EANEntity table. Each write runs in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EANDao_Impl implements EANDao {

  // The database every call runs on. Each use first asserts that the caller is not in a suspending
  // transaction.
  private final RoomDatabase __db;

  // Built once, and its INSERT OR REPLACE overwrites any row with the same EAN.
  private final EntityInsertionAdapter<EANEntity> __insertionAdapterOfEANEntity;

  // A single statement reused across deleteAll calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EANDao_Impl(final RoomDatabase _db) {
    this.__db = _db;
    this.__insertionAdapterOfEANEntity = new EntityInsertionAdapter<EANEntity>(_db) {
      @Override
      protected String createQuery() {
        // The column order here must match bind indexes 1 to 4 below.
        return "INSERT OR REPLACE INTO `EANEntity` (`EAN`,`price`,`mu`,`name`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final EANEntity value) {
        // EAN and price are primitives and are bound directly, while mu and name may be null and
        // need bindNull.
        stmt.bindLong(1, value.getEAN());
        stmt.bindDouble(2, value.getPrice());
        if (value.getMu() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMu());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EANEntity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final EANEntity ean) {
    // Throws if the caller is inside a suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEANEntity.insert(ean);
      // Without this mark, endTransaction rolls the insert back, as it does when insert throws.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<EANEntity> eans) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure partway through rolls back every row
      // of the batch.
      __insertionAdapterOfEANEntity.insert(eans);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired outside the transaction and released in the outer finally, so it returns to the
    // pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public EANEntity getEAN(final long ean) {
    final String _sql = "SELECT * FROM EANEntity WHERE EAN = ?";
    // One bind argument. The query object comes from a pool and is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ean);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The OrThrow variant treats a missing column as an error here, unlike the lenient converter
      // used by findEANsByName.
      final int _cursorIndexOfEAN = CursorUtil.getColumnIndexOrThrow(_cursor, "EAN");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfMu = CursorUtil.getColumnIndexOrThrow(_cursor, "mu");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final EANEntity _result;
      // Only the first row is read, and with no row the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpEAN;
        _tmpEAN = _cursor.getLong(_cursorIndexOfEAN);
        final double _tmpPrice;
        _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        final String _tmpMu;
        if (_cursor.isNull(_cursorIndexOfMu)) {
          _tmpMu = null;
        } else {
          _tmpMu = _cursor.getString(_cursorIndexOfMu);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result = new EANEntity(_tmpEAN,_tmpPrice,_tmpMu,_tmpName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getSize() {
    final String _sql = "SELECT COUNT(*) FROM EANEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even on an empty table, and the 0 branch covers an empty cursor
      // anyway.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EANEntity> findEANsByName(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // The caller's query is used as given and is not released here, since this code did not
    // acquire it.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      // Presized to the cursor's row count.
      final List<EANEntity> _result = new ArrayList<EANEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EANEntity _item;
        // Each row goes through the lenient converter, because a raw query may select any set of
        // columns.
        _item = __entityCursorConverter_comDalnetiaJanisPickingPersistanceEntityEANEntity(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // No type converters are needed, since every column maps to a primitive or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  private EANEntity __entityCursorConverter_comDalnetiaJanisPickingPersistanceEntityEANEntity(
      final Cursor cursor) {
    final EANEntity _entity;
    // getColumnIndex returns -1 for a column the query did not select, and that field then falls
    // back to 0, 0.0 or null. For example, SELECT name FROM EANEntity gives entities with EAN 0,
    // price 0.0, mu null and only name filled.
    final int _cursorIndexOfEAN = CursorUtil.getColumnIndex(cursor, "EAN");
    final int _cursorIndexOfPrice = CursorUtil.getColumnIndex(cursor, "price");
    final int _cursorIndexOfMu = CursorUtil.getColumnIndex(cursor, "mu");
    final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
    final long _tmpEAN;
    if (_cursorIndexOfEAN == -1) {
      _tmpEAN = 0;
    } else {
      _tmpEAN = cursor.getLong(_cursorIndexOfEAN);
    }
    final double _tmpPrice;
    if (_cursorIndexOfPrice == -1) {
      _tmpPrice = 0.0;
    } else {
      _tmpPrice = cursor.getDouble(_cursorIndexOfPrice);
    }
    final String _tmpMu;
    if (_cursorIndexOfMu == -1) {
      _tmpMu = null;
    } else {
      // A column that is present but holds NULL also yields null.
      if (cursor.isNull(_cursorIndexOfMu)) {
        _tmpMu = null;
      } else {
        _tmpMu = cursor.getString(_cursorIndexOfMu);
      }
    }
    final String _tmpName;
    if (_cursorIndexOfName == -1) {
      _tmpName = null;
    } else {
      if (cursor.isNull(_cursorIndexOfName)) {
        _tmpName = null;
      } else {
        _tmpName = cursor.getString(_cursorIndexOfName);
      }
    }
    _entity = new EANEntity(_tmpEAN,_tmpPrice,_tmpMu,_tmpName);
    return _entity;
  }
}
