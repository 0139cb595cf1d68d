/*
 * Maps BackupItem to the six columns of the "backup" table for greenDAO. createTable and dropTable
 * manage the schema, and both bindValues fill statement parameters 1 to 6 in column order. Both
 * readEntity methods build or refill an item from cursor columns offset to offset+5, and the key
 * methods tie the item's id to the SQLite row id. The action and target parent node are never
 * bound or read.
 */
package com.selrenix.valocloud.backupnew.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "backup", keyed by the SQLite row id, which insert assigns to the item.
*/
public class BackupItemDao extends AbstractDao<BackupItem, Long> {

    public static final String TABLENAME = "backup";

    /**
     * Properties of entity BackupItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset readEntity uses and is one less than the bind
         * index in bindValues; these three must stay in step when a column is added.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AndroidId = new Property(1, String.class, "androidId", false, "ANDROID_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        /**
         * Primitive types here match the NOT NULL columns, which readEntity reads without a null
         * check.
         */
        public final static Property LastModifyTime = new Property(4, long.class, "lastModifyTime", false, "LAST_MODIFY_TIME");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
    }


    public BackupItemDao(DaoConfig config) {
        super(config);
    }
    
    public BackupItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY is SQLite's row id, so inserting with a NULL id makes SQLite
        // choose a new one; ifNotExists true lets the call run on a database that already has the
        // table.
        db.execSQL("CREATE TABLE " + constraint + "\"backup\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ANDROID_ID\" TEXT," + // 1: androidId
                "\"NAME\" TEXT," + // 2: name
                "\"PATH\" TEXT," + // 3: path
                "\"LAST_MODIFY_TIME\" INTEGER NOT NULL ," + // 4: lastModifyTime
                "\"STATUS\" INTEGER NOT NULL );"); // 5: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"backup\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BackupItem entity) {
        // The statement is reused between items, and a null field skips its bind; without
        // clearing, that parameter would keep the previous item's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id stays NULL, so an insert of a new item lets SQLite pick the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String androidId = entity.getAndroidId();
        if (androidId != null) {
            stmt.bindString(2, androidId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
        stmt.bindLong(5, entity.getLastModifyTime());
        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BackupItem entity) {
        // Same binding as the DatabaseStatement version above, for the platform statement type;
        // the two must bind identical columns.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String androidId = entity.getAndroidId();
        if (androidId != null) {
            stmt.bindString(2, androidId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
        stmt.bindLong(5, entity.getLastModifyTime());
        stmt.bindLong(6, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BackupItem readEntity(Cursor cursor, int offset) {
        // The offset lets the six columns start at any position of the cursor; the constructor
        // takes them in the same order.
        BackupItem entity = new BackupItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // androidId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.getLong(offset + 4), // lastModifyTime
            cursor.getInt(offset + 5) // status
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BackupItem entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAndroidId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastModifyTime(cursor.getLong(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BackupItem entity, long rowId) {
        // Writes the new row id back into the item, so a later update or delete of the same object
        // targets that row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BackupItem entity) {
        // A null item gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BackupItem entity) {
        // An item without an id counts as never stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
