/*
 * Declares Room operations on the EANEntity table: upserts by primary key, a full wipe, a count,
 * an exact lookup on the numeric EAN, and a caller-built raw query whose rows are mapped to
 * entities.
 */
package com.dalnetia.janis.picking.persistance.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.dalnetia.janis.picking.persistance.entity.EANEntity;

import java.util.List;

/**
 * Room access to the EANEntity table, implemented by EANDao_Impl.
 */
@Dao
public interface EANDao {

    /**
     * REPLACE means that inserting an existing EAN overwrites the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(EANEntity ean);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EANEntity> eans);

    @Query("DELETE FROM EANEntity")
    void deleteAll();

    /**
     * The code is matched as a long, so any leading zeros in a scanned string are lost before
     * comparison.
     */
    @Query("SELECT * FROM EANEntity WHERE EAN = :ean")
    EANEntity getEAN(long ean);

    @Query("SELECT COUNT(*) FROM EANEntity")
    int getSize();

    /**
     * The caller builds the whole SQL, and Room only maps the returned rows.
     */
    @RawQuery
    List<EANEntity> findEANsByName(SupportSQLiteQuery query);

}
