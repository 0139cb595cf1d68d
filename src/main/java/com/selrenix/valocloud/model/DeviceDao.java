/*
 * Maps Device to the SQLite table "devices" through greenDAO's AbstractDao. Properties lists the
 * columns by ordinal, and createTable and dropTable manage the schema. The two bindValues methods
 * write an entity into statement slots 1 to 14, and the two readEntity methods read cursor columns
 * offset+0 to offset+13 back. The key is the text id the entity carries, never SQLite's row id.
 * Column order must match across Properties, createTable, bindValues, readEntity and Device's full
 * constructor; changing one alone shifts every later column.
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

/** 
 * DAO for table "devices", keyed by the string ID column.
*/
public class DeviceDao extends AbstractDao<Device, String> {

    /**
     * Matches the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "devices";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the index readEntity adds to offset, and only Id carries the
         * primary-key flag.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property SerialNumber = new Property(4, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property DeviceType = new Property(5, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property ClientVersion = new Property(6, String.class, "clientVersion", false, "CLIENT_VERSION");
        public final static Property Status = new Property(7, String.class, "status", false, "STATUS");
        /**
         * FilesSize and FilesCount are primitives stored in NOT NULL columns; every other column
         * is nullable TEXT.
         */
        public final static Property FilesSize = new Property(8, long.class, "filesSize", false, "FILES_SIZE");
        public final static Property FilesCount = new Property(9, int.class, "filesCount", false, "FILES_COUNT");
        public final static Property BackupStatus = new Property(10, String.class, "backupStatus", false, "BACKUP_STATUS");
        public final static Property CreatedAt = new Property(11, String.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(12, String.class, "updatedAt", false, "UPDATED_AT");
        public final static Property LastConnectionDate = new Property(13, String.class, "lastConnectionDate", false, "LAST_CONNECTION_DATE");
    }


    public DeviceDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form ties this DAO to a DaoSession.
     */
    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS "devices" (...), so
        // calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"devices\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"USER_ID\" TEXT," + // 1: userId
                "\"NAME\" TEXT," + // 2: name
                "\"DISPLAY_NAME\" TEXT," + // 3: displayName
                "\"SERIAL_NUMBER\" TEXT," + // 4: serialNumber
                "\"DEVICE_TYPE\" TEXT," + // 5: deviceType
                "\"CLIENT_VERSION\" TEXT," + // 6: clientVersion
                "\"STATUS\" TEXT," + // 7: status
                "\"FILES_SIZE\" INTEGER NOT NULL ," + // 8: filesSize
                "\"FILES_COUNT\" INTEGER NOT NULL ," + // 9: filesCount
                "\"BACKUP_STATUS\" TEXT," + // 10: backupStatus
                "\"CREATED_AT\" TEXT," + // 11: createdAt
                "\"UPDATED_AT\" TEXT," + // 12: updatedAt
                "\"LAST_CONNECTION_DATE\" TEXT);"); // 13: lastConnectionDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, dropping a table that is not there does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"devices\"";
        db.execSQL(sql);
    }

    /**
     * Statement slots start at 1 while Property ordinals start at 0, so column n binds at slot
     * n+1; for example, USER_ID (ordinal 1) binds at slot 2.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Device entity) {
        // Clearing first sets every slot to NULL. A null field skipped below is then stored as
        // NULL rather than keeping the previous entity's value when the statement is reused.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }
 
        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(5, serialNumber);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(6, deviceType);
        }
 
        String clientVersion = entity.getClientVersion();
        if (clientVersion != null) {
            stmt.bindString(7, clientVersion);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(8, status);
        }
        // Both counts go through bindLong; filesCount is widened from int.
        stmt.bindLong(9, entity.getFilesSize());
        stmt.bindLong(10, entity.getFilesCount());
 
        String backupStatus = entity.getBackupStatus();
        if (backupStatus != null) {
            stmt.bindString(11, backupStatus);
        }
 
        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(12, createdAt);
        }
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(13, updatedAt);
        }
 
        String lastConnectionDate = entity.getLastConnectionDate();
        if (lastConnectionDate != null) {
            stmt.bindString(14, lastConnectionDate);
        }
    }

    /**
     * Does the same binding as the DatabaseStatement version above, for a raw Android
     * SQLiteStatement; change both together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Device entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }
 
        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(5, serialNumber);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(6, deviceType);
        }
 
        String clientVersion = entity.getClientVersion();
        if (clientVersion != null) {
            stmt.bindString(7, clientVersion);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(8, status);
        }
        stmt.bindLong(9, entity.getFilesSize());
        stmt.bindLong(10, entity.getFilesCount());
 
        String backupStatus = entity.getBackupStatus();
        if (backupStatus != null) {
            stmt.bindString(11, backupStatus);
        }
 
        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(12, createdAt);
        }
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(13, updatedAt);
        }
 
        String lastConnectionDate = entity.getLastConnectionDate();
        if (lastConnectionDate != null) {
            stmt.bindString(14, lastConnectionDate);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Returns the ID column, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Arguments follow Device's full constructor order. filesSize and filesCount are read
        // without a null check because their columns are NOT NULL.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // displayName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // serialNumber
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // clientVersion
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // status
            cursor.getLong(offset + 8), // filesSize
            cursor.getInt(offset + 9), // filesCount
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // backupStatus
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // createdAt
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // updatedAt
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // lastConnectionDate
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing Device from the row, in the same column order as the
     * constructing readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSerialNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setClientVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFilesSize(cursor.getLong(offset + 8));
        entity.setFilesCount(cursor.getInt(offset + 9));
        entity.setBackupStatus(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreatedAt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUpdatedAt(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLastConnectionDate(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /**
     * Ignores rowId and returns the entity's own id, because the key is the text ID column, not
     * SQLite's row id.
     */
    @Override
    protected final String updateKeyAfterInsert(Device entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(Device entity) {
        // getKey accepts a null entity and returns null, but hasKey below calls getId directly and
        // so needs a non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Device entity) {
        // A Device with a null id has no key. Because ID is declared NOT NULL, inserting such a
        // Device fails in the database.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that Device instances may be changed in place, as the second
        // readEntity does.
        return true;
    }
    
}
