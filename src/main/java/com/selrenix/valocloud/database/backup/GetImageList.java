/*
 * Reads backup_imgs rows into an ImageList sorted by name, optionally narrowed by a
 * caller-supplied where clause with ? placeholders and matching values. As a request it simply
 * runs syncExecute, which callers can also call directly. An empty table, or a clause that matches
 * nothing, gives an empty list, never null.
 */
package com.selrenix.valocloud.database.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;

public class GetImageList extends BaseRequest<ImageList> {

    /**
     * When both are null there is no filter and query returns every row. The number of ? marks in
     * whereClause must match the length of whereValues.
     */
    private String whereClause = null;
    private String[] whereValues = null;

    public GetImageList(){
        super(ImageList.class);
    }

    /**
     * For example, new GetImageList(TableImgsBackup._STATUS + " = ?", new String[]{"32"}) lists
     * only the rows with status 32. The clause is placed into the SQL as written, so it must use
     * real column names.
     */
    public GetImageList(String whereClause, String[] whereValues){
        super(ImageList.class);
        this.whereClause = whereClause;
        this.whereValues = whereValues;
    }
    @Override
    public ImageList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public ImageList syncExecute(){

        SQLiteDatabase db = DbManager.getInstance().openDatabase();

        String columns[] = {
                ValoDataBaseHelper.TableImgsBackup._ID
                , ValoDataBaseHelper.TableImgsBackup._ANDROID_ID
                , ValoDataBaseHelper.TableImgsBackup._MIME_TYPE
                , ValoDataBaseHelper.TableImgsBackup._NAME
                , ValoDataBaseHelper.TableImgsBackup._PATH
                , ValoDataBaseHelper.TableImgsBackup._NODE_ID
                , ValoDataBaseHelper.TableImgsBackup._MD5
                , ValoDataBaseHelper.TableImgsBackup._SIZE
                , ValoDataBaseHelper.TableImgsBackup._LAST_MOD_DATE
                , ValoDataBaseHelper.TableImgsBackup._LAST_BACKUP_DATE
                , ValoDataBaseHelper.TableImgsBackup._STATUS};
        // Sorted by name, so images from different folders are mixed together alphabetically.
        Cursor cursor = db.query(ValoDataBaseHelper.TableImgsBackup.TABLE_NAME
                , columns, whereClause, whereValues, null, null, ValoDataBaseHelper.TableImgsBackup._NAME);
        ImageList images = new ImageList();
        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                // Columns are looked up by name, so their order in the columns array does not
                // matter.
                long id = cursor.getLong(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._ID));
                String android_id = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._ANDROID_ID));
                String mime_type = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._MIME_TYPE));
                String name = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._NAME));
                String path = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._PATH));
                String node_id = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._NODE_ID));
                String md5 = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._MD5));
                long size = cursor.getLong(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._SIZE));
                long lastModDate = cursor.getLong(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._LAST_MOD_DATE));
                long lastBackupDate = cursor.getLong(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._LAST_BACKUP_DATE));
                int status = cursor.getInt(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._STATUS));

                // lastBackupDate comes before lastModDate here, the same position
                // FillBackupImageTable uses for the last backup date and modification date. Those
                // two long arguments must stay in this order, because swapping them would still
                // compile.
                Image img = new Image(id, android_id, mime_type, name, path, node_id, md5, size, lastBackupDate, lastModDate, status);
                images.add(img);
            }
        }
        cursor.close();
        DbManager.getInstance().closeDatabase();
        return images;
    }
}
