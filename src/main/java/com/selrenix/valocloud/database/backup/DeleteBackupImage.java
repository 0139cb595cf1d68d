/*
 * Removes one backup_imgs row by id and returns how many rows were deleted, which is 0 or 1
 * because id is the primary key.
 */
package com.selrenix.valocloud.database.backup;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;

public class DeleteBackupImage {

    /**
     * The default 0 matches no row, because AUTOINCREMENT ids start at 1.
     */
    private long id = 0;

    public DeleteBackupImage(long id){
        this.id = id;
    }
    public int syncExecute(){
        int res = 0;
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        res = db.delete(ValoDataBaseHelper.TableImgsBackup.TABLE_NAME
                , ValoDataBaseHelper.TableImgsBackup._ID + " = ?"
                , new String[]{Long.toString(id)});
        DbManager.getInstance().closeDatabase();
        return res;
    }
}
