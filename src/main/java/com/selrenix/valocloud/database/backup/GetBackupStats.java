/*
 * Counts backup_imgs rows three ways and returns the counts as a three-element Integer array.
 * Index 0 holds all rows, index 1 the rows whose status is 128, and index 2 the rows whose status
 * is 32. One parameterized query serves both status counts, bound first with 128 and then with 32.
 */
package com.selrenix.valocloud.database.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class GetBackupStats extends BaseRequest<Integer[]> {

    public  GetBackupStats(){
        super(Integer[].class);
    }

    @Override
    public Integer[] loadDataFromNetwork() throws Exception {
        Integer[] result = new Integer[3];

        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // An aggregate without GROUP BY always returns exactly one row, so each getCount() == 1
        // check passes and every slot is filled. On an empty table all three counts are 0.
        String requestImgCount = String.format("SELECT count(%s) AS cnt FROM %s", ValoDataBaseHelper.TableImgsBackup._ID, ValoDataBaseHelper.TableImgsBackup.TABLE_NAME);
        String requestErrorCount = String.format("SELECT count(%s) AS cnt FROM %s WHERE %s = ?"
                , ValoDataBaseHelper.TableImgsBackup._ID
                , ValoDataBaseHelper.TableImgsBackup.TABLE_NAME
                , ValoDataBaseHelper.TableImgsBackup._STATUS);

        Cursor cursor = db.rawQuery(requestImgCount, null);
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            result[0] = cursor.getInt(cursor.getColumnIndex("cnt"));
        }
        cursor.close();

        // The status is bound as a string. The INTEGER affinity of the status column converts the
        // bound value before comparing, so "128" matches a stored 128.
        cursor = db.rawQuery(requestErrorCount, new String[]{Integer.toString(128)});
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            result[1] = cursor.getInt(cursor.getColumnIndex("cnt"));
        }
        cursor.close();

        cursor = db.rawQuery(requestErrorCount, new String[]{Integer.toString(32)});
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            result[2] = cursor.getInt(cursor.getColumnIndex("cnt"));
        }
        cursor.close();

        DbManager.getInstance().closeDatabase();

        return result;
    }
}
