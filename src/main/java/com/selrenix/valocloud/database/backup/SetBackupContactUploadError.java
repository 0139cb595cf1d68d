/*
 * Writes an error code into the status column of one backup_contacts row, chosen by id.
 * syncExecute returns the number of rows changed, and loadDataFromNetwork turns that into true
 * only when it is exactly 1, so an id with no row, such as 0, gives false.
 */
package com.selrenix.valocloud.database.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class SetBackupContactUploadError extends BaseRequest<Boolean> {

    private int errorCode;
    private long id;

    public SetBackupContactUploadError(long id, int errorCode){
        super(Boolean.class);
        this.errorCode = errorCode;
        this.id = id;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        return syncExecute() == 1;
    }

    public int syncExecute(){
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        // Only status is in the values, so the row's other columns are left unchanged.
        values.put(ValoDataBaseHelper.TableContactsBackup._STATUS, errorCode);
        int res = db.update(ValoDataBaseHelper.TableContactsBackup.TABLE_NAME
                , values
                , ValoDataBaseHelper.TableContactsBackup._ID + " = ?"
                , new String[]{Long.toString(id)});
        DbManager.getInstance().closeDatabase();
        return res;
    }
}
