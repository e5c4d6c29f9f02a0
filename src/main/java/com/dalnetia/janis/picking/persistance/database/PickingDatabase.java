package com.dalnetia.janis.picking.persistance.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.dalnetia.janis.picking.persistance.dao.Code128Dao;
import com.dalnetia.janis.picking.persistance.dao.EANDao;
import com.dalnetia.janis.picking.persistance.entity.Code128Entity;
import com.dalnetia.janis.picking.persistance.entity.EANEntity;

/**
 * Room database of the product codes, one table per code format. Room.databaseBuilder finds its
 * implementation, PickingDatabase_Impl, by name.
 */
@Database(entities = {EANEntity.class, Code128Entity.class}, version = 1, exportSchema = false)
public abstract class PickingDatabase extends RoomDatabase {

    public abstract EANDao EANDao();

    public abstract Code128Dao code128Dao();

}
