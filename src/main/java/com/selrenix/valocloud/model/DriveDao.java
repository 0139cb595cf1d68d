/*
 * Maps Drive entities to and from the "drives" SQLite table for greenDAO, keyed by the text ID
 * column. createTable and dropTable manage the schema. The two bindValues overloads write an
 * entity's eleven fields into statement parameters 1 to 11, and readKey and the readEntity
 * overloads read them back from cursor columns offset+0 to offset+10. The column order in CREATE
 * TABLE, the bind indexes, the cursor offsets and the Properties ordinals must therefore stay in
 * step. When the DAO is built with a DaoSession, every entity passed through attachEntity is given
 * that session.
 */
package com.selrenix.valocloud.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.selrenix.valocloud.backupnew.model.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DriveDao extends AbstractDao<Drive, String> {

    /**
     * createTable and dropTable write the name "drives" into their SQL themselves rather than
     * reading this constant, so renaming the table means changing all three places.
     */
    public static final String TABLENAME = "drives";

    /**
     * Stays null when the one-argument constructor is used, in which case attachEntity hands
     * entities a null session.
     */
    private DaoSession daoSession;

    public DriveDao(DaoConfig config) {
        super(config);
    }
    
    public DriveDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on an
     * existing table is a no-op instead of an SQLite error. ID is the NOT NULL primary key, so a
     * Drive must have a non-null id before it is inserted. FILES_SIZE and FILES_COUNT are NOT NULL
     * because the entity holds them as primitives, and every other column may hold NULL.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"drives\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"DEVICE_ID\" TEXT," + // 2: deviceId
                "\"NODE_ID\" TEXT," + // 3: nodeId
                "\"DRIVE_NAME\" TEXT," + // 4: driveName
                "\"DRIVE_TYPE\" TEXT," + // 5: driveType
                "\"FILES_SIZE\" INTEGER NOT NULL ," + // 6: filesSize
                "\"FILES_COUNT\" INTEGER NOT NULL ," + // 7: filesCount
                "\"KIND\" TEXT," + // 8: kind
                "\"CREATED_AT\" TEXT," + // 9: createdAt
                "\"UPDATED_AT\" TEXT);"); // 10: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"drives\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Drive entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
 
        String nodeId = entity.getNodeId();
        if (nodeId != null) {
            stmt.bindString(4, nodeId);
        }
 
        String driveName = entity.getDriveName();
        if (driveName != null) {
            stmt.bindString(5, driveName);
        }
 
        String driveType = entity.getDriveType();
        if (driveType != null) {
            stmt.bindString(6, driveType);
        }
        // filesSize and filesCount are primitives, so they are bound on every call, which keeps
        // the NOT NULL columns satisfied.
        stmt.bindLong(7, entity.getFilesSize());
        stmt.bindLong(8, entity.getFilesCount());
 
        String kind = entity.getKind();
        if (kind != null) {
            stmt.bindString(9, kind);
        }
 
        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(10, createdAt);
        }
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(11, updatedAt);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Drive entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(3, deviceId);
        }
 
        String nodeId = entity.getNodeId();
        if (nodeId != null) {
            stmt.bindString(4, nodeId);
        }
 
        String driveName = entity.getDriveName();
        if (driveName != null) {
            stmt.bindString(5, driveName);
        }
 
        String driveType = entity.getDriveType();
        if (driveType != null) {
            stmt.bindString(6, driveType);
        }
        stmt.bindLong(7, entity.getFilesSize());
        stmt.bindLong(8, entity.getFilesCount());
 
        String kind = entity.getKind();
        if (kind != null) {
            stmt.bindString(9, kind);
        }
 
        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(10, createdAt);
        }
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(11, updatedAt);
        }
    }

    @Override
    protected final void attachEntity(Drive entity) {
        // The base class does its attaching first, then the entity receives this DAO's session
        // field.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text ID column at offset+0, returned as null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Drive readEntity(Cursor cursor, int offset) {
        Drive entity = new Drive( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nodeId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // driveName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // driveType
            cursor.getLong(offset + 6), // filesSize
            cursor.getInt(offset + 7), // filesCount
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // kind
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // createdAt
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // updatedAt
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Drive entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNodeId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDriveName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDriveType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFilesSize(cursor.getLong(offset + 6));
        entity.setFilesCount(cursor.getInt(offset + 7));
        entity.setKind(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreatedAt(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Drive entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(Drive entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Drive entity) {
        // Unlike getKey, this dereferences the entity, so it requires a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Properties of entity Drive.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal (the cursor offset and the bind index minus one), Java
         * type, field name, primary-key flag and column name. Only Id has the primary-key flag
         * set.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property DeviceId = new Property(2, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property NodeId = new Property(3, String.class, "nodeId", false, "NODE_ID");
        public final static Property DriveName = new Property(4, String.class, "driveName", false, "DRIVE_NAME");
        public final static Property DriveType = new Property(5, String.class, "driveType", false, "DRIVE_TYPE");
        public final static Property FilesSize = new Property(6, long.class, "filesSize", false, "FILES_SIZE");
        public final static Property FilesCount = new Property(7, int.class, "filesCount", false, "FILES_COUNT");
        public final static Property Kind = new Property(8, String.class, "kind", false, "KIND");
        public final static Property CreatedAt = new Property(9, String.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(10, String.class, "updatedAt", false, "UPDATED_AT");
    }

}
