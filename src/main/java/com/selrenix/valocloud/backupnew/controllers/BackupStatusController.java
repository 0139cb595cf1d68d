/*
 * Keeps the backup feature's state (status, progress, last backup date, server node ids, the
 * server enable flag and the image switch) in the BACKUP.INI shared preferences. Each value is
 * mirrored in a static field that is loaded lazily on first read and updated together with the
 * preference on write. init must run before any other call, because every method reads the stored
 * Context. A status change is broadcast over EventBus, persisted and then reported to the server
 * through RequestService. clearAll wipes both the file and the cached fields.
 */
package com.selrenix.valocloud.backupnew.controllers;

import android.app.Activity;
import android.content.Context;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.eventbus.message.backupnew.BackupChangeStatusMessage;
import com.selrenix.valocloud.requests.RequestService;
import com.selrenix.valocloud.utils.UserData;

import org.greenrobot.eventbus.EventBus;

public class BackupStatusController {
    private static final String TAG = "BackupStatusController";

    /**
     * Cached copies of preference values. -1 (or null for the ids) means not yet loaded, so the
     * matching getter reads the preference on its next call.
     */
    private static int currentStatus = -1;
    private static int switchImages = -1;
    private static int enabledOnServer = -1;
    private static int progressPercent = -1;
    private static long lastBackupDate = -1;
    private static String rootBackupNodeId = null;
    private static String imageBackupNodeId = null;

    /**
     * Name of the shared preferences file that holds every key declared below.
     */
    public static final String INI = "BACKUP.INI";

    /**
     * Status codes stored under KEY_STATUS. getStatusString translates them for the UI and
     * getServerStatusString for the server.
     */
    public static final int STATUS_UNDEFINE = 0;
    public static final int STATUS_NOT_STARTED = 1;
    public static final int STATUS_PREPARING = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_ON_PAUSE = 4;
    public static final int STATUS_MOVE_TO_PAUSE = 5;
    public static final int STATUS_MOVE_TO_PLAY = 6;
    public static final int STATUS_CONNECTION_ERROR = 7;
    public static final int STATUS_SERVER_ERROR = 8;
    public static final int STATUS_USE_INTERNET_FORBIDDEN = 9;
    public static final int STATUS_FORBIDDEN_BY_ADMIN = 10;
    public static final int STATUS_CHECK_ADMIN_PERMISSION = 11;
    public static final int STATUS_OUT_OF_DISK_QUOTA = 12;
    public static final int STATUS_CANCELED_BY_USER = 14;
    public static final int STATUS_FINISHED_WITH_ERRORS = 15;
    public static final int STATUS_FINISHED = 16;

    public static final String KEY_STATUS = "backup.status";
    public static final String KEY_PROGRESS = "backup.progress";
    public static final String KEY_LAST_BACKUP_DATE = "backup.lastDate";
    public static final String KEY_BACKUP_ROOT_NODE_ID = "backup.server.backupRootNodeId";
    public static final String KEY_IMAGE_ROOT_NODE_ID = "backup.server.imageRootNodeId";
    public static final String KEY_ENABLED_ON_SERVER = "backup.server.enabled";
    public static final String KEY_SWITCH_IMAGES = "interface.switch.images";
    public static final String KEY_ERROR_WHILE_PREPARE = "backup.flag.errorWhilePrepare";

    /**
     * Must be called before any other method, since each one dereferences ctx and would throw
     * NullPointerException while it is still null.
     */
    public static void init(Context t) {
        ctx = t;
    }
    private static Context ctx;


    /**
     * Read straight from preferences on each call rather than cached, defaulting to false when
     * never set.
     */
    public static boolean isErrorWhilePrepare() {
        boolean value = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getBoolean(KEY_ERROR_WHILE_PREPARE, false);
        return  value;
    }

    public static void setErrorWhilePrepare(final boolean errorPrepare) {
        MyLog.d(TAG, "setErrorWhilePrepare = " + errorPrepare);
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit()
                .putBoolean(KEY_ERROR_WHILE_PREPARE, errorPrepare).apply();
    }

    /**
     * True only when the stored switch value is exactly 1; the default of 0 and any other value
     * count as off.
     */
    public static boolean isBackupTurnOn() {
        return getSwitchImages() == 1;
    }

    public static void clearAll() {
        // commit writes synchronously, so the cleared file is on disk before the caches below are
        // reset.
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().clear().commit();
        // Resetting to the not-loaded sentinels makes each getter reload from the now-empty file
        // and yield its default, for example STATUS_NOT_STARTED for the status.
        currentStatus = -1;
        switchImages = -1;
        enabledOnServer = -1;
        progressPercent = -1;
        lastBackupDate = -1;
        rootBackupNodeId = null;
        imageBackupNodeId = null;
    }

    public static String getRootBackupNodeId() {
        // An absent key is cached as an empty string, which is not null, so later calls return it
        // without touching preferences.
        if (rootBackupNodeId == null)
            rootBackupNodeId = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getString(KEY_BACKUP_ROOT_NODE_ID, "");
        return rootBackupNodeId;
    }
    public static void setRootBackupNodeId(final String t) {
        rootBackupNodeId = t;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putString(KEY_BACKUP_ROOT_NODE_ID, rootBackupNodeId).apply();
    }

    public static long getLastBackupDate() {
        // A missing date loads as 0, which is not the -1 sentinel, so the preference is read at
        // most once until clearAll.
        if (lastBackupDate == -1)
            lastBackupDate = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getLong(KEY_LAST_BACKUP_DATE, 0);
        return lastBackupDate;
    }
    public static void setLastBackupDate(final long t) {
        lastBackupDate = t;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putLong(KEY_LAST_BACKUP_DATE, lastBackupDate).apply();
    }

    public static String getImageBackupNodeId() {
        if (imageBackupNodeId == null)
            imageBackupNodeId = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getString(KEY_IMAGE_ROOT_NODE_ID, "");
        return imageBackupNodeId;
    }

    public static void setImageBackupNodeId(final String t) {
        imageBackupNodeId = t;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putString(KEY_IMAGE_ROOT_NODE_ID, imageBackupNodeId).apply();
    }

    public static boolean isEnabledOnServer() {
        if (enabledOnServer == -1)
            enabledOnServer = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getInt(KEY_ENABLED_ON_SERVER, 0);
        // Any stored value other than 1 reads as false.
        return enabledOnServer == 1 ? true : false;
    }

    public static void setEnabledOnServer(final boolean t) {
        enabledOnServer = t ? 1 : 0;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putInt(KEY_ENABLED_ON_SERVER, enabledOnServer).apply();
    }

    public static int getSwitchImages() {
        if (switchImages == -1)
            switchImages = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getInt(KEY_SWITCH_IMAGES, 0);
        return switchImages;
    }

    public static void setSwitchImages(final int t) {
        switchImages = t;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putInt(KEY_SWITCH_IMAGES, switchImages).apply();
    }

    public static int getBackupProgress() {
        if (progressPercent == -1)
            progressPercent = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getInt(KEY_PROGRESS, 0);
        return progressPercent;
    }
    public static void setBackupProgress(final int t) {
        // Compared against the cached field, which is still -1 after start-up or clearAll if the
        // getter was never called, so the first set in that state always writes.
        if (t == progressPercent) {  // if progress was not changed we have not do anything
            return;
        }
        progressPercent = t;
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putInt(KEY_PROGRESS, progressPercent).apply();
    }

    public static int getStatus() {
        if (currentStatus == -1) {
            currentStatus = ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).getInt(KEY_STATUS, STATUS_NOT_STARTED);
        }
        return currentStatus;
    }

    public static void setStatus(final int t) {
        // Compared with the cached field, not the preference. If getStatus has not loaded it yet,
        // setting the value already stored still posts, writes and reports to the server.
        if (t == currentStatus) {  // if status was not changed we have not do anything
            return;
        }
        currentStatus = t;
        // Subscribers are notified before the preference write is queued, but getStatus already
        // returns the new value because currentStatus was set just above.
        EventBus.getDefault().post(new BackupChangeStatusMessage());
        ctx.getSharedPreferences(INI, Activity.MODE_PRIVATE).edit().putInt(KEY_STATUS, currentStatus).apply();
        // Runs on every real change and reads the currentStatus just assigned.
        sendStatusToServer();
        MyLog.d(TAG, "## new status = " + currentStatus + " " + getStatusString());
    }

    public static String getStatusString() {
        return getStatusString(getStatus());
    }

    /**
     * Statuses without a case here, such as MOVE_TO_PLAY, OUT_OF_DISK_QUOTA or
     * CHECK_ADMIN_PERMISSION, fall to default and show an empty string.
     */
    public static String getStatusString(final int t) {
        switch (t) {
            case BackupStatusController.STATUS_UNDEFINE:

                return "";
            case BackupStatusController.STATUS_NOT_STARTED:

                return ctx.getString(R.string.label_backup_not_start_long);
            case BackupStatusController.STATUS_PREPARING:
                return ctx.getString(R.string.label_backup_prepare_long);
            case BackupStatusController.STATUS_RUNNING:
                return ctx.getString(R.string.label_backup_in_progress_long);
            case BackupStatusController.STATUS_ON_PAUSE:
            // A pending pause is shown to the user as already paused.
            case BackupStatusController.STATUS_MOVE_TO_PAUSE:
                return ctx.getString(R.string.label_backup_on_pause_long);

            case BackupStatusController.STATUS_CANCELED_BY_USER:
                return ctx.getString(R.string.label_backup_canceled_by_user_long);

            case BackupStatusController.STATUS_CONNECTION_ERROR:
                return ctx.getString(R.string.label_backup_connection_error_01_long);
            case BackupStatusController.STATUS_FORBIDDEN_BY_ADMIN:
                return ctx.getString(R.string.label_backup_forbidden_long);
            case BackupStatusController.STATUS_SERVER_ERROR:
                return ctx.getString(R.string.label_backup_server_error_long);

            case BackupStatusController.STATUS_FINISHED_WITH_ERRORS:
                return ctx.getString(R.string.label_backup_has_finished_with_error_long);
            case BackupStatusController.STATUS_FINISHED:
                return ctx.getString(R.string.label_backup_has_finished_long);

            default:
                return "";
        }
    }


    /**
     * Maps local statuses onto the server's vocabulary: PREPARING and RUNNING both become
     * in_process, and ON_PAUSE and MOVE_TO_PAUSE become paused. Error, cancel and other unlisted
     * statuses return an empty string, which sendStatusToServer treats as nothing to report.
     */
    private static String getServerStatusString(final int status) {
        switch (status) {
            case BackupStatusController.STATUS_UNDEFINE:
                return "";
            case BackupStatusController.STATUS_NOT_STARTED:
                return "not_started";
            case BackupStatusController.STATUS_PREPARING:
            case BackupStatusController.STATUS_RUNNING:
                return "in_process";
            case BackupStatusController.STATUS_ON_PAUSE:
            case BackupStatusController.STATUS_MOVE_TO_PAUSE:
                return "paused";

            case BackupStatusController.STATUS_FINISHED_WITH_ERRORS:
                return "completed_with_errors";
            case BackupStatusController.STATUS_FINISHED:
                return "completed";

            default:
                return "";
        }
    }

    public static void sendStatusToServer(){
        // Reads the field directly rather than through getStatus, so a call made before the status
        // is loaded maps -1, hits default and sends nothing.
        final String status = getServerStatusString(currentStatus);
        if ("".equals(status)) {
            return;
        }
        // Example: setStatus(STATUS_MOVE_TO_PAUSE) reaches this line with "paused" and the device
        // id.
        RequestService.getInstance().updateDeviceStatus(ctx, UserData.getDeviceId(), status, null, null);
    }
}
