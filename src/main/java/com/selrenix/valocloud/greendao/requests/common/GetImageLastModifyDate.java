/*
 * Queries the device's external image store for the latest modification time of any image. It
 * returns 0 when there are no images or the query gives no cursor.
 */
package com.selrenix.valocloud.greendao.requests.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selrenix.valocloud.greendao.requests.BaseRequest;

public class GetImageLastModifyDate extends BaseRequest<Long> {

    private Context mContext;

    public GetImageLastModifyDate(final Context context) {
        super(Long.class);
        mContext = context;
    }

    @Override
    public Long loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public Long syncExecute() {
        long resultDate = 0;
        String [] from = { MediaStore.Images.ImageColumns.DATE_MODIFIED };
        String order = MediaStore.Images.ImageColumns.DATE_MODIFIED;
        // Sorting ascending by DATE_MODIFIED lets moveToLast land on the newest image; only that
        // one column is fetched.
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                from, null, null, order);

        if((cursor != null) && (cursor.getCount() > 0) && cursor.moveToLast()) {
            int date_modified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            // MediaStore keeps DATE_MODIFIED in seconds since the epoch, so the result is in
            // seconds, not milliseconds.
            resultDate = cursor.getLong(date_modified);

        }
        // The cursor is closed whenever it exists, including when it held no rows.
        if(cursor != null) {
            cursor.close();
        }
        return resultDate;
    }
}
