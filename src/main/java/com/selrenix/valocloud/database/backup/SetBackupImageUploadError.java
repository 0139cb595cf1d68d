/*
 * Stores an error code and the image's last backup date on the backup_imgs row with the image's
 * id. syncExecute returns the same Image object when exactly one row changed and null otherwise.
 * The Image must be non-null, since both its id and its date are read.
 */
package com.selrenix.valocloud.database.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;

public class SetBackupImageUploadError extends BaseRequest<Image> {

    private int errorCode;
    private Image image;

    public SetBackupImageUploadError(Image image, int errorCode){
        super(Image.class);
        this.errorCode = errorCode;
        this.image = image;
    }

    @Override
    public Image loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public Image syncExecute(){
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(ValoDataBaseHelper.TableImgsBackup._STATUS, errorCode);
        // The date is copied from the Image as given, and this class never changes it on the
        // object, so any new backup date must already be set on the Image.
        values.put(ValoDataBaseHelper.TableImgsBackup._LAST_BACKUP_DATE, image.getLastBackupDate());
        int res = db.update(ValoDataBaseHelper.TableImgsBackup.TABLE_NAME
                , values
                , ValoDataBaseHelper.TableImgsBackup._ID + " = ?"
                , new String[]{Long.toString(image.getId())});
        DbManager.getInstance().closeDatabase();

        if(res == 1){
            return image;
        }else{
            return null;
        }
    }
}
