/*
 * Holds the application Context and a static wrapper over the "SETTINGS" shared preferences file.
 * The file stores host URLs, user emails, the device identifier, mobile-data flags, backup node
 * ids and two UI flags. init must run first, because every method reads ctx and CompressImageTask
 * takes its Context from getContext. String getters return "" for missing keys. The host and email
 * store methods trim their argument first, so passing null throws NullPointerException. Most
 * writes use apply, but the two UI flags use commit and are on disk when the call returns. Only
 * some methods are synchronized on the class, which orders those calls against each other but not
 * against the rest.
 */
package com.selrenix.valocloud.utils;

import android.content.Context;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.enums.DeviceType;

public class Settings {

    /**
     * Set once by init with no null check; it is used both for preferences and for getContext.
     */
    private static Context ctx;

    public static void init(Context context) {
        ctx = context;
    }

    public static Context getContext() {
        return ctx;
    }

    private static final String INI = "SETTINGS";

    private static final String KEY_SHOW_PRESENTATION = "IS_SHOW_PRESENTATION";

    private static final String KEY_HOST = "HOST_URL";
    private static final String KEY_USER_EMAIL = "USER_EMAIL";
    /**
     * Holds the value stored through setCurDeviceSerialNumber, inside the SETTINGS file.
     */
    private static final String KEY_DEVICE_IMEI = "DEVICE_IMEI";
    private static final String KEY_LAST_ACTIVE_EMAIL = "LAST_ACTIVE_USER_EMAIL";
    private static final String KEY_LAST_ACTIVE_HOST = "LAST_ACTIVE_HOST_URL";
    /**
     * True means the offline-mode warning is suppressed; the default false means it is shown.
     */
    private static final String KEY_NOT_SHOW_WARNING_OFFLINE_MODE = "NOT_SHOW_WARNING_OFFLINE_MODE";

    private static final String KEY_BACKUP_PHOTOS = "IS_BACKUP_PHOTOS";
    private static final String KEY_BACKUP_CONTACTS = "IS_BACKUP_CONTACTS";
    private static final String KEY_BACKUP_CONTACTS_NODE_ID = "BACKUP_CONTACTS_NODE_ID";
    private static final String KEY_BACKUP_IMAGES_NODE_ID = "BACKUP_IMAGE_NODE_ID";
    private static final String KEY_BACKUP_MAIN_ROOT_NODE_ID = "BACKUP_MAIN_ROOT_NODE_ID";

    private static final String KEY_USE_ONLY_WIFI = "IS_USE_ONLY_WIFI";
    /**
     * Kept apart from KEY_HOST; nothing here derives one value from the other, so callers store
     * each one separately.
     */
    private static final String KEY_FORMATTED_HOST = "FORMATTED_HOST_URL";

    private static final String KEY_USE_GSM_INTERNET_FOR_SYNC = "USE_GSM_INTERNET_FOR_SYNC";
    private static final String KEY_USE_GSM_INTERNET_FOR_BACKUP = "USE_GSM_INTERNET_FOR_BACKUP";

    public static String getCurDeviceSerialNumber() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_DEVICE_IMEI, "");
    }
    public static void setCurDeviceSerialNumber(String value) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_IMEI, value).apply();
    }

    public static boolean isShowPresentation(){
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_PRESENTATION, true);
    }

    public static void setShowPresentation(boolean value){
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SHOW_PRESENTATION, value)
                .commit();
    }

    public static boolean isNoShowWarningOnOfflineMode(){
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE)
                .getBoolean(KEY_NOT_SHOW_WARNING_OFFLINE_MODE, false);
    }

    public static void setNoShowWarningOnOfflineMode(boolean value){
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_NOT_SHOW_WARNING_OFFLINE_MODE, value)
                .commit();
    }

    /**
     * The defaults differ: GSM use for sync defaults to true, while GSM use for backup (below)
     * defaults to false.
     */
    public static synchronized boolean canUseGsmInternetForSync() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_USE_GSM_INTERNET_FOR_SYNC, true);
    }

    public static synchronized void setUseGsmInternetForSync(boolean value) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_GSM_INTERNET_FOR_SYNC, value).apply();
    }

    public static synchronized boolean canUseGsmInternetForBackup() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getBoolean(KEY_USE_GSM_INTERNET_FOR_BACKUP, false);
    }

    public static synchronized void setUseGsmInternetForBackup(boolean value) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_GSM_INTERNET_FOR_BACKUP, value).apply();
    }

    public static synchronized String getFormattedHostUrl() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_FORMATTED_HOST, "");
    }

    public static synchronized void storeFormattedHostUrl(String host) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_FORMATTED_HOST, host.trim()).apply();
    }

    public static String getHostUrl() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_HOST, "");
    }

    public static void storeHostUrl(String host) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_HOST, host.trim()).apply();
    }

    /**
     * The last-active host and email use their own keys, so they survive when the current host or
     * email is overwritten.
     */
    public static String getLastActiveHostUrl() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_LAST_ACTIVE_HOST, "");
    }

    public static void storeLastActiveHostUrl(String host) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_LAST_ACTIVE_HOST, host.trim()).apply();
    }

    public static String getStoredUserEmail() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_USER_EMAIL, "");
    }

    public static void storeUserEmail(String email) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_USER_EMAIL, email.trim()).apply();
    }

    public static String getLastActiveUserEmail() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_LAST_ACTIVE_EMAIL, "");
    }

    public static void storeLastActiveUserEmail(String email) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_LAST_ACTIVE_EMAIL, email.trim()).apply();
    }


    public static String getDeviceType() {
        // The isTablet resource can differ per screen configuration; the matching DeviceType
        // entity string is returned.
        boolean isTablet = ctx.getResources().getBoolean(R.bool.isTablet);
        if (isTablet){
            return DeviceType.android_tablet.getEntityType();
        }
        return DeviceType.android_mobile.getEntityType();
    }

    // For backup

    public static String getParentIdContacts(){
        // Returns the stored contacts backup node id, or "" when none has been stored.
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_BACKUP_CONTACTS_NODE_ID, "");
    }

    public static void setParentIdContacts(String id){
        // Ids are stored as given, with no trim. The Editor treats a null value as removing the
        // key, so the getter then returns "".
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_BACKUP_CONTACTS_NODE_ID, id).apply();
    }

    public static String getCurrentBackupMainNodeId() {
        return ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).getString(KEY_BACKUP_MAIN_ROOT_NODE_ID, "");
    }

    public static void setCurrentBackupMainNodeId(String id) {
        ctx.getSharedPreferences(INI, Context.MODE_PRIVATE).edit().putString(KEY_BACKUP_MAIN_ROOT_NODE_ID, id).apply();
    }

}
