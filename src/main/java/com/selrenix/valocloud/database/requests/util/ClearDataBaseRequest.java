/*
 * Deletes every row from the devices, drives, nodes, versions and backup_items tables inside one
 * transaction, then closes the shared database handle.
 */
package com.selrenix.valocloud.database.requests.util;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class ClearDataBaseRequest extends BaseRequest<Boolean> {

    public ClearDataBaseRequest() {
        super(Boolean.class);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {

        SQLiteDatabase db = DbManager.getInstance().openDatabase();;
        try {
            db.beginTransaction();


            db.delete("devices", null, null);
            db.delete("drives", null, null);
            db.delete("nodes", null, null);
            db.delete("versions", null, null);
            db.delete("backup_items", null, null);

            // Without this mark, endTransaction rolls back all five deletes, so an exception in
            // any delete leaves every table unchanged.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            cancel();
        } finally {
            db.endTransaction();
            DbManager.getInstance().closeDatabase();
        }
        // Returns true even when an exception led to cancel and the transaction rolled back.
        return true;
    }
}
