/*
 * Reads every row of the drives table, of all kinds, into a DriveList; unlike the filtered queries
 * it returns null, not an empty list, when the table is empty.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.DriveList;

public class GetDriveListRequest extends BaseDriveRequest<DriveList> {

    public GetDriveListRequest() {
        super(DriveList.class);
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {

        return syncExecute();
    }

    @Override
    public DriveList syncExecute() {
        SQLiteDatabase database = DbManager.getInstance().openDatabase();
        // Stays null unless at least one row is found, so callers must handle a null result.
        DriveList driveList = null;

        String query = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s",
                "id", "user_id", "device_id",
                "node_id", "drive_name", "drive_type",
                "kind", "created_at", "updated_at",
                "drives");

        Cursor cursor = database.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            driveList = new DriveList();
            while (cursor.moveToNext()) {
                driveList.add(createDrive(cursor));
            }
        }

        // The cursor is closed before the connection is handed back to DbManager.
        cursor.close();
        DbManager.getInstance().closeDatabase();

        return driveList;
    }
}
