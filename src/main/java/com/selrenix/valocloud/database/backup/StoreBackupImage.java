/*
 * Writes one Image into the backup_imgs table, inserting a new row when its id is 0 and otherwise
 * updating the row with that id. The same ContentValues is cleared and refilled on each call, so
 * one instance can be reused for many images through setImage, as the list writer does.
 */
package com.selrenix.valocloud.database.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.Image;

public class StoreBackupImage {

    private ContentValues cv;
    private Image image;

    public StoreBackupImage(Image image) {
        this.image = image;
        this.cv = new ContentValues();
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * On insert, the new row id is written back into the image, and a row id of 0 or below counts
     * as failure. An update must touch exactly one row. Returns the same image on success and null
     * on failure.
     */
    public Image syncExecute() {
        Image result = null;
        boolean err = false;
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        cv.clear();
        cv.put("android_id", image.getAndroidId());
        cv.put("mime_type", image.getMimeType());
        cv.put("name", image.getFileName());
        cv.put("path", image.getPath());
        cv.put("node_id", image.getNodeId());
        cv.put("md5", image.getMd5());
        cv.put("size", image.getSize());
        cv.put("last_backup_date", image.getLastBackupDate());
        cv.put("last_mod_date", image.getDeviceModTime());
        cv.put("status", image.getStatus());
        if (image.getId() == 0) {
            long id = db.insert("backup_imgs", null, cv);
            if (id > 0) {
                image.setId(id);
            } else {
                err = true;
            }
        } else {
            if (1 != db.update("backup_imgs", cv, "id = ?", new String[]{String.valueOf(image.getId())})) {
                err = true;
            }
        }
        DbManager.getInstance().closeDatabase();
        if (err == false) {
            result = image;
        }
        return result;
    }
}
