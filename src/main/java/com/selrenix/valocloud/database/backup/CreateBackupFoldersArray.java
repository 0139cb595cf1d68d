/*
 * Returns each distinct path value stored in backup_imgs as a String array. An empty table gives
 * an empty array.
 */
package com.selrenix.valocloud.database.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.database.requests.BaseRequest;

import java.util.HashMap;

public class CreateBackupFoldersArray extends BaseRequest<String[]> {
	
	public CreateBackupFoldersArray(){
		super(String[].class);
	}
	
	@Override
	public String[] loadDataFromNetwork() throws Exception {
		HashMap<String, String> paths = new HashMap<String, String>();
		String columns[] = {ValoDataBaseHelper.TableImgsBackup._PATH};
		SQLiteDatabase db = DbManager.getInstance().openDatabase();
		// GROUP BY path already yields each path once, and ORDER BY sorts them. Copying through a
		// HashMap loses that order, so callers get the paths in no set order.
		Cursor cursor = db.query(ValoDataBaseHelper.TableImgsBackup.TABLE_NAME
				, columns
				, null
				, null
				, ValoDataBaseHelper.TableImgsBackup._PATH
				, null
				, ValoDataBaseHelper.TableImgsBackup._PATH);
		if(cursor.getCount() > 0){
			while(cursor.moveToNext()){
				String path = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableImgsBackup._PATH));
				// Rows with a null path form one group and are kept as a null entry, since HashMap
				// accepts a null key.
				if(!paths.containsKey(path)){
					paths.put(path, null);
				}
			}
		}
		cursor.close();
		DbManager.getInstance().closeDatabase();
		return (String[]) paths.keySet().toArray(new String[paths.keySet().size()]);
	}
}
