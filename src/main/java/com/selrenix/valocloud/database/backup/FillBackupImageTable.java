/*
 * Reads images from the MediaStore external collection that were modified after timeLimit. It
 * passes each one, as an Image, to a single reused StoreBackupImage request. The work runs inside
 * one transaction opened on the DbManager database, and the transaction is marked successful only
 * if every store call returns non-null and no exception is thrown. The result is the number of
 * MediaStore rows matched, or -1 when the query yields nothing, a store fails or an exception is
 * thrown.
 */
package com.selrenix.valocloud.database.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;

public class FillBackupImageTable extends BaseRequest<Integer> {

	private Context context;
	/**
	 * Lower bound on MediaStore DATE_MODIFIED. 0 selects every image with a positive modification
	 * time.
	 */
	private long timeLimit = 0;

    public FillBackupImageTable(Context context){
        super(Integer.class);
		this.context = context;
		this.timeLimit = 0;
    }

	public FillBackupImageTable(Context context, long timeLimit){
		super(Integer.class);
		this.context = context;
		this.timeLimit = timeLimit;
	}

	@Override
	public Integer loadDataFromNetwork() throws Exception {
		return startProcess();
	}

	private Integer startProcess(){
		String projection[] = {MediaStore.Images.Media._ID
				, MediaStore.Images.Media.SIZE
				, MediaStore.Images.Media.DISPLAY_NAME
				, MediaStore.Images.Media.TITLE
				, MediaStore.Images.ImageColumns.DATA
				, MediaStore.Images.Media.MIME_TYPE
				, MediaStore.Images.Media.DATE_ADDED
				, MediaStore.Images.Media.DATE_MODIFIED
				, MediaStore.Images.Media.DATE_TAKEN};
		Cursor cursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						, projection
						, MediaStore.Images.Media.DATE_MODIFIED + " > ?"
						, new String[]{String.valueOf(timeLimit)}
						, null);

		// -1 stands both for no images and for failure, so a caller cannot tell the two apart from
		// the value.
		Integer imgcount = -1;
		// ContentResolver.query may return null when the provider cannot be reached, so the null
		// check is needed before getCount.
		if (cursor != null && cursor.getCount() > 0) {
			// The count includes rows later skipped for lacking both name and path. For example,
			// 10 matches with one such row still returns 10.
			imgcount = cursor.getCount();
            StoreBackupImage request = new StoreBackupImage(null);
            SQLiteDatabase db = DbManager.getInstance().openDatabase();
            try {
				db.beginTransaction();
                while (cursor.moveToNext()) {
                    String android_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    long lastmoddate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
					String shortPath = null;
					if(path != null){
						// Keeps the folder with its trailing slash, so /sdcard/DCIM/a.jpg gives
						// /sdcard/DCIM/. A path with no slash gives an empty string, because
						// lastIndexOf returns -1.
						shortPath = path.substring(0, path.lastIndexOf('/')+1);
					}
					if(name == null){
						// Falls back to the file name part of the path when MediaStore has no
						// display name; a row with neither is skipped.
						if(path == null) continue;
						// For /sdcard/DCIM/a.jpg the name becomes a.jpg.
						name = path.substring(path.lastIndexOf("/")+1, path.length());
					}

                    // Id 0 and a null node id and md5 describe an image that is not stored yet.
                    // The last backup date, which comes before lastmoddate in the argument list,
                    // starts at 0, and so does the status.
                    Image img = new Image(0
							, android_id
                            , mimetype
							, name
                            , shortPath
                            , null
						    , null
							, size
							, 0
							, lastmoddate
							, 0);
					request.setImage(img);
					// A null result stops the loop and forces -1, which also keeps the transaction
					// from being marked successful.
					if(request.syncExecute() == null){
						imgcount = -1;
						break;
					}
                }
				if(imgcount != -1){
					db.setTransactionSuccessful();
				}
            }
			catch(Exception e){
				imgcount = -1;
			}
			finally {
				// Once the database is opened, endTransaction and closeDatabase run on every path,
				// including after an exception.
				db.endTransaction();
				DbManager.getInstance().closeDatabase();
			}
		}
		// The cursor is closed here even when it had no rows and the transaction block was
		// skipped.
		if (cursor != null) {
			cursor.close();
		}
		return imgcount;
	}
}
