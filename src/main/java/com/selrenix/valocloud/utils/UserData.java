/*
 * Keeps the signed-in user's session, quota, device and folder-node settings in one private
 * SharedPreferences file named by INI, through static store/get pairs. init must run first,
 * because every accessor calls getSharedPreferences on the saved Context. Each getter opens the
 * file again and returns a fixed default when its key is missing: empty string, 0, false, null, or
 * true for the avatar flag. Most writers use apply, which is asynchronous. The queued-upload and
 * username flags use commit, which blocks until the write is done. clearUserDataPreference wipes
 * every key at once.
 */
package com.selrenix.valocloud.utils;

import android.content.Context;

import com.selrenix.valocloud.model.User;

import static android.content.Context.MODE_PRIVATE;

public class UserData {

    private static final String INI = "USER_DATA";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_DISK_QUOTA = "DISK_QUOTA";
    private static final String KEY_FILE_SIZE_LIMIT = "FILE_SIZE_LIMIT";
    private static final String KEY_DISK_USED = "DISK_USED";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_DEVICE_NAME = "DEVICE_NAME";
    private static final String KEY_MY_FILES_NODE_ID = "MY_FILES_NODE_ID";
    private static final String KEY_TRASH_NODE_ID = "TRASH_NODE_ID";
    private static final String KEY_BACKUP_ROOT_NODE_ID = "BACKUP_ROOT_NODE_ID";
    private static final String KEY_CURRENT_USER_ID = "CURRENT_USER_ID";
    private static final String KEY_IS_REMEMBER_ME = "IS_REMEMBER_ME";
    private static final String KEY_FILE_TYPE_FOR_ADDING = "FILE_TYPE_FOR_ADDING_TO_MYFILES";
    private static final String KEY_FILE_FOR_ADDING = "FILE_URI_FOR_ADDING_TO_MYFILES";
    private static final String KEY_ALLOW_TO_CHANGE_USERNAME = "ALLOW_TO_CHANGE_USERNAME";
    private static final String KEY_APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String KEY_NEED_REDRAW_AVATAR = "NEED_REDRAW_AVATAR";

    private static final String KEY_USER_PIN_STR = "KEY_USER_PIN_STR";
    private static final String KEY_USER_LAST_EXIT_TIME = "KEY_USER_LAST_EXIT_TIME";

    /**
     * Set only by init. Every preference method dereferences it, so calling any of them before
     * init throws a NullPointerException.
     */
    private static Context ctx;
    /**
     * An in-memory User created when the class loads. It is separate from the preference file, so
     * clearUserDataPreference does not reset it.
     */
    private static User user = new User();

    public static synchronized User getUser() {
        return user;
    }

    /**
     * Keeps the given Context as it is. All later reads and writes go through it.
     */
    public static void init(Context context) {
        ctx = context;
    }

    public static Context getContext() {
        return ctx;
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Security
    public static void storeUserToken(final String token) {
        // apply updates the in-memory preference map at once and writes to disk in the background,
        // so an immediate getUserToken already sees the new value.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getUserToken() {
        // Returns an empty string when no token has been stored or after a clear.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    public static void storeUserPin(final String pinString) {
        // The PIN string is stored exactly as passed in, under its own key, next to the token.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_USER_PIN_STR, pinString).apply();
    }

    public static String getUserPin() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_USER_PIN_STR, "");
    }

    public static void setMoveToBackgroundNow() {
        // Records the current wall-clock time in epoch milliseconds, meant to be read back later
        // through getMoveToBackgroundTime.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_USER_LAST_EXIT_TIME,
                System.currentTimeMillis()).apply();
    }

    // added timeout value to current time
    public static void setMoveToBackgroundNow(long timeout){
        // timeout is in seconds and is converted to milliseconds, so the stored moment lies in the
        // future. Example: timeout 30 stores now + 30000.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_USER_LAST_EXIT_TIME,
                System.currentTimeMillis()+ timeout*1000).apply();
    }

    public static void resetMoveToBackgroundTime(){
        // Writes 0, the same value getMoveToBackgroundTime returns when the key was never written,
        // so readers cannot tell a reset from no record.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_USER_LAST_EXIT_TIME,
                0L).apply();
    }

    public static long getMoveToBackgroundTime() {
        // Returns the stored epoch milliseconds, or 0 when nothing is stored.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getLong(KEY_USER_LAST_EXIT_TIME, 0);
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Space
    public static void storeDiskQuota(final long quota) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_DISK_QUOTA, quota).apply();
    }

    public static long getDiskQuota() {
        // Quota, size limit and usage are kept as raw longs with no unit conversion, and each
        // reads as 0 when absent.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getLong(KEY_DISK_QUOTA, 0);
    }

    public static void storeFileSizeLimit(final long size) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_FILE_SIZE_LIMIT, size).apply();
    }

    public static long getFileSizeLimit() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getLong(KEY_FILE_SIZE_LIMIT, 0);
    }

    public static void setNeedRedrawAvatar(boolean needRedraw){
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putBoolean(KEY_NEED_REDRAW_AVATAR, needRedraw).apply();
    }

    public static boolean isNeedRedrawAvatar(){
        // Defaults to true, so on a fresh install, or after a clear, the avatar counts as needing
        // a redraw until something stores false.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getBoolean(KEY_NEED_REDRAW_AVATAR, true);
    }

    public static void storeDiskUsed(final long used) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putLong(KEY_DISK_USED, used).apply();
    }

    public static long getDiskUsed() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getLong(KEY_DISK_USED, 0);
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // Device
    public static void storeDeviceId(String id) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_DEVICE_ID, id).apply();
    }

    public static String getDeviceId() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_DEVICE_ID, "");
    }

    public static void storeDeviceName(String deviceName) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_DEVICE_NAME, deviceName).apply();
    }

    public static String getDeviceName() {
        // Unlike the other string getters, a missing device name reads as the fixed literal and
        // not as an empty string.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_DEVICE_NAME, "Undefine");
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // STRUCTURE

    public static void storeMyFilesNodeId(String myFilesNodeId) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_MY_FILES_NODE_ID, myFilesNodeId).apply();
    }

    public static String getMyFilesNodeId() {
        // Node ids for My Files, Trash and the backup root are plain strings, and each reads as an
        // empty string until stored.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_MY_FILES_NODE_ID, "");
    }

    public static void storeTrashNodeId(String trashNodeId) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_TRASH_NODE_ID, trashNodeId).apply();
    }

    public static String getTrashNodeId() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_TRASH_NODE_ID, "");
    }

    public static void storeBackupRootNodeId(String trashNodeId) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_BACKUP_ROOT_NODE_ID, trashNodeId).apply();
    }

    public static String getBackupRootNodeId() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_BACKUP_ROOT_NODE_ID, "");
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // UserData
    public static void storeUserId(String userId) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_CURRENT_USER_ID, userId).apply();
    }

    public static String getUserId() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_CURRENT_USER_ID, "");
    }

    public static void setIsRememberMe(Boolean isRemember) {
        // The boxed Boolean is unboxed for putBoolean, so a null argument throws a
        // NullPointerException.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putBoolean(KEY_IS_REMEMBER_ME, isRemember).apply();
    }

    public static boolean isRememberMe() {
        // Reads false when never set, so the remember-me choice must be stored before it takes
        // effect.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getBoolean(KEY_IS_REMEMBER_ME, false);
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // file queued for adding to my files
    public static void setMimeTypeFileForUpload(String fileType) {
        // commit writes synchronously and returns a success flag, which is ignored here. The value
        // is on disk before the method returns.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_FILE_TYPE_FOR_ADDING, fileType).commit();
    }

    public static String getMimeTypeFileForUpload() {
        // Defaults to null rather than an empty string, so null means no file is queued.
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_FILE_TYPE_FOR_ADDING, null);
    }

    public static void setUriFileForAddingToMyFiles(String uri) {
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putString(KEY_FILE_FOR_ADDING, uri).commit();
    }

    public static String getUriFileForAddingToMyFiles() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getString(KEY_FILE_FOR_ADDING, null);
    }


    public static void setAllowToChangeUsername(boolean isAllow) {
        // Also written with commit, so the flag is on disk before this returns.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().putBoolean(KEY_ALLOW_TO_CHANGE_USERNAME, isAllow).commit();
    }

    public static boolean isAllowToChangeUsername() {
        return ctx.getSharedPreferences(INI, MODE_PRIVATE).getBoolean(KEY_ALLOW_TO_CHANGE_USERNAME, false);
    }


    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // CleanUp
    public static void clearUserDataPreference() {
        // clear drops every key in this file, including the token, PIN, device and node ids, and
        // commit blocks until the write is done. The in-memory user is not touched.
        ctx.getSharedPreferences(INI, MODE_PRIVATE).edit().clear().commit();
    }

}
