/*
 * Returns the largest last_mod_date stored in backup_imgs. The result starts at 0 and is replaced
 * with the value in the single row that MAX returns.
 */
package com.selrenix.valocloud.database.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class GetMaxImageModifyTime extends BaseRequest<Long> {

    public  GetMaxImageModifyTime(){
        super(Long.class);
    }

    @Override
    public Long loadDataFromNetwork() throws Exception {
        long result = 0;
        SQLiteDatabase db = DbManager.getInstance().openDatabase();

        // The table and column names are literals instead of the
        // ValoDataBaseHelper.TableImgsBackup constants, so they have to be kept in step with those
        // constants by hand.
        String request = "SELECT MAX(last_mod_date) as maxTime FROM backup_imgs";

        Cursor cursor = db.rawQuery(request, null);
        if(cursor != null && cursor.getCount() == 1){
            cursor.moveToFirst();
            // Reads column index 0 instead of the maxTime alias. MAX always yields one row, even
            // for an empty table, where the value is NULL.
            result = cursor.getLong(0);
        }

        if(cursor != null){
            cursor.close();
        }
        DbManager.getInstance().closeDatabase();

        return result;
    }
}
