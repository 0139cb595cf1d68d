/*
 * Updates one drive in the local table when its id is present and inserts it otherwise, returning
 * the same drive on success and null on failure. Unlike the list version it uses no transaction
 * and skips no kind.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.Drive;

public class StoreDriveRequest extends BaseDriveRequest<Drive> {

    private Drive drive;

    public StoreDriveRequest(Drive drive) {
        super(Drive.class);
        this.drive = drive;
    }

    @Override
    public Drive loadDataFromNetwork() throws Exception {

        return syncExecute();
    }

    @Override
    public Drive syncExecute() {
        boolean result = false;
        SQLiteDatabase database = DbManager.getInstance().openDatabase();

        if (isDriveExists(database, drive.getId())) {
            result = updateDrive(database, drive);
        } else {
            result = addDrive(database, drive);
        }

        DbManager.getInstance().closeDatabase();

        return (result) ? drive : null;
    }
}
