/*
 * Saves a list of drives into the local table inside one transaction, updating rows whose id
 * already exists and inserting the rest, while skipping drives of kind share. The batch commits as
 * a whole or not at all: a failed write or an exception cancels the request, rolls back every
 * change and makes the result null.
 */
package com.selrenix.valocloud.database.requests.drives;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveList;

public class StoreDriveListRequest extends BaseDriveRequest<DriveList> {

    private DriveList drives;

    public StoreDriveListRequest(DriveList drives) {
        super(DriveList.class);
        this.drives = drives;
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    public DriveList syncExecute() {
        boolean failed = false;
        // An empty list opens no database and is returned unchanged as a success.
        if (drives.size() > 0) {
            SQLiteDatabase database = DbManager.getInstance().openDatabase();
            try {
                database.beginTransaction();

                for (Drive drive : drives) {
                    // The match ignores case, so Share or SHARE is skipped too; a null kind throws
                    // here, which the catch below turns into a failed batch.
                    if(drive.getKind().equalsIgnoreCase("share"))
                        continue;

                    if (isDriveExists(database, drive.getId())) {
                        if (!updateDrive(database, drive)) {
                            failed = true;
                            break;
                        }
                    } else {
                        if (!addDrive(database, drive)) {
                            failed = true;
                            break;
                        }
                    }
                }

                // endTransaction commits only if setTransactionSuccessful was called; otherwise it
                // rolls back every write made in the loop.
                if (!failed) {
                    database.setTransactionSuccessful();
                } else {
                    cancel();
                }
            } catch (Exception e) {
                failed = true;
                cancel();
            } finally {
                // endTransaction sits in finally, so the transaction is closed on every path
                // before the connection goes back to DbManager.
                database.endTransaction();
                DbManager.getInstance().closeDatabase();
            }
        }

        return (failed) ? null : drives;
    }
}
