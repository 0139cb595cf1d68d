/*
 * Empties backup_contacts, either directly through syncExecute or as a request whose result is
 * always true.
 */
package com.selrenix.valocloud.database.backup;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class ClearBackupContactsTable  extends BaseRequest<Boolean> {
    public ClearBackupContactsTable(){
        super(Boolean.class);
    }
    public void syncExecute(){
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // A null where clause deletes every row. The AUTOINCREMENT counter is kept, so new ids
        // continue after the old ones.
        db.delete(ValoDataBaseHelper.TableContactsBackup.TABLE_NAME, null, null);
        DbManager.getInstance().closeDatabase();
    }
    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        syncExecute();
        return true;
    }
}
