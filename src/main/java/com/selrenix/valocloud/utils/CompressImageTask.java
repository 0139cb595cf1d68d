/*
 * Copies an image file into a "/temp/" folder under the app's files directory. If either side of
 * the image is over 4096 pixels, it then overwrites that copy with a smaller JPEG. doInBackground
 * takes the source path as its first argument and calls copyFileToCache. It then reads only the
 * image bounds and asks calcScaleFactor for a power-of-two sample size. fileNameInCache is set
 * only once the copy exists, so getFileNameInCache returns null until a run gets that far.
 * Settings.init must have run first, because the cache path comes from Settings.getContext().
 */
package com.selrenix.valocloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImageTask extends AsyncTask<String, String, Boolean> {

    public static final String TEMP_DIR_NAME = "/temp/";

    /**
     * Stays null when the source is missing or the copy fails; after that it holds the cached path
     * even if the later resize fails.
     */
    private String fileNameInCache = null;
    private String avatarFullFileName;
    private String fileShortName;
    public static final int MAX_AVATAR_SIDE = 4096;

    public String getFileNameInCache() {
        return fileNameInCache;
    }

    /**
     * Builds the target path from the files directory, "/temp/" and the source's short name, so
     * sources with the same name share one cache entry. It deletes any older copy and streams the
     * bytes across in 16 KB chunks. Both streams are closed in finally, and IOException goes to
     * the caller.
     */
    private String copyFileToCache() throws IOException {
        String cachePath = Settings.getContext().getFilesDir().getAbsolutePath() + TEMP_DIR_NAME;

        File tempDir = new File(cachePath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // This local shadows the field, so the field is set only in doInBackground, after the copy
        // has been checked.
        String fileNameInCache = cachePath + fileShortName;

        File tempOldFile = new File(fileNameInCache);
        if (tempOldFile.exists()) {
            tempOldFile.delete();
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(avatarFullFileName);
            outputStream = new FileOutputStream(fileNameInCache);
            int length;
            byte[] buffer = new byte[16 * 1024];//to change bits as per the need
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            return fileNameInCache;
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        avatarFullFileName = strings[0];

        File file = new File(avatarFullFileName);
        if (!file.exists()) {
            return false;
        }

        fileShortName = file.getName();

        String tempFileName = null;
        try {
            tempFileName = copyFileToCache();
        } catch (IOException e) {
            return false;
        }

        if (tempFileName == null) return false;

        if (!isFileExist(tempFileName)) return false;

        fileNameInCache = tempFileName;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels, so huge images
        // can be measured cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileNameInCache, options);

        // Images that fit within 4096x4096 keep the exact copied bytes and are never re-encoded.
        if (!isNeedResize(options)) {
            return true;
        }

        options.inJustDecodeBounds = false;

        // Example: a 10000x6000 image gives a sample size of 4, so it decodes at about 2500x1500.
        options.inSampleSize = calcScaleFactor(options);

        Bitmap bitmap = BitmapFactory.decodeFile(fileNameInCache, options);
        if (bitmap == null) return false;

        try {
            // Overwrites the cached copy, never the source. The output is always JPEG at quality
            // 100, even when the file name keeps another extension such as ".png".
            FileOutputStream outputStream = new FileOutputStream(fileNameInCache);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                outputStream.close();
            }

            bitmap.recycle();

            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Halves both sides until each fits, doubling scale each time. Trace for 10000x6000: 5000x3000
     * gives scale 2, then 2500x1500 gives scale 4, and 4 is returned. A 4096x4096 image returns 1.
     */
    public int calcScaleFactor(BitmapFactory.Options options) {
        int scale = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        while (height > MAX_AVATAR_SIDE || width > MAX_AVATAR_SIDE) {
            height /= 2;
            width /= 2;
            scale *= 2;
        }
        return scale;
    }

    private boolean isNeedResize(BitmapFactory.Options options) {
        int width = options.outWidth;
        int height = options.outHeight;
        return (width > MAX_AVATAR_SIDE || height > MAX_AVATAR_SIDE);
    }

    private boolean isFileExist(String fileName) {
        File file = new File(fileName);
        if (file.exists()) return true;

        return false;
    }

    private void deleteFileFromCache() {

    }
}
