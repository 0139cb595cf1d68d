/*
 * Fetches one drive by id from the local drives table and returns it, or null when no row with
 * that id exists.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.Drive;

public class GetDriveRequest extends BaseDriveRequest<Drive> {

    private String driveId;

    public GetDriveRequest(String driveId) {
        super(Drive.class);
        this.driveId = driveId;
    }

    @Override
    public Drive loadDataFromNetwork() throws Exception {

        return syncExecute();
    }

    @Override
    public Drive syncExecute() {
        SQLiteDatabase database = DbManager.getInstance().openDatabase();
        Drive drive = null;

        String query = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?",
                "id", "user_id", "device_id",
                "node_id", "drive_name", "drive_type",
                "kind", "created_at", "updated_at",
                "drives", "id");

        // The id is passed as a bind argument for the ? placeholder, keeping it out of the SQL
        // text.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(driveId)});

        // A row is mapped only when exactly one matches; moveToFirst is needed because a fresh
        // cursor sits before the first row.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            drive = createDrive(cursor);
        }

        cursor.close();
        DbManager.getInstance().closeDatabase();

        return drive;
    }
}
