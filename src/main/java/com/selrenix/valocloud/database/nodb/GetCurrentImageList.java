/*
 * Lists every image row in external MediaStore storage as an Image. Each Image takes the row's
 * media id, size, display name, MIME type, modification date and containing directory.
 */
package com.selrenix.valocloud.database.nodb;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;

public class GetCurrentImageList extends BaseRequest<ImageList> {

    private Context context;

    public GetCurrentImageList(Context context) {
        super(ImageList.class);
        this.context = context;
    }

    @Override
    public ImageList loadDataFromNetwork() throws Exception {
        return getDeviceCurrentImageList();
    }

    private ImageList getDeviceCurrentImageList() {
        ImageList result = new ImageList();

        String[] PROJECTION = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN};

        String SELECTION_ALL = null;
        String[] SELECTION_ALL_ARGS = null;
        String SORT_ALL = null;
        // Queries the external image collection with no selection or sort, so every row the
        // provider exposes is read.
        Cursor all = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, SELECTION_ALL, SELECTION_ALL_ARGS,
                SORT_ALL);

        // A null cursor or a cursor with no rows gives an empty list.
        if ((all != null) && (all.getCount() > 0)) {
            while (all.moveToNext()) {

                String androidId = all.getString(all.getColumnIndex(MediaStore.Images.Media._ID));
                long size = all.getLong(all.getColumnIndex(MediaStore.Images.Media.SIZE));
                String displayName = all.getString(all.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                String mimeType = all.getString(all.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                // DATE_MODIFIED is kept exactly as read from the provider, with no unit
                // conversion.
                long modifyDate = all.getLong(all.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                String path = all.getString(all.getColumnIndex(MediaStore.Images.Media.DATA));

                // The directory keeps its trailing slash: for example, "/sdcard/DCIM/a.jpg" gives
                // "/sdcard/DCIM/". A path with no slash gives "", and a null path leaves the
                // directory null.
                String directory = null;
                if (path != null) {
                    directory = path.substring(0, path.lastIndexOf('/') + 1);
                }

                String filename = displayName;
                // Without a display name, the part after the last slash of DATA is used, e.g.
                // "a.jpg". A row with neither is skipped.
                if (filename == null) {
                    if (path == null) continue;
                    filename = path.substring(path.lastIndexOf("/") + 1, path.length());
                }

                // The cursor values fill their fields, and the remaining arguments are the literal
                // zeros and nulls shown.
                result.add(new Image(0, androidId, mimeType, filename, directory, null, null, size, 0, modifyDate, 0));
            }
        }
        if (all != null) {
            all.close();
        }
        return result;
    }
}
