/*
 * Static helpers for backup. They read one image's MediaStore record into an Image, take the
 * folder part of a path, and map between local storage paths and the labelled form that
 * transformToServerPath produces.
 */
package com.selrenix.valocloud.backupnew.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selrenix.valocloud.model.Image;

public class Util {
    private static final String INNER_MEMORY_RULE = "/storage/emulated/0";
    private static final String INNER_MEMORY_LABEL = "/Phone memory";
    private static final String EXTERNAL_MEMORY_LABEL = "/SD Card";

    /**
     * Returns null when the query throws, when it returns no cursor or no rows, or when neither a
     * display name nor a data path is present.
     */
    @Nullable
    public static Image getImageByUri(Context context, Uri uri) {
        Cursor cursor;
        String[] ROOT_PROJECTION_DEF = {MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN};


        try {
            cursor = context.getContentResolver().query(uri, ROOT_PROJECTION_DEF, null, null, MediaStore.Images.Media._ID);
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) return null;
        try {
        if (cursor.getCount() > 0) {
            // Rows are sorted by _ID, so the last row is the one with the highest id.
            cursor.moveToLast();
            String idStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            long dateMod = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            // The trailing slash is kept: "/storage/emulated/0/DCIM/a.jpg" gives
            // "/storage/emulated/0/DCIM/".
            String filePath = data != null ? data.substring(0, data.lastIndexOf('/') + 1) : null;

            if (fileName == null) {
                if (data == null) return null;
                // Falls back to the part of the data path after its last slash.
                fileName = data.substring(data.lastIndexOf("/") + 1, data.length());
            }


            return new Image(0, idStr, mimetype, fileName, filePath,
                    null, null, size, 0, dateMod, 1);
        }

        return null;
        } finally {
            // This runs on every return path once the cursor exists, including the no-row case.
            cursor.close();
        }
    }

    public static String getFolder(String path){
        // "a/b/c.jpg" gives "a/b/". With no slash, lastIndexOf returns -1, so the result is empty.
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static String transformToLocalPath(String serverPath){
        if(serverPath != null){
            // "/Phone memory/DCIM/" becomes "/storage/emulated/0/DCIM/", and "/SD
            // Card/1234-ABCD/DCIM/" becomes "/1234-ABCD/DCIM/". A null path, or one with neither
            // label, gives an empty string.
            if(serverPath.contains(INNER_MEMORY_LABEL)){
                return serverPath.replace(INNER_MEMORY_LABEL, INNER_MEMORY_RULE);
            }else if(serverPath.contains(EXTERNAL_MEMORY_LABEL)){
                return serverPath.replace(EXTERNAL_MEMORY_LABEL, "");
            }
        }
        return "";
    }

    public static String transformToServerPath(@NonNull String localPath){
        // Any path outside the inner memory root is treated as external and prefixed:
        // "/storage/1234-ABCD/DCIM" becomes "/SD Card/storage/1234-ABCD/DCIM", which
        // transformToLocalPath turns back.
        if(localPath.contains(INNER_MEMORY_RULE)){
            return localPath.replace(INNER_MEMORY_RULE, INNER_MEMORY_LABEL);
        }else {
            return EXTERNAL_MEMORY_LABEL + localPath;
        }
    }
}
