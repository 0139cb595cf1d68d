/*
 * greenDAO mapping between NodeSyncTime entities and the nodesSyncTime table, keyed by a text node
 * id with a nullable integer last sync time. createTable and dropTable run the DDL. The bindValues
 * overloads fill parameters 1 and 2 for writes. readKey and both readEntity methods read cursor
 * columns offset and offset plus 1. The DDL order, the Property ordinals, the binding indexes and
 * the cursor offsets all follow one column order, so a column change must touch each of them.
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
 * DAO for table "nodesSyncTime".
*/
public class NodeSyncTimeDao extends AbstractDao<NodeSyncTime, String> {

    public static final String TABLENAME = "nodesSyncTime";

    /**
     * Properties of entity NodeSyncTime.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column, and the ordinal also matches the cursor offset that
         * readEntity uses for it.
         */
        public final static Property NodeId = new Property(0, String.class, "nodeId", true, "NODE_ID");
        public final static Property LastSyncTime = new Property(1, Long.class, "lastSyncTime", false, "LAST_SYNC_TIME");
    }

    /**
     * Null when the one-argument constructor was used, and attachEntity passes it on as it is.
     */
    private DaoSession daoSession;


    public NodeSyncTimeDao(DaoConfig config) {
        super(config);
    }
    
    public NodeSyncTimeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "nodesSyncTime"
        // (...), so running it against an existing table does nothing rather than failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"nodesSyncTime\" (" + //
                "\"NODE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: nodeId
                "\"LAST_SYNC_TIME\" INTEGER);"); // 1: lastSyncTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"nodesSyncTime\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NodeSyncTime entity) {
        // Clearing first leaves any skipped parameter NULL, so a null field writes NULL instead of
        // a value bound earlier on the same statement.
        stmt.clearBindings();
 
        String nodeId = entity.getNodeId();
        if (nodeId != null) {
            stmt.bindString(1, nodeId);
        }
 
        Long lastSyncTime = entity.getLastSyncTime();
        if (lastSyncTime != null) {
            stmt.bindLong(2, lastSyncTime);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for the plain Android SQLiteStatement;
     * the two must stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NodeSyncTime entity) {
        stmt.clearBindings();
 
        String nodeId = entity.getNodeId();
        if (nodeId != null) {
            stmt.bindString(1, nodeId);
        }
 
        Long lastSyncTime = entity.getLastSyncTime();
        if (lastSyncTime != null) {
            stmt.bindLong(2, lastSyncTime);
        }
    }

    @Override
    protected final void attachEntity(NodeSyncTime entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NodeSyncTime readEntity(Cursor cursor, int offset) {
        NodeSyncTime entity = new NodeSyncTime( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // nodeId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // lastSyncTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NodeSyncTime entity, int offset) {
        entity.setNodeId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastSyncTime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(NodeSyncTime entity, long rowId) {
        // The key is the entity's own node id, not the SQLite row id, so an insert leaves the key
        // unchanged.
        return entity.getNodeId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NodeSyncTime entity) {
        if(entity != null) {
            return entity.getNodeId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NodeSyncTime entity) {
        return entity.getNodeId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
