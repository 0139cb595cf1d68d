/*
 * Base for RoboSpice requests on the devices table. It holds the row-level helpers that subclasses
 * combine inside their own open, close and transaction handling. Devices are written column by
 * column from the model and read back by createDevice from a cursor row. syncExecute lets a
 * request run directly on the calling thread as well as through loadDataFromNetwork.
 */
package com.selrenix.valocloud.database.requests.devices;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.model.Device;
import com.octo.android.robospice.request.SpiceRequest;

public abstract class BaseDeviceRequest<RESULT> extends SpiceRequest<RESULT> {

    public BaseDeviceRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    /**
     * True only when exactly one device row has this id. The cursor is closed in finally.
     */
    protected boolean isDeviceExists(SQLiteDatabase db, String dbId) {
        Cursor cursor = db.query("devices",
                new String[]{"id"},
                "id = ?",
                new String[]{dbId},
                null,
                null,
                null);

        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null where clause removes every row. delete returns the removed count, so this is true for
     * any count, including zero on an empty table.
     */
    protected boolean deleteAllDevices(SQLiteDatabase db) {
        return db.delete("devices", null, null) >= 0;
    }

    /**
     * insert returns -1 when no row is written, and that becomes false here.
     */
    protected boolean addDevice(SQLiteDatabase db, Device device) {
        ContentValues record = new ContentValues();
        record.put("id", device.getId());
        record.put("user_id", device.getUserId());
        record.put("name", device.getName());
        record.put("display_name", device.getDisplayName());
        record.put("serial_number", device.getSerialNumber());
        record.put("device_type", device.getDeviceType());
        record.put("client_vers", device.getClientVersion());
        record.put("status", device.getStatus());
        record.put("files_size", device.getFilesSize());
        record.put("files_count", device.getFilesCount());
        record.put("backup_status", device.getBackupStatus());
        record.put("created_at", device.getCreatedAt());
        record.put("updated_at", device.getUpdatedAt());
        record.put("last_connection_at", device.getLastConnectionDate());

        return db.insert("devices", null, record) != -1;
    }

    /**
     * files_size and files_count are not in the record, so an update keeps the stored values of
     * those two columns while the others are overwritten. The result is true only if exactly one
     * row has the id.
     */
    protected boolean updateDevice(SQLiteDatabase db, Device device) {
        ContentValues record = new ContentValues();
        record.put("user_id", device.getUserId());
        record.put("name", device.getName());
        record.put("display_name", device.getDisplayName());
        record.put("serial_number", device.getSerialNumber());
        record.put("device_type", device.getDeviceType());
        record.put("client_vers", device.getClientVersion());
        record.put("status", device.getStatus());
        record.put("backup_status", device.getBackupStatus());
        record.put("created_at", device.getCreatedAt());
        record.put("updated_at", device.getUpdatedAt());
        record.put("last_connection_at", device.getLastConnectionDate());

        return db.update("devices", record, "id = ?", new String[]{device.getId()}) == 1;
    }

    /**
     * Reads the current row by column name. The cursor must be positioned on a row, and its query
     * must select all fourteen columns. A missing column gives index -1, and the getter then
     * fails.
     */
    protected Device createDevice(Cursor cursor) {
        Device device = new Device();
        device.setId(cursor.getString(cursor.getColumnIndex("id")));
        device.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        device.setName(cursor.getString(cursor.getColumnIndex("name")));
        device.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        device.setSerialNumber(cursor.getString(cursor.getColumnIndex("serial_number")));
        device.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
        device.setClientVersion(cursor.getString(cursor.getColumnIndex("client_vers")));
        device.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        device.setFilesSize(cursor.getLong(cursor.getColumnIndex("files_size")));
        device.setFilesCount(cursor.getInt(cursor.getColumnIndex("files_count")));
        device.setBackupStatus(cursor.getString(cursor.getColumnIndex("backup_status")));
        device.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
        device.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
        device.setLastConnectionDate(cursor.getString(cursor.getColumnIndex("last_connection_at")));

        return device;
    }

    /**
     * Does the request's work on the caller's thread. Subclasses return their own result type, and
     * their loadDataFromNetwork simply delegates here.
     */
    public abstract <RESULT> RESULT syncExecute();
}
