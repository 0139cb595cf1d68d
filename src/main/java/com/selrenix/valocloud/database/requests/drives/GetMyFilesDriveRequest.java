/*
 * Loads the drives whose kind is sync from the local table into a DriveList, returning an empty
 * list rather than null when none exist.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.DriveList;

public class GetMyFilesDriveRequest extends BaseDriveRequest<DriveList> {

    public GetMyFilesDriveRequest() {
        super(DriveList.class);
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    public DriveList syncExecute() {
        DriveList drives = new DriveList();

        SQLiteDatabase database = DbManager.getInstance().openDatabase();

        // The value sync is a fixed literal placed straight into the SQL, so rawQuery needs no
        // bind arguments.
        String query = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s = '%s'",
                "id", "user_id", "device_id",
                "node_id", "drive_name", "drive_type",
                "kind", "created_at", "updated_at",
                "drives", "kind", "sync");

        Cursor cursor = database.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            drives = new DriveList();

            while (cursor.moveToNext()) {
                // moveToNext steps from before the first row through each row and returns false
                // after the last, and createDrive reads whichever row is current.
                drives.add(createDrive(cursor));
            }
        }

        cursor.close();
        DbManager.getInstance().closeDatabase();

        return drives;
    }
}
