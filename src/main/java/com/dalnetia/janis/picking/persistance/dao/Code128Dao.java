/*
 * Declares Room operations on the Code128Entity table: upserts by primary key, a full wipe, a
 * count, an exact lookup on code128, and a caller-built raw query whose rows are mapped to
 * entities.
 */
package com.dalnetia.janis.picking.persistance.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.dalnetia.janis.picking.persistance.entity.Code128Entity;

import java.util.List;

/**
 * Room access to the Code128Entity table, implemented by Code128Dao_Impl.
 */
@Dao
public interface Code128Dao {

    /**
     * REPLACE means that inserting an existing key overwrites the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Code128Entity code128);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Code128Entity> code128);

    @Query("DELETE FROM Code128Entity")
    void deleteAll();

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM Code128Entity WHERE code128 = :product")
    Code128Entity getCode128(String product);

    @Query("SELECT COUNT(*) FROM Code128Entity")
    int getSize();

    /**
     * The caller builds the whole SQL, and Room only maps the returned rows.
     */
    @RawQuery
    List<Code128Entity> findCode128sByName(SupportSQLiteQuery query);

}
