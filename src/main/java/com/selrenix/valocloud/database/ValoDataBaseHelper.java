/*
 * Defines the app's local SQLite schema and the column-name constants that the request classes use
 * to read and write it. SQLiteOpenHelper calls onCreate when the database file does not exist yet,
 * and calls onUpgrade when the stored version is lower than DATABASE_VERSION. Both paths end in
 * createDataBase, which runs one CREATE statement per table, built by joining the nested Table
 * classes' string constants. tableList ties the two methods together, because it names what an
 * upgrade drops. A renamed constant changes the column only in newly created databases, so an
 * existing file keeps the old name until the version is raised.
 */
package com.selrenix.valocloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ValoDataBaseHelper extends SQLiteOpenHelper{

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * and rebuilds every table listed in tableList.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "valo_v2.db";
	public static final String MY_FILES_ROOT_NODE_ID = "MAIN_ROOT";
	public static final String BIN_ROOT_NODE_ID = "ROOT_TRASHED";
	public static final String SHARED_ROOT_NODE_ID = "ROOT_SHARED_TO_ME";
	
	/**
	 * Every table that createDataBase creates must appear here. deleteDataBase drops only these
	 * names, and the CREATE statements have no IF NOT EXISTS, so a table left out would survive
	 * the drop and make the recreate throw during onUpgrade. The array order is the drop order.
	 */
	public static final String[] tableList = {TableDevices.TABLE_NAME
		, TableDrives.TABLE_NAME, TableNodes.TABLE_NAME, TableVersions.TABLE_NAME
		, TableOfflineNodes.TABLE_NAME, TableItemsBackup.TABLE_NAME
		, TableImgsBackup.TABLE_NAME, TableContactsBackup.TABLE_NAME};
	

	/**
	 * A null CursorFactory gives SQLite's default cursors. The file is opened lazily, so no table
	 * exists until the first getReadableDatabase or getWritableDatabase call reaches onCreate.
	 */
	public ValoDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs once, when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDataBase(db);
	}

	/**
	 * Any version change discards all local data instead of migrating it, and oldVersion and
	 * newVersion are ignored. For example, going from version 1 to 2 drops all eight tables and
	 * recreates them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		deleteDataBase(db);
		createDataBase(db);
	}

	/**
	 * drop table if exists lets a partly created database, missing some tables, still be dropped
	 * without error. Dropping a table also removes its indexes, such as idx_nodes_parent_id.
	 */
	private void deleteDataBase(SQLiteDatabase db){
	    for(String table: tableList){
	        db.execSQL("drop table if exists " + table);
        }
	}

	/**
	 * Assumes none of the tables exist, because each plain CREATE TABLE throws if its table is
	 * already there.
	 */
	private void createDataBase(SQLiteDatabase db){
		// The devices, drives, nodes and versions tables are keyed by TEXT ids and keep their
		// timestamps as TEXT. The backup tables further down use integer ids and integer dates.
		db.execSQL("CREATE TABLE " + TableDevices.TABLE_NAME + "("
				+ TableDevices._ID + " TEXT,"
				+ TableDevices._USER_ID + " TEXT,"
				+ TableDevices._NAME + " TEXT,"
				+ TableDevices._DISPLAY_NAME + " TEXT,"
				+ TableDevices._SERIAL_NUMBER + " TEXT,"
				+ TableDevices._DEVICE_TYPE + " TEXT,"
				+ TableDevices._CLIENT_VERSION + " TEXT,"
				+ TableDevices._STATUS + " TEXT,"
				+ TableDevices._FILES_SIZE + " INTEGER,"
				+ TableDevices._FILES_COUNT + " INTEGER,"
				+ TableDevices._BACKUP_STATUS + " TEXT,"
				+ TableDevices._CREATED_AT + " TEXT,"
				+ TableDevices._UPDATED_AT + " TEXT,"
				+ TableDevices._LAST_CONNECTION_AT + " TEXT," 
				+ "PRIMARY KEY(" + TableDevices._ID + ")"
				+ ");");
		db.execSQL("CREATE TABLE " + TableDrives.TABLE_NAME + "("
				+ TableDrives._ID + " TEXT,"
				+ TableDrives._USER_ID + " TEXT,"
				+ TableDrives._DEVICE_ID + " TEXT,"
				+ TableDrives._NODE_ID + " TEXT,"
				+ TableDrives._DRIVE_NAME + " TEXT,"
				+ TableDrives._DRIVE_TYPE + " TEXT,"
				+ TableDrives._KIND + " TEXT,"
				+ TableDrives._CREATED_AT + " TEXT,"
				+ TableDrives._UPDATED_AT + " TEXT,"
				+ "PRIMARY KEY(" + TableDrives._ID + ")"
				+ ");");
		// Flags such as is_file, is_deleted, is_offline and the has_* columns are INTEGER because
		// SQLite has no boolean type, so readers compare them against 0 and 1.
		db.execSQL("CREATE TABLE " + TableNodes.TABLE_NAME + "("
				+ TableNodes._ID + " TEXT,"
				+ TableNodes._PARENT_ID + " TEXT,"
				+ TableNodes._USER_ID + " TEXT,"
				+ TableNodes._VERS_ID + " TEXT,"
				+ TableNodes._NAME + " TEXT,"
				+ TableNodes._IS_FILE + " INTEGER,"
				+ TableNodes._SYSTEM_TYPE + " TEXT,"
				+ TableNodes._SIZE + " INTEGER,"
				+ TableNodes._IS_DELETED + " INTEGER,"
				+ TableNodes._PERMISSIONS + " INTEGER,"
				+ TableNodes._CREATED_AT + " TEXT,"
				+ TableNodes._UPDATED_AT + " TEXT,"
				+ TableNodes._DELETED_AT + " TEXT,"
				+ TableNodes._HAS_SHARES + " INTEGER,"
				+ TableNodes._HAS_MY_SHARES + " INTEGER,"
				+ TableNodes._HAS_EXTERNAL_LINKS + " INTEGER,"
				+ TableNodes._IS_OFFLINE + " INTEGER,"
				+ "PRIMARY KEY(" + TableNodes._ID + ")"
				+ ");");
		// Indexes parent_id so that rows sharing one parent_id can be found without scanning the
		// whole nodes table.
		db.execSQL("CREATE INDEX idx_nodes_parent_id ON " + TableNodes.TABLE_NAME + "(" + TableNodes._PARENT_ID + ")");
		// node_id references nodes.id with ON DELETE CASCADE. SQLite applies the cascade only when
		// foreign key enforcement is on for the connection.
		db.execSQL("CREATE TABLE " + TableVersions.TABLE_NAME + "("
				+ TableVersions._ID + " TEXT,"
				+ TableVersions._NODE_ID + " TEXT REFERENCES " + TableNodes.TABLE_NAME + " (" + TableNodes._ID + ") ON DELETE CASCADE,"
				+ TableVersions._SIZE + " INTEGER,"
				+ TableVersions._CHECKSUM + " TEXT,"
				+ TableVersions._CREATED_AT + " TEXT,"
				+ TableVersions._UPDATED_AT + " TEXT,"
				+ "PRIMARY KEY(" + TableVersions._ID + ")"
				+ ");");
		// node_id is the whole key here, so each node has at most one row, and a second insert for
		// the same node fails instead of adding a duplicate.
		db.execSQL("CREATE TABLE " + TableOfflineNodes.TABLE_NAME + "("
				+ TableOfflineNodes._NODE_ID + " TEXT,"
				+ TableOfflineNodes._IS_OFFLINE + " INTEGER,"
				+ "PRIMARY KEY(" + TableOfflineNodes._NODE_ID + ")"
				+ ");");
        // INTEGER PRIMARY KEY AUTOINCREMENT gives ids that start at 1 and are never reused, even
        // after rows are deleted.
        db.execSQL("CREATE TABLE " + TableItemsBackup.TABLE_NAME + "("
                + TableItemsBackup._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TableItemsBackup._TYPE + " TEXT,"
				+ TableItemsBackup._MIME_TYPE + " TEXT,"
				+ TableItemsBackup._ANDROID_ID + " TEXT,"
                + TableItemsBackup._NAME + " TEXT,"
                + TableItemsBackup._PATH + " TEXT,"
                + TableItemsBackup._SIZE + " INTEGER,"
                + TableItemsBackup._LAST_MOD_DATE + " INTEGER,"
                + TableItemsBackup._STATUS + " INTEGER"
                + ");");
		// CreateBackupFoldersArray groups on path, GetBackupStats compares status with 128 and 32,
		// and GetMaxImageModifyTime takes the maximum of last_mod_date.
		db.execSQL("CREATE TABLE " + TableImgsBackup.TABLE_NAME + "("
				+ TableImgsBackup._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TableImgsBackup._ANDROID_ID + " TEXT,"
                + TableImgsBackup._NODE_ID + " TEXT,"
				+ TableImgsBackup._MIME_TYPE + " TEXT,"
				+ TableImgsBackup._NAME + " TEXT,"
                + TableImgsBackup._PATH + " TEXT,"
                + TableImgsBackup._MD5 + " TEXT,"
				+ TableImgsBackup._SIZE + " INTEGER,"
                + TableImgsBackup._LAST_MOD_DATE + " INTEGER,"
                + TableImgsBackup._LAST_BACKUP_DATE + " INTEGER,"
                + TableImgsBackup._STATUS + " INTEGER"
                + ");");
        // As in the other backup tables, ids start at 1, which lets StoreBackupContact treat an id
        // of 0 as a contact not inserted yet.
        db.execSQL("CREATE TABLE " + TableContactsBackup.TABLE_NAME + "("
                + TableContactsBackup._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TableContactsBackup._ANDROID_ID + " TEXT,"
                + TableContactsBackup._NODE_ID + " TEXT,"
                + TableContactsBackup._LOOKUP + " TEXT,"
                + TableContactsBackup._NAME + " TEXT,"
                + TableContactsBackup._MD5 + " TEXT,"
                + TableContactsBackup._VC_URI + " TEXT,"
                + TableContactsBackup._STATUS + " INTEGER"
                + ");");
	}

	/**
	 * Column names of the devices table. files_size and files_count are its only INTEGER columns.
	 */
	public static class TableDevices {
		public static final String TABLE_NAME = "devices";

		public static final String _ID = "id";
		public static final String _USER_ID = "user_id";
		public static final String _NAME = "name";
		public static final String _DISPLAY_NAME = "display_name";
		public static final String _SERIAL_NUMBER = "serial_number";
		public static final String _DEVICE_TYPE = "device_type";
		public static final String _CLIENT_VERSION = "client_vers";
		public static final String _STATUS = "status";
		public static final String _FILES_SIZE = "files_size";
		public static final String _FILES_COUNT = "files_count";
		public static final String _BACKUP_STATUS = "backup_status";
		public static final String _CREATED_AT = "created_at";
		public static final String _UPDATED_AT = "updated_at";
		public static final String _LAST_CONNECTION_AT = "last_connection_at";
	}
	
	/**
	 * Column names of the drives table. device_id and node_id are plain TEXT with no REFERENCES
	 * clause, so SQLite does not check them against other tables.
	 */
	public static class TableDrives {
		public static final String TABLE_NAME = "drives";

		public static final String _ID = "id";
		public static final String _USER_ID = "user_id";
		public static final String _DEVICE_ID = "device_id";
		public static final String _NODE_ID = "node_id";
		public static final String _DRIVE_NAME = "drive_name";
		public static final String _DRIVE_TYPE = "drive_type";
		public static final String _KIND = "kind";
		public static final String _CREATED_AT = "created_at";
		public static final String _UPDATED_AT = "updated_at";
	}
	
	/**
	 * Column names of the nodes table. parent_id is the indexed column, and is_offline also exists
	 * as a separate table keyed by node id.
	 */
	public static class TableNodes {
		public static final String TABLE_NAME = "nodes";

		public static final String _ID = "id";
		public static final String _PARENT_ID = "parent_id";
		public static final String _USER_ID = "user_id";
		public static final String _VERS_ID = "vers_id";
		public static final String _NAME = "name";
		public static final String _IS_FILE = "is_file";
		public static final String _SYSTEM_TYPE = "system_type";
		public static final String _SIZE = "size";
		public static final String _IS_DELETED = "is_deleted";
		public static final String _PERMISSIONS = "permissions";
		public static final String _CREATED_AT = "created_at";
		public static final String _UPDATED_AT = "updated_at";
		public static final String _DELETED_AT = "deleted_at";
		public static final String _HAS_SHARES = "has_shares";	
		public static final String _HAS_MY_SHARES = "has_my_shares";
		public static final String _HAS_EXTERNAL_LINKS = "has_external_links";
		public static final String _IS_OFFLINE = "is_offline";
	}
	
	/**
	 * Column names of the versions table, whose node_id is the only foreign key in the schema.
	 */
	public static class TableVersions {
		public static final String TABLE_NAME = "versions";

		public static final String _ID = "id";
		public static final String _NODE_ID = "node_id";
		public static final String _SIZE = "size";
		public static final String _CHECKSUM = "checksum";
		public static final String _CREATED_AT = "created_at";
		public static final String _UPDATED_AT = "updated_at";
	}
	
	/**
	 * Column names of offline_nodes, which has only two columns and node_id as its primary key.
	 */
	public static class TableOfflineNodes {
		public static final String TABLE_NAME = "offline_nodes";

		public static final String _NODE_ID = "node_id";
		public static final String _IS_OFFLINE = "is_offline";
	}

    /**
     * Column names of backup_items. Its status, like the other backup tables' status, is an
     * INTEGER.
     */
    public static class TableItemsBackup {
        public static final String TABLE_NAME = "backup_items";

        public static final String _ID = "id";
		public static final String _TYPE = "item_type";
		public static final String _MIME_TYPE = "mime_type";
		public static final String _ANDROID_ID = "android_id";
        public static final String _NAME = "name";
        public static final String _PATH = "path";
        public static final String _SIZE = "size";
        public static final String _LAST_MOD_DATE = "last_mod_date";
		public static final String _STATUS = "status";
    }

	/**
	 * Column names of backup_imgs. GetMaxImageModifyTime writes the table and last_mod_date names
	 * as literals, so renaming these constants leaves that query using the old names.
	 */
	public static class TableImgsBackup {
		public static final String TABLE_NAME = "backup_imgs";

		public static final String _ID = "id";
		public static final String _ANDROID_ID = "android_id";
        public static final String _NODE_ID = "node_id";
        public static final String _MIME_TYPE = "mime_type";
		public static final String _NAME = "name";
        public static final String _PATH = "path";
        public static final String _MD5 = "md5";
        public static final String _SIZE = "size";
        public static final String _LAST_MOD_DATE = "last_mod_date";
        public static final String _LAST_BACKUP_DATE = "last_backup_date";
		public static final String _STATUS = "status";
	}

    /**
     * Column names of backup_contacts. vc_uri is part of the schema, but StoreBackupContact always
     * writes an empty string into it.
     */
    public static class TableContactsBackup {
        public static final String TABLE_NAME = "backup_contacts";

        public static final String _ID = "id";
        public static final String _ANDROID_ID = "android_id";
        public static final String _NODE_ID = "node_id";
        public static final String _LOOKUP = "lookup";
        public static final String _NAME = "name";
        public static final String _MD5 = "md5";
        public static final String _VC_URI = "vc_uri";
		public static final String _STATUS = "status";
    }
}
