/*
 * Maps Node objects to rows of the nodes table through greenDAO, keyed by the text id. The column
 * order is fixed in several places that must agree: the Properties ordinals, the CREATE TABLE
 * statement, the 1-based bind indexes in both bindValues overloads, and the cursor offsets in both
 * readEntity overloads. Writes go from entity to statement through bindValues, and reads go from
 * cursor to entity through readEntity. attachEntity then gives each Node the DAO session, so the
 * node's own delete, refresh and update calls reach back into this DAO. Only these 23 columns
 * persist.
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
 * The key type is String because the primary key is the text ID column, not a rowid.
 */
public class NodeDao extends AbstractDao<Node, String> {

    /**
     * The same name is written literally in createTable, dropTable and the index name, so all of
     * them must change together.
     */
    public static final String TABLENAME = "nodes";

    /**
     * Properties of entity Node.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's zero-based cursor offset and is one less than its bind
         * index. The true flag marks the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property ParentId = new Property(1, String.class, "parentId", false, "PARENT_ID");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property IsFile = new Property(4, boolean.class, "isFile", false, "IS_FILE");
        public final static Property SystemType = new Property(5, String.class, "systemType", false, "SYSTEM_TYPE");
        public final static Property Size = new Property(6, long.class, "size", false, "SIZE");
        public final static Property IsDeleted = new Property(7, boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property IsShared = new Property(8, boolean.class, "isShared", false, "IS_SHARED");
        /**
         * Typed as boxed Long, unlike the other numbers, so a NULL column can map to null.
         */
        public final static Property LastSyncTime = new Property(9, Long.class, "lastSyncTime", false, "LAST_SYNC_TIME");

        public final static Property CreatedAt = new Property(10, String.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(11, String.class, "updatedAt", false, "UPDATED_AT");
        public final static Property DisplaySize = new Property(12, long.class, "displaySize", false, "DISPLAY_SIZE");
        public final static Property TotalFiles = new Property(13, int.class, "totalFiles", false, "TOTAL_FILES");
        public final static Property TotalDirs = new Property(14, int.class, "totalDirs", false, "TOTAL_DIRS");
        public final static Property HasShares = new Property(15, boolean.class, "hasShares", false, "HAS_SHARES");
        public final static Property HasPublicLink = new Property(16, boolean.class, "hasPublicLink", false, "HAS_PUBLIC_LINK");
        public final static Property HasMyShares = new Property(17, boolean.class, "hasMyShares", false, "HAS_MY_SHARES");
        public final static Property Sync = new Property(18, String.class, "sync", false, "SYNC");
        public final static Property Status = new Property(19, byte.class, "status", false, "STATUS");
        public final static Property Offline = new Property(20, byte.class, "offline", false, "OFFLINE");
        public final static Property DownloadProgress = new Property(21, byte.class, "downloadProgress", false, "DOWNLOAD_PROGRESS");
        public final static Property Selected = new Property(22, boolean.class, "selected", false, "SELECTED");
    }

    /**
     * Stays null when the one-argument constructor is used. In that case attachEntity passes null
     * to each Node, which leaves it detached.
     */
    private DaoSession daoSession;


    public NodeDao(DaoConfig config) {
        super(config);
    }

    public NodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, both the table and the index creation are skipped when they already
        // exist, instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Primitive fields get NOT NULL columns because bindValues always binds them. The TEXT
        // columns and LAST_SYNC_TIME accept NULL. The index on PARENT_ID speeds queries that
        // filter or sort by parent.
        db.execSQL("CREATE TABLE " + constraint + "\"nodes\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PARENT_ID\" TEXT," + // 1: parentId
                "\"USER_ID\" TEXT," + // 2: userId
                "\"NAME\" TEXT," + // 3: name
                "\"IS_FILE\" INTEGER NOT NULL ," + // 4: isFile
                "\"SYSTEM_TYPE\" TEXT," + // 5: systemType
                "\"SIZE\" INTEGER NOT NULL ," + // 6: size
                "\"IS_DELETED\" INTEGER NOT NULL ," + // 7: isDeleted
                "\"IS_SHARED\" INTEGER NOT NULL ," + // 8: isShared
                "\"LAST_SYNC_TIME\" INTEGER," + // 9: lastSyncTime
                "\"CREATED_AT\" TEXT," + // 10: createdAt
                "\"UPDATED_AT\" TEXT," + // 11: updatedAt
                "\"DISPLAY_SIZE\" INTEGER NOT NULL ," + // 12: displaySize
                "\"TOTAL_FILES\" INTEGER NOT NULL ," + // 13: totalFiles
                "\"TOTAL_DIRS\" INTEGER NOT NULL ," + // 14: totalDirs
                "\"HAS_SHARES\" INTEGER NOT NULL ," + // 15: hasShares
                "\"HAS_PUBLIC_LINK\" INTEGER NOT NULL ," + // 16: hasPublicLink
                "\"HAS_MY_SHARES\" INTEGER NOT NULL ," + // 17: hasMyShares
                "\"SYNC\" TEXT," + // 18: sync
                "\"STATUS\" INTEGER NOT NULL ," + // 19: status
                "\"OFFLINE\" INTEGER NOT NULL ," + // 20: offline
                "\"DOWNLOAD_PROGRESS\" INTEGER NOT NULL ," + // 21: downloadProgress
                "\"SELECTED\" INTEGER NOT NULL );"); // 22: selected
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_nodes_PARENT_ID ON \"nodes\"" +
                " (\"PARENT_ID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists, a missing table is ignored instead of raising an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"nodes\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Node entity) {
        // Clearing first makes a skipped null leave the parameter NULL, instead of keeping the
        // value bound for the previous entity on a reused statement.
        stmt.clearBindings();

        // Bind indexes are 1-based, so index 1 here matches Properties.Id at ordinal 0.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(2, parentId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        // Booleans are stored as 1 or 0 and read back in readEntity as any nonzero value meaning
        // true.
        stmt.bindLong(5, entity.getIsFile() ? 1L : 0L);

        String systemType = entity.getSystemType();
        if (systemType != null) {
            stmt.bindString(6, systemType);
        }
        stmt.bindLong(7, entity.getSize());
        stmt.bindLong(8, entity.getIsDeleted() ? 1L : 0L);
        stmt.bindLong(9, entity.getIsShared() ? 1L : 0L);

        // A null lastSyncTime leaves column 10 NULL, which readEntity turns back into null.
        Long lastSyncTIme = entity.getLastSyncTime();
        if (lastSyncTIme != null) {
            stmt.bindLong(10, lastSyncTIme);
        }
        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(11, createdAt);
        }

        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(12, updatedAt);
        }
        stmt.bindLong(13, entity.getDisplaySize());
        stmt.bindLong(14, entity.getTotalFiles());
        stmt.bindLong(15, entity.getTotalDirs());

        stmt.bindLong(16, entity.getHasShares() ? 1L : 0L);
        stmt.bindLong(17, entity.getHasPublicLink() ? 1L : 0L);
        stmt.bindLong(18, entity.getHasMyShares() ? 1L : 0L);
        String sync = entity.getSync();
        if (sync != null) {
            stmt.bindString(19, sync);
        }
        // The byte fields widen to long, so status -1 is stored as -1.
        stmt.bindLong(20, entity.getStatus());
        stmt.bindLong(21, entity.getOffline());
        stmt.bindLong(22, entity.getDownloadProgress());
        stmt.bindLong(23, entity.getSelected() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Node entity) {
        // This overload must bind exactly the same indexes as the DatabaseStatement version above,
        // since either may be used for the same table.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(2, parentId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        stmt.bindLong(5, entity.getIsFile() ? 1L : 0L);

        String systemType = entity.getSystemType();
        if (systemType != null) {
            stmt.bindString(6, systemType);
        }
        stmt.bindLong(7, entity.getSize());
        stmt.bindLong(8, entity.getIsDeleted() ? 1L : 0L);
        stmt.bindLong(9, entity.getIsShared() ? 1L : 0L);

        // Matches the null handling of the DatabaseStatement overload, so both paths store NULL
        // for a missing value.
        Long lastSyncTIme = entity.getLastSyncTime();
        if (lastSyncTIme != null) {
            stmt.bindLong(10, lastSyncTIme);
        }

        String createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            stmt.bindString(11, createdAt);
        }

        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(12, updatedAt);
        }
        stmt.bindLong(13, entity.getDisplaySize());
        stmt.bindLong(14, entity.getTotalFiles());
        stmt.bindLong(15, entity.getTotalDirs());

        stmt.bindLong(16, entity.getHasShares() ? 1L : 0L);
        stmt.bindLong(17, entity.getHasPublicLink() ? 1L : 0L);
        stmt.bindLong(18, entity.getHasMyShares() ? 1L : 0L);
        String sync = entity.getSync();
        if (sync != null) {
            stmt.bindString(19, sync);
        }

        // Widens status, offline and downloadProgress to long, just as the other overload does.
        stmt.bindLong(20, entity.getStatus());
        stmt.bindLong(21, entity.getOffline());
        stmt.bindLong(22, entity.getDownloadProgress());
        stmt.bindLong(23, entity.getSelected() ? 1L : 0L);

    }

    @Override
    protected final void attachEntity(Node entity) {
        // The base class runs first, and then the session is handed over so the entity's own
        // delete, refresh and update work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The id is always the first column of the entity's block, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Node readEntity(Cursor cursor, int offset) {
        // offset is where this entity's 23 columns start in the row, so the same code works when
        // they follow other columns. Each nullable column is checked with isNull first, because
        // getLong on NULL would give 0 instead of null. Byte columns are read as short and cast,
        // so a stored 300 would come back as 44.
        Node entity = new Node( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // parentId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
                cursor.getShort(offset + 4) != 0, // isFile
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // systemType
                cursor.getLong(offset + 6), // size
                cursor.getShort(offset + 7) != 0, // isDeleted
                cursor.getShort(offset + 8) != 0, // isShared
                cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // lastSyncTime
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // createdAt
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // updatedAt
                cursor.getLong(offset + 12), // displaySize
                cursor.getInt(offset + 13), // totalFiles
                cursor.getInt(offset + 14), // totalDirs
                cursor.getShort(offset + 15) != 0, // hasShares
                cursor.getShort(offset + 16) != 0, // hasPublicLink
                cursor.getShort(offset + 17) != 0, // hasMyShares
                cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // sync
                (byte) cursor.getShort(offset + 19), // status
                (byte) cursor.getShort(offset + 20), // offline
                (byte) cursor.getShort(offset + 21), // downloadProgress
                cursor.getShort(offset + 22) != 0 // selected
        );
        // The new entity is not yet attached. The framework attaches it afterwards through
        // attachEntity.
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Node entity, int offset) {
        // Overwrites an existing instance, as refresh needs. Only the 23 persisted fields change;
        // currentVersion, permissions, driveId and key keep their in-memory values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsFile(cursor.getShort(offset + 4) != 0);
        entity.setSystemType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSize(cursor.getLong(offset + 6));
        entity.setIsDeleted(cursor.getShort(offset + 7) != 0);
        entity.setIsShared(cursor.getShort(offset + 8) != 0);
        // A NULL column yields null here, replacing the 0 that a new Node starts with.
        entity.setLastSyncTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setCreatedAt(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setUpdatedAt(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDisplaySize(cursor.getLong(offset + 12));
        entity.setTotalFiles(cursor.getInt(offset + 13));
        entity.setTotalDirs(cursor.getInt(offset + 14));
        entity.setHasShares(cursor.getShort(offset + 15) != 0);
        entity.setHasPublicLink(cursor.getShort(offset + 16) != 0);
        entity.setHasMyShares(cursor.getShort(offset + 17) != 0);
        entity.setSync(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // The short-to-byte cast keeps the low 8 bits, so the stored values only round-trip when
        // they lie between -128 and 127.
        entity.setStatus((byte) cursor.getShort(offset + 19));
        entity.setOffline((byte) cursor.getShort(offset + 20));
        entity.setDownloadProgress((byte) cursor.getShort(offset + 21));
        entity.setSelected(cursor.getShort(offset + 22) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(Node entity, long rowId) {
        // The key is the id the entity already carries, so the SQLite rowId is not used.
        return entity.getId();
    }

    /**
     * @inheritdoc
     */
    @Override
    public String getKey(Node entity) {
        // Returns null for a null entity instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Node entity) {
        // An entity without an id has no key, whatever its other fields hold.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returns true, so greenDAO treats Node rows as entities that can be updated and refreshed
        // in place.
        return true;
    }

}
