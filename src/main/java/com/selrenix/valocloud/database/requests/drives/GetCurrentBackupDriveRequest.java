/*
 * Loads the drives whose device_id equals the id returned by UserData.getDeviceId, of any kind,
 * and returns them as a DriveList. The query binds the id as an argument, maps each row with
 * createDrive, and yields an empty list when nothing matches.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.utils.UserData;

public class GetCurrentBackupDriveRequest extends BaseDriveRequest<DriveList> {

    public GetCurrentBackupDriveRequest() {
        super(DriveList.class);
    }

    @Override
    public DriveList syncExecute() {
        String deviceId = UserData.getDeviceId();

        DriveList drives = new DriveList();

        SQLiteDatabase database = DbManager.getInstance().openDatabase();

        String query = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?",
                "id", "user_id", "device_id",
                "node_id", "drive_name", "drive_type",
                "kind", "created_at", "updated_at",
                "drives", "device_id");

        // The device id is bound to the ? placeholder rather than formatted into the SQL text.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(deviceId)});

        // With zero rows the list created above is returned as is, so callers get an empty list,
        // never null.
        if (cursor.getCount() > 0) {
            drives = new DriveList();

            while (cursor.moveToNext()) {
                drives.add(createDrive(cursor));
            }
        }

        // The cursor is closed first, then the connection is returned to DbManager to balance the
        // openDatabase call.
        cursor.close();
        DbManager.getInstance().closeDatabase();

        return drives;
    }


    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }
}
