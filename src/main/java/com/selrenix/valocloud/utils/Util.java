/*
 * Static helpers shared across the app. They turn SHA-1 digests into lowercase hex, build
 * repeatable UUIDs from the hash codes of id strings, and downsample images into temporary cache
 * files. They also format dates and file sizes for display, bridge TimePicker APIs across platform
 * levels, and delete cached files on AsyncTask background threads. The date helpers take their
 * locale-aware formats from Settings.getContext(). The deletion tasks report back to
 * NexeticApplication's cache list once a file is gone.
 */
package com.selrenix.valocloud.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.model.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.UUID;

public class Util implements Constants {

    /**
     * One shared SecureRandom, used by randomString.
     */
    static SecureRandom rnd = new SecureRandom();
    /**
     * The 62 characters randomString picks from: digits, then upper-case letters, then lower-case
     * letters.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // SHA1
    public static String encryptSHA1(String base) {
        String sha1 = "";
        try {
            // The input string is encoded as UTF-8 before hashing. If the algorithm or encoding is
            // unavailable, the stack trace is printed and the initial empty result is returned.
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(base.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    public static String encryptSHA1(byte[] base) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(base);
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    public static String generateUUIDForID(String deviceIDString, String userIdString){
        //for making fixed id which is created by device id and user id
        UUID uuid = new UUID( deviceIDString.hashCode(),
                                ((long)userIdString.hashCode() << 32) | (deviceIDString.hashCode() & 0xFFFFFFFFL));
        return uuid.toString();
    }


    public static String generateUUIDContact(String deviceIDString, String contactIDString, String userIdString){
        //for making fixed contact id which is created by device id and phone contact id
        UUID uuid = new UUID( deviceIDString.hashCode(),
                ((long)contactIDString.hashCode() << 32) | (userIdString.hashCode() & 0xFFFFFFFFL));
        return uuid.toString();
    }

    private static String byteToHex(byte[] crypt) {
        Formatter formatter = new Formatter();
        for (byte b : crypt) {
            // For a byte argument, %02x prints the unsigned value as two lowercase hex digits, so
            // -1 gives "ff" and a 20-byte SHA-1 digest gives 40 characters.
            formatter.format("%02x", b);
        }
        String hex = formatter.toString();
        formatter.close();
        return hex;
    }


    public static String createTempCompressedImage(Context c, String sourceFileUri) throws IOException {
        FileOutputStream out = null;
        File destFile = null;
        try{

            // The temporary file is created in the external cache directory first, so a failed
            // decode below must delete it.
            destFile = File.createTempFile("temp", ".png", c.getExternalCacheDir());

            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            opt1.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated. That lets the sample size be chosen before the real decode.
            BitmapFactory.decodeFile(sourceFileUri, opt1);
            int scale = getScale(1000, opt1);
            opt1.inJustDecodeBounds = false;
            opt1.inSampleSize = scale;
            FileInputStream in = new FileInputStream(new File(sourceFileUri));
            Bitmap boundsBitmap;
            try {
                // The second decode reuses the same options with inSampleSize set, so the bitmap
                // is at most about 1000 pixels on its longer side.
                boundsBitmap = BitmapFactory.decodeStream(in, null, opt1);
            } finally {
                try{in.close();}catch (IOException ex){}
            }
            if (boundsBitmap == null) {
                destFile.delete();
                throw new IOException("Cannot decode image: " + sourceFileUri);
            }

            out = new FileOutputStream(destFile);
            // Writes JPEG at quality 90, whatever the file's suffix. The returned absolute path
            // belongs to the caller, who must delete the file.
            boundsBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return destFile.getAbsolutePath();
        }finally {
            if(out!=null)try{out.close();}catch (IOException ex){}
        }
    }

    public static String createTempCompressedFile(Context c, byte[]fileByte, String prefix, String suffix) throws IOException {
        FileOutputStream out = null;
        File destFile = null;
        try{
            // The bytes are written unchanged. When suffix is null, File.createTempFile uses
            // ".tmp".
            destFile = File.createTempFile(prefix, suffix, c.getExternalCacheDir());
            out = new FileOutputStream(destFile);
            out.write(fileByte);
            out.flush();
            return destFile.getAbsolutePath();
        }finally {
            if(out!=null)try{out.close();}catch (IOException ex){}
        }
    }
    public static String createTempCompressedFile(Context c, byte[]fileByte) throws IOException {
        return createTempCompressedFile(c, fileByte, "temp", null);
    }

    // Scale when opening file
    private static int getScale(final int maxImageSize, final BitmapFactory.Options boundsOptions) {
        int width = boundsOptions.outWidth;
        int height = boundsOptions.outHeight;
        int scale = 1;
        // Halves both sides until neither exceeds the limit, doubling the power-of-two sample size
        // each time. Example: 4000x3000 with limit 1000 goes to 2000x1500 (scale 2), then 1000x750
        // (scale 4), and stops because 1000 is not greater than 1000.
        while (width > maxImageSize || height > maxImageSize) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }

    public static Bitmap getBitmapFromUri(Context c, String uri, int maxImageSize) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        // Same two-pass decode as createTempCompressedImage, but the result stays in memory. The
        // second decodeFile returns null if the file cannot be decoded.
        BitmapFactory.decodeFile(uri, boundsOptions);
        int scale = getScale(maxImageSize, boundsOptions);
        boundsOptions.inJustDecodeBounds = false;
        boundsOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(uri, boundsOptions);
    }

    public static String getTimeZone(String timeStamp) {
        if (timeStamp == null)
            return "";
        Time time = new Time();
        // parse3339 reads an RFC 3339 timestamp. toMillis(true) ignores the daylight-saving flag
        // when converting.
        time.parse3339(timeStamp);

        DateFormat fmt = android.text.format.DateFormat.getTimeFormat(Settings
                .getContext());
        DateFormat fmt2 = android.text.format.DateFormat
                .getMediumDateFormat(Settings.getContext());

        Date date = new Date(time.toMillis(true));

        // Medium date plus time in the device's locale and 12/24-hour setting, joined by a single
        // space.
        return fmt2.format(date) + " " + fmt.format(date);
    }

    public static String dateString(Date date) {
        DateFormat fmt2 = android.text.format.DateFormat
                .getMediumDateFormat(Settings.getContext());
        return fmt2.format(date);
    }

    public static String timeString(Date date) {
        DateFormat fmt2 = android.text.format.DateFormat
                .getTimeFormat(Settings.getContext());
        return fmt2.format(date);
    }

    public static void fillDatePicker(DatePicker view, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, and DatePicker.init expects the same, so no adjustment is
        // made. No change listener is attached.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        view.init(year, month, day, null);
    }

    public static void fillTimePicker(TimePicker view, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // setHour and setMinute exist only from API 23. Older devices use the deprecated
        // current-hour setters. getHour and getMinute below branch the same way.
        if (Build.VERSION.SDK_INT >= 23) {
            view.setHour(hour);
            view.setMinute(minute);

        } else {
            view.setCurrentHour(hour);
            view.setCurrentMinute(minute);
        }
    }

    public static int getHour(TimePicker view) {
        if (Build.VERSION.SDK_INT >= 23) {
            return view.getHour();
        } else {
            return view.getCurrentHour();
        }
    }

    public static int getMinute(TimePicker view) {
        if (Build.VERSION.SDK_INT >= 23) {
            return view.getMinute();
        } else {
            return view.getCurrentMinute();
        }
    }

    public static String getNodeInfoString(Node node) {
        String time = null;
        if (node.isFile()) {
            // A file without a current version leaves time null, and getTimeZone(null) returns an
            // empty string, so the result ends with the size followed by ", ".
            if (node.getCurrentVersion() != null) {
                time = node.getCurrentVersion().getCreatedAt();
            }
        } else {
            time = node.getCreatedAt();
        }
        // Files show size and version creation time. Folders show only the node's own creation
        // time.
        return node.isFile() ? (Util.convertFileSize(node.getSize()) + ", " + getTimeZone(time)) : getTimeZone(time);
    }

    public static void putToClipBuffer(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    public static void clearTempCache(){
        // Deletion runs in the background and also removes the temp directory itself, not only its
        // contents.
        clearFolder(Settings.getContext().getFilesDir().getAbsolutePath()+"/temp/");
    }

    public static void clearFolder(String folderPath){
        ClearFolderTask task = new ClearFolderTask();
        task.execute(folderPath);
    }

    public static void deleteFilesFromCacheList(){
        if(NexeticApplication.getCacheFileList() != null && NexeticApplication.getCacheFileList().size()>0){
            for(String fileName : NexeticApplication.getCacheFileList()){
                // One AsyncTask per cached file name. Each successful deletion removes its own
                // name from the list in onPostExecute.
                DeleteFileTask task = new DeleteFileTask();
                task.execute(fileName);
            }
        }
    }

    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);

        // Whole-unit integer division picks the largest unit that gives at least 1. Example: 1536
        // bytes gives 1536/1024 = 1 and 1536/mb = 0, so the result is "1" plus the KB unit.
        if ( ( size/kb ) < 1 )
            return String.valueOf(size + NexeticApplication.unitByte);
        else if ( ( size/mb ) < 1 )
            return String.valueOf((size/kb) + NexeticApplication.unitKByte);
        else if ( (size/gb) < 1 )
            return String.valueOf((size/mb) + NexeticApplication.unitMByte);
        else
            // one decimal digit of the remaining megabytes
            return String.valueOf((size/gb) + "." + (( size/mb)%( 1024 ))*10/1024 + NexeticApplication.unitGByte);
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a network that is still connecting as online, so a request made right away can
        // still fail.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static class ClearFolderTask extends AsyncTask<String, Void, Void> {
        private void clearFolder(File dir) {
            if (dir.isDirectory()) {
                // Depth-first, so each directory is already emptied before its own delete call.
                for (File child : dir.listFiles())
                    clearFolder(child);
            }
            dir.delete();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first path is used. A null path skips deletion but still logs completion.
            String path = params[0];
            if(path != null){
                File dir = new File(path);
                clearFolder(dir);
            }
            Log.d("ABC", "CLEAR FINISHED!!!!");
            return null;
        }
    }

    public static class DeleteFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            if(params.length > 0){
                String fileName = params[0];
                File file = new File(fileName);
                if(file.exists()){
                    // The name is returned whenever the file existed, whatever delete returned. A
                    // missing file returns null, so its name stays in the cache list.
                    file.delete();
                    return fileName;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fileName) {
            if(fileName != null){
                // onPostExecute runs on the main thread, so the cache list is changed there and
                // not on the worker thread.
                NexeticApplication.removeDeletedFileNameCacheList(fileName);
            }
        }
    }


    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[]buffer = new byte[1024];
        int lenght;
        while(true){
            // Reads 1024-byte chunks until read returns -1. The stream is not closed here, so the
            // caller keeps ownership of it.
            lenght = is.read(buffer, 0, buffer.length);
            if (lenght==-1)break;
            os.write(buffer, 0, lenght);
        }
        os.flush();
        return os.toByteArray();
    }
}
