/*
 * Keeps the current user's settings and limits as one cached object, stored as a single JSON
 * string in the private SharedPreferences file USER_PREFERENCES. getInstance parses that JSON the
 * first time it is called and then returns the same cached object on every later call.
 * storeUserPreferences serializes an object, writes it back to storage and clears the cache, so
 * the next getInstance parses the newly stored JSON. Any failure to parse gives back a
 * default-valued object instead of null. A serialization failure leaves both storage and the cache
 * unchanged.
 */
package com.selrenix.valocloud.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrenix.valocloud.application.NexeticApplication;

import java.io.IOException;
import java.util.List;

public class UserPreferences extends BaseEntity {

    /**
     * The SharedPreferences file name and the one key under which the whole object is kept as
     * JSON. Both the reader and the writer below must use the same pair.
     */
    public static final String INI = "USER_PREFERENCES";
    public static final String KEY_JSON = "JSON_DATA";

    /**
     * Null means either not loaded yet or cleared by storeUserPreferences. Any other value is the
     * shared object that every caller of getInstance receives.
     */
    private static UserPreferences instance;

    @JsonProperty("file_storage_limit")
    private long fileStorageLimit;

    @JsonProperty("file_size_limit")
    private long fileSizeLimit;

    @JsonProperty("file_share")
    private boolean fileShare;

    @JsonProperty("backup_enable")
    private boolean backupEnable;

    @JsonProperty("backup_file_size_limit")
    private long backupFileSizeLimit;

    @JsonProperty("backup_excluded_file_types")
    private List<String> backupExcludedFileTypes;

    /**
     * The Java name differs from the JSON key "backup_allow_to_modify_settings". Rename the key
     * only together with the JSON it comes from.
     */
    @JsonProperty("backup_allow_to_modify_settings")
    private boolean backupAllowToConfigureExclusions;

    @JsonProperty("backup_maximum_speed")
    private int backupMaximumSpeed;

    @JsonProperty("backup_allow_to_pause")
    private boolean backupAllowToPause;

    @JsonProperty("backup_excluded_paths_mobile")
    private List<String> backupExcludedPathsMobile;

    @JsonProperty("mobile_allow_offline_access")
    private boolean mobileAllowOfflineAccess;

    /**
     * The retry count and interval are 0 when the stored JSON lacks these keys.
     */
    @JsonProperty("errors_retry_count")
    private int errorsRetryCount;

    @JsonProperty("errors_retry_interval")
    private int errorsRetryInterval;

    @JsonProperty("display_size_quota")
    private long displaySizeQuota;

    @JsonProperty("allow_to_change_name")
    private boolean allowToChangeName;

    /**
     * Changes made through setters on the returned object are seen by every other caller at once.
     * They are kept on disk only once that object is passed to storeUserPreferences.
     */
    public static UserPreferences getInstance() {
        if (instance == null) {
            instance = initUserPreferences();
        }
        return instance;
    }

    /**
     * Callers typically pass the object from getInstance. After this call, getInstance builds a
     * new object from storage, so references taken earlier point to a copy that is no longer
     * cached.
     */
    public static void storeUserPreferences(UserPreferences userPreferences) {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = "";
        try {
            json = objectMapper.writeValueAsString(userPreferences);
        } catch (JsonProcessingException ignored) {
            // Returning here skips both the write and the cache reset, so the previously stored
            // JSON and the cached object stay in use.
            return;
        }
        // apply() updates the in-memory SharedPreferences at once and writes to disk in the
        // background. The getInstance call that follows the cache reset therefore already reads
        // this JSON.
        NexeticApplication.getInstance().getSharedPreferences(INI, Context.MODE_PRIVATE).edit()
                .putString(KEY_JSON, json).apply();
        // force the next getInstance() to reload from storage
        instance = null;
    }

    private static UserPreferences initUserPreferences() {
        // When nothing has been stored, the default "{}" parses to an object whose numbers are 0,
        // whose flags are false and whose lists are null.
        String json = NexeticApplication.getInstance().getSharedPreferences(INI, Context.MODE_PRIVATE)
                .getString(KEY_JSON, "{}");
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, UserPreferences.class);
        } catch (IOException e) {
            return new UserPreferences();
        }
    }

    /**
     * There is no setter for this flag, so its value only ever comes from the JSON.
     */
    public boolean isAllowToChangeName () {
        return allowToChangeName;
    }

    public List<String> getBackupExcludedFileTypes() {
        return backupExcludedFileTypes;
    }

    public void setBackupExcludedFileTypes(List<String> backupExcludedFileTypes) {
        this.backupExcludedFileTypes = backupExcludedFileTypes;
    }

    public boolean isBackupAllowToConfigureExclusions() {
        return backupAllowToConfigureExclusions;
    }

    public List<String> getBackupExcludedPathsMobile() {
        return backupExcludedPathsMobile;
    }

    public void setBackupExcludedPathsMobile(List<String> backupExcludedPathsMobile) {
        this.backupExcludedPathsMobile = backupExcludedPathsMobile;
    }

    public void setBackupAllowToConfigureExclusions(boolean backupAllowToConfigureExclusions) {
        this.backupAllowToConfigureExclusions = backupAllowToConfigureExclusions;
    }

    public boolean isBackupAllowToPause() {
        return backupAllowToPause;
    }

    public void setBackupAllowToPause(boolean backupAllowToPause) {
        this.backupAllowToPause = backupAllowToPause;
    }

    public boolean isBackupEnable() {
        return backupEnable;
    }

    public void setBackupEnable(boolean backupEnable) {
        this.backupEnable = backupEnable;
    }

    public long getBackupFileSizeLimit() {
        return backupFileSizeLimit;
    }

    public void setBackupFileSizeLimit(long backupFileSizeLimit) {
        this.backupFileSizeLimit = backupFileSizeLimit;
    }

    public int getBackupMaximumSpeed() {
        return backupMaximumSpeed;
    }

    public void setBackupMaximumSpeed(int backupMaximumSpeed) {
        this.backupMaximumSpeed = backupMaximumSpeed;
    }

    public boolean isFileShare() {
        return fileShare;
    }

    public void setFileShare(boolean fileShare) {
        this.fileShare = fileShare;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public void setFileSizeLimit(long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public long getFileStorageLimit() {
        return fileStorageLimit;
    }

    public void setFileStorageLimit(long fileStorageLimit) {
        this.fileStorageLimit = fileStorageLimit;
    }

    public boolean isMobileAllowOfflineAccess() {
        return mobileAllowOfflineAccess;
    }

    public void setMobileAllowOfflineAccess(boolean mobileAllowOfflineAccess) {
        this.mobileAllowOfflineAccess = mobileAllowOfflineAccess;
    }

    public int getErrorsRetryCount() {
        return errorsRetryCount;
    }

    public void setErrorsRetryCount(int errorsRetryCount) {
        this.errorsRetryCount = errorsRetryCount;
    }

    public int getErrorsRetryInterval() {
        return errorsRetryInterval;
    }

    public void setErrorsRetryInterval(int errorsRetryInterval) {
        this.errorsRetryInterval = errorsRetryInterval;
    }

    public long getDisplaySizeQuota() {
        return displaySizeQuota;
    }

    public void setDisplaySizeQuota(long displaySizeQuota) {
        this.displaySizeQuota = displaySizeQuota;
    }

    /**
     * Lists print with their own toString, and a missing list shows as "null".
     */
    @Override
    public String toString() {
        return "UserPreferences{" +
                "fileStorageLimit=" + fileStorageLimit +
                ", fileSizeLimit=" + fileSizeLimit +
                ", fileShare=" + fileShare +
                ", backupEnable=" + backupEnable +
                ", backupFileSizeLimit=" + backupFileSizeLimit +
                ", backupExcludedFileTypes=" + backupExcludedFileTypes +
                ", backupAllowToConfigureExclusions=" + backupAllowToConfigureExclusions +
                ", backupMaximumSpeed=" + backupMaximumSpeed +
                ", backupAllowToPause=" + backupAllowToPause +
                ", backupExcludedPathsMobile=" + backupExcludedPathsMobile +
                ", mobileAllowOfflineAccess=" + mobileAllowOfflineAccess +
                ", errorsRetryCount=" + errorsRetryCount +
                ", errorsRetryInterval=" + errorsRetryInterval +
                ", displaySizeQuota=" + displaySizeQuota +
                ", allowToChangeName=" + allowToChangeName +
                '}';
    }
}
