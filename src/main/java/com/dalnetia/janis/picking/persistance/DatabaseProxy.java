/*
 * Wraps the Room product-code database, converting EAN13 and Code128 models to and from entities
 * through EntityConverter. Inserts, single lookups, name searches, counts and the full clear are
 * each delegated to the matching DAO. Name searches build a LIKE query at run time against the
 * entity table named in the call.
 */
package com.dalnetia.janis.picking.persistance;

import android.content.Context;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.dalnetia.janis.picking.persistance.converter.EntityConverter;
import com.dalnetia.janis.picking.persistance.database.PickingDatabase;
import com.dalnetia.janis.picking.persistance.entity.Code128Entity;
import com.dalnetia.janis.picking.persistance.entity.EANEntity;
import com.dalnetia.janis.picking.proto.Code128;
import com.dalnetia.janis.picking.proto.EAN13;

import java.util.ArrayList;
import java.util.List;

public class DatabaseProxy {

    private static final String DATABASE_NAME = "janis-picking";

    private PickingDatabase database;

    public DatabaseProxy(final Context appContext) {
        // Main-thread queries are allowed, so every method here blocks its caller. On a schema
        // version change without a migration, Room drops and recreates the tables, and stored
        // codes are lost.
        database = Room.databaseBuilder(appContext.getApplicationContext(), PickingDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries().fallbackToDestructiveMigration()
                .build();
    }

    public void insertEan(final EAN13 ean) {
        database.EANDao().insert(EntityConverter.toEntity(ean));
    }

    public void insertCode128(final Code128 code) {
        database.code128Dao().insert(EntityConverter.toEntity(code));
    }

    public void insertEans(final List<EAN13> eans) {
        final List<EANEntity> entities = new ArrayList<>();
        for (final EAN13 ean : eans) entities.add(EntityConverter.toEntity(ean));
        database.EANDao().insertAll(entities);
    }

    /**
     * A row that conflicts on a key of Code128Entity is replaced, because the DAO inserts with
     * INSERT OR REPLACE.
     */
    public void insertCodes128(final List<Code128> codes) {
        final List<Code128Entity> entities = new ArrayList<>();
        for (final Code128 code : codes) entities.add(EntityConverter.toEntity(code));
        database.code128Dao().insertAll(entities);
    }

    public EAN13 getEan(final long code) {
        return EntityConverter.toModel(database.EANDao().getEAN(code));
    }

    public Code128 getCode128(final String code) {
        return EntityConverter.toModel(database.code128Dao().getCode128(code));
    }

    public List<EAN13> findEANsByName(final String name) {
        return EntityConverter.toV2Models(database.EANDao().findEANsByName(getFindByNameQuery(name, "EANEntity")));
    }

    public List<Code128> findCodes128ByName(final String name) {
        return EntityConverter.toV1Models(database.code128Dao().findCode128sByName(getFindByNameQuery(name, "Code128Entity")));
    }

    public void cleanProductCodes() {
        // Each DAO clears its table in its own transaction, so the two deletes are not applied as
        // one unit.
        database.code128Dao().deleteAll();
        database.EANDao().deleteAll();
    }

    public int getProductCodesSize() {
        return (getEANsSize() + getCodes128Size());
    }

    public int getEANsSize() {
        return database.EANDao().getSize();
    }

    public int getCodes128Size() {
        return database.code128Dao().getSize();
    }

    /**
     * The table name must match the entity's table, for example "Code128Entity" as used by the
     * DAO's own queries. The name may appear anywhere in the column, so "cola" finds "Coca Cola",
     * and results are sorted by name.
     */
    private SupportSQLiteQuery getFindByNameQuery(final String name, final String table) {
        // The searched name is bound as an argument, not concatenated into the SQL.
        return SupportSQLiteQueryBuilder.builder(table).selection("name LIKE ?", new Object[]{"%" + name + "%"})
                .orderBy("name").create();
    }

}
