/*
 * Defines the greenDAO schema, version 2, over five tables: "nodes" and three other model tables
 * plus "backup". createAllTables and dropAllTables call each DAO's static schema method in the
 * same order. The constructor registers each DAO class so newSession can hand every session the
 * matching configs. OpenHelper creates all tables when the database file is new.
 */
package com.selrenix.valocloud.backupnew.model;

import android.content.Context;
import android.util.Log;

import com.selrenix.valocloud.model.DeviceDao;
import com.selrenix.valocloud.model.DriveDao;
import com.selrenix.valocloud.model.NodeDao;
import com.selrenix.valocloud.model.NodeSyncTimeDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;


/**
 * Master of DAO (schema version 2): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Version 2 added HAS_PUBLIC_LINK to "nodes"; GreenDaoController.CustomDataBaseHelper upgrades
     * version 1 databases.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // OpenHelper.onCreate passes false, so a table already present would make CREATE TABLE
        // fail; on a new database none exists.
        NodeDao.createTable(db, ifNotExists);
        DriveDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        NodeSyncTimeDao.createTable(db, ifNotExists);
        BackupItemDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        NodeDao.dropTable(db, ifExists);
        DriveDao.dropTable(db, ifExists);
        DeviceDao.dropTable(db, ifExists);
        NodeSyncTimeDao.dropTable(db, ifExists);
        BackupItemDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap, which DaoSession looks up by
        // class; a DAO missing here would leave that lookup null.
        registerDaoClass(NodeDao.class);
        registerDaoClass(DriveDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(NodeSyncTimeDao.class);
        registerDaoClass(BackupItemDao.class);
    }

    public DaoSession newSession() {
        // Session scope means that within one session a row read twice gives the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Passing SCHEMA_VERSION makes opening an older database go through onUpgrade.
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /**
     * Only gives OpenHelper a concrete class; it adds no upgrade steps of its own.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
    }

}
