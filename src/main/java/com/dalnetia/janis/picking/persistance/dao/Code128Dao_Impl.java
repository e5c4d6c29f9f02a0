/*
 * Implements Code128Dao over Room for the Code128Entity table, whose columns are code128, price,
 * mu and name. Writes run inside a database transaction that is marked successful only after the
 * statement completes, so an exception leaves it unmarked and endTransaction rolls it back. Reads
 * acquire a pooled query, map cursor rows to Code128Entity, and close the cursor and release the
 * query in finally blocks.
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

import com.dalnetia.janis.picking.persistance.entity.Code128Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Code128Dao_Impl implements Code128Dao {

  private final RoomDatabase __db;

  // Builds the insert statement once and binds each entity's fields into it on every insert.
  private final EntityInsertionAdapter<Code128Entity> __insertionAdapterOfCode128Entity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public Code128Dao_Impl(final RoomDatabase _db) {
    this.__db = _db;
    this.__insertionAdapterOfCode128Entity = new EntityInsertionAdapter<Code128Entity>(_db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes an insert whose key conflicts with a stored row overwrite that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `Code128Entity` (`code128`,`price`,`mu`,`name`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Code128Entity value) {
        // Placeholder positions 1 to 4 follow the column list above. Null strings are bound as SQL
        // NULL, while price is a primitive double and is always bound.
        if (value.getCode128() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCode128());
        }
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
    // A reusable delete statement, shared between calls through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Code128Entity";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Code128Entity code128) {
    // Room's check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCode128Entity.insert(code128);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Code128Entity> code128) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts the whole list in one transaction, so an exception partway through rolls back
      // every row of the batch.
      __insertionAdapterOfCode128Entity.insert(code128);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
      // Releasing in the outer finally returns the statement even when the transaction throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Code128Entity getCode128(final String product) {
    final String _sql = "SELECT * FROM Code128Entity WHERE code128 = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null code is bound as NULL. Because "= NULL" is never true in SQL, such a lookup finds no
    // row and returns null.
    if (product == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, product);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws if a column is missing from the result, unlike the lenient converter used by
      // findCode128sByName.
      final int _cursorIndexOfCode128 = CursorUtil.getColumnIndexOrThrow(_cursor, "code128");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfMu = CursorUtil.getColumnIndexOrThrow(_cursor, "mu");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final Code128Entity _result;
      // Only the first row is read, and no row gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpCode128;
        if (_cursor.isNull(_cursorIndexOfCode128)) {
          _tmpCode128 = null;
        } else {
          _tmpCode128 = _cursor.getString(_cursorIndexOfCode128);
        }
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
        _result = new Code128Entity(_tmpCode128,_tmpPrice,_tmpMu,_tmpName);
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
    final String _sql = "SELECT COUNT(*) FROM Code128Entity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // COUNT(*) yields one row. The 0 branch covers an empty cursor.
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
  public List<Code128Entity> findCode128sByName(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // Runs the caller's prebuilt query. The caller keeps ownership of it, so it is not released
    // here.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      // Sized from the row count so the list does not need to grow.
      final List<Code128Entity> _result = new ArrayList<Code128Entity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Code128Entity _item;
        _item = __entityCursorConverter_comDalnetiaJanisPickingPersistanceEntityCode128Entity(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column is a String or a double.
    return Collections.emptyList();
  }

  // Maps the current cursor row without requiring every column. A column missing from the query
  // has index -1 and becomes null, or 0.0 for price.
  private Code128Entity __entityCursorConverter_comDalnetiaJanisPickingPersistanceEntityCode128Entity(
      final Cursor cursor) {
    final Code128Entity _entity;
    final int _cursorIndexOfCode128 = CursorUtil.getColumnIndex(cursor, "code128");
    final int _cursorIndexOfPrice = CursorUtil.getColumnIndex(cursor, "price");
    final int _cursorIndexOfMu = CursorUtil.getColumnIndex(cursor, "mu");
    final int _cursorIndexOfName = CursorUtil.getColumnIndex(cursor, "name");
    final String _tmpCode128;
    if (_cursorIndexOfCode128 == -1) {
      _tmpCode128 = null;
    } else {
      if (cursor.isNull(_cursorIndexOfCode128)) {
        _tmpCode128 = null;
      } else {
        _tmpCode128 = cursor.getString(_cursorIndexOfCode128);
      }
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
    _entity = new Code128Entity(_tmpCode128,_tmpPrice,_tmpMu,_tmpName);
    return _entity;
  }
}
