/*
 * Empties backup_imgs, either directly through syncExecute or as a request whose result is always
 * true.
 */
package com.selrenix.valocloud.database.backup;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class ClearBackupImagesTable extends BaseRequest<Boolean> {
    
    public  ClearBackupImagesTable(){
        super(Boolean.class);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        syncExecute();
        return true;
    }

    public void syncExecute(){
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // A null where clause deletes every row. The AUTOINCREMENT counter is kept, so new image
        // ids continue after the old ones.
        db.delete(ValoDataBaseHelper.TableImgsBackup.TABLE_NAME, null, null);
        DbManager.getInstance().closeDatabase();
    }
}
