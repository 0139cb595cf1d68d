/*
 * Shared base for RoboSpice requests that read and write rows of the local SQLite drives table.
 * Each subclass implements syncExecute, which opens the database through DbManager, uses the
 * helpers here, and closes it again; loadDataFromNetwork in the shown subclasses just delegates to
 * syncExecute. The helpers take an already open database and never open or close it, so the caller
 * owns the connection and any transaction around them.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.model.Drive;
import com.octo.android.robospice.request.SpiceRequest;

public abstract class BaseDriveRequest<RESULT> extends SpiceRequest<RESULT> {

    public BaseDriveRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public abstract <RESULT> RESULT syncExecute();

    /**
     * Reports true only when exactly one row has this id; the cursor is closed in finally so it is
     * released even if counting throws.
     */
    protected boolean isDriveExists(SQLiteDatabase database, String driveId) {
        Cursor cursor = database.query("drives", new String[]{"id"}, "id = ?", new String[]{driveId}, null, null, null);

        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes all nine columns including id; SQLite insert returns -1 on error, which becomes false
     * here instead of an exception.
     */
    protected boolean addDrive(SQLiteDatabase database, Drive drive) {
        ContentValues cv = new ContentValues();
        cv.put("id", drive.getId());
        cv.put("user_id", drive.getUserId());
        cv.put("device_id", drive.getDeviceId());
        cv.put("node_id", drive.getNodeId());
        cv.put("drive_name", drive.getDriveName());
        cv.put("drive_type", drive.getDriveType());
        cv.put("kind", drive.getKind());
        cv.put("created_at", drive.getCreatedAt());
        cv.put("updated_at", drive.getUpdatedAt());

        return database.insert("drives", null, cv) != -1;
    }

    /**
     * Rewrites every column except id, which only selects the row; success means exactly one row
     * changed, so an unknown id yields false.
     */
    protected boolean updateDrive(SQLiteDatabase database, Drive drive) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", drive.getUserId());
        cv.put("device_id", drive.getDeviceId());
        cv.put("node_id", drive.getNodeId());
        cv.put("drive_name", drive.getDriveName());
        cv.put("drive_type", drive.getDriveType());
        cv.put("kind", drive.getKind());
        cv.put("created_at", drive.getCreatedAt());
        cv.put("updated_at", drive.getUpdatedAt());

        return database.update("drives", cv, "id = ?", new String[]{drive.getId()}) == 1;
    }

    /**
     * Maps the cursor's current row by column name, so the cursor must already be positioned on a
     * row and its query must select all nine columns.
     */
    protected Drive createDrive(Cursor cursor) {
        Drive drive = new Drive();
        drive.setId(cursor.getString(cursor.getColumnIndex("id")));
        drive.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        drive.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
        drive.setNodeId(cursor.getString(cursor.getColumnIndex("node_id")));
        drive.setDriveName(cursor.getString(cursor.getColumnIndex("drive_name")));
        drive.setDriveType(cursor.getString(cursor.getColumnIndex("drive_type")));
        drive.setKind(cursor.getString(cursor.getColumnIndex("kind")));
        drive.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
        drive.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));

        return drive;
    }
}
