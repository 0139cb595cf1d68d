/*
 * Replaces the whole backup_imgs table with the given images in one SQLite transaction, resetting
 * each id to 0 so StoreBackupImage inserts rather than updates. A failed insert or an exception
 * leaves the transaction unmarked, so endTransaction also rolls back the delete and false is
 * returned.
 */
package com.selrenix.valocloud.database.backup;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.ImageList;

public class StoreBackupImageList extends BaseRequest<Boolean> {

    private ImageList list;

    public StoreBackupImageList(ImageList list) {
        super(Boolean.class);
        this.list = list;
    }

    /**
     * An empty list returns true without opening the database, so an empty input never clears the
     * stored rows.
     */
    public boolean syncExecute() {
        if (list.size() == 0) {
            return true;
        }
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        boolean err = false;
        try {
            db.beginTransaction();
            db.delete("backup_imgs", null, null);
            StoreBackupImage request = new StoreBackupImage(null);
            for (int i = 0; i < list.size(); i++) {
                // The table was emptied above, so every image is inserted anew.
                list.get(i).setId(0);
                request.setImage(list.get(i));
                if (request.syncExecute() == null) {
                    err = true;
                    break;
                }
            }
            if (err == false) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            err = true;
            return !err;
        } finally {
            db.endTransaction();
            DbManager.getInstance().closeDatabase();
        }
        return !err;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        return syncExecute();
    }
}
