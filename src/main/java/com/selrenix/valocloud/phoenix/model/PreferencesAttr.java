/*
 * Holds 22 preference values as a Jackson-mapped object, each bound to one snake_case JSON key
 * through a field annotation plus a matching getter and setter that only read or replace the
 * field. Unknown keys in incoming JSON are skipped rather than failing the read. On writing, any
 * field still null is left out, so a partly filled instance serializes only the keys that were set
 * or received, in the listed order. No method checks or converts a value; range and type limits
 * come only from the declared Java types.
 */
package com.selrenix.valocloud.phoenix.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "mobile_allow_offline_access",
    "mobile_allow_access",
    "local",
    "file_versions_limit",
    "file_size_limit",
    "file_share",
    "errors_retry_interval",
    "errors_retry_count",
    "display_size_quota",
    "devices_limit",
    "backup_maximum_speed",
    "backup_file_size_limit",
    "backup_excluded_paths_win",
    "backup_excluded_paths_osx",
    "backup_excluded_paths_mobile",
    "backup_excluded_paths_linux",
    "backup_excluded_file_types",
    "backup_enable",
    "backup_allow_to_pause",
    "backup_allow_to_modify_settings",
    "backup_allow_to_hard_delete_nodes",
    "allow_to_change_name"}
)
public class PreferencesAttr
{

    // Booleans are boxed so that a key missing from the input stays null, which is distinct from
    // false and is also dropped on output by the NON_NULL rule.
    @JsonProperty("mobile_allow_offline_access")
    private Boolean mobileAllowOfflineAccess;
    @JsonProperty("mobile_allow_access")
    private Boolean mobileAllowAccess;
    // Declared as Object, so Jackson keeps whatever JSON shape arrives: an object becomes a Map,
    // an array a List, and strings, numbers and booleans their matching Java types; callers must
    // check the runtime type before using it.
    @JsonProperty("local")
    private Object local;
    // Integer fields hold values up to 2147483647; a larger JSON number here makes Jackson reject
    // the read instead of truncating it.
    @JsonProperty("file_versions_limit")
    private Integer fileVersionsLimit;
    // Sizes and speeds use Long, so a value such as 3221225472, past the int limit of 2147483647,
    // still reads without error.
    @JsonProperty("file_size_limit")
    private Long fileSizeLimit;
    @JsonProperty("file_share")
    private Boolean fileShare;
    // The two retry settings are separate Integers; nothing here ties the count to the interval or
    // rejects negative values.
    @JsonProperty("errors_retry_interval")
    private Integer errorsRetryInterval;
    @JsonProperty("errors_retry_count")
    private Integer errorsRetryCount;
    // Read and written exactly as given; no unit or bounds are checked here.
    @JsonProperty("display_size_quota")
    private Long displaySizeQuota;
    @JsonProperty("devices_limit")
    private Integer devicesLimit;
    @JsonProperty("backup_maximum_speed")
    private Long backupMaximumSpeed;
    @JsonProperty("backup_file_size_limit")
    private Long backupFileSizeLimit;
    // The explicit null initializer matches the default: with no key in the input the list stays
    // null and is omitted on output, unlike an empty JSON array, which reads as an empty list and
    // is written back as [].
    @JsonProperty("backup_excluded_paths_win")
    private List<String> backupExcludedPathsWin = null;
    @JsonProperty("backup_excluded_paths_osx")
    private List<String> backupExcludedPathsOsx = null;
    // Unlike the win and osx exclusions, which are lists of strings, the mobile entry is a single
    // String, so a JSON array under this key fails to bind under Jackson's default settings.
    @JsonProperty("backup_excluded_paths_mobile")
    private String backupExcludedPathsMobile;
    // The linux entry is untyped like local, so it may hold a list, a string or a map depending on
    // the input.
    @JsonProperty("backup_excluded_paths_linux")
    private Object backupExcludedPathsLinux;
    // Elements are Object, so each item keeps its own JSON type; one list may mix strings and
    // numbers.
    @JsonProperty("backup_excluded_file_types")
    private List<Object> backupExcludedFileTypes = null;
    // Unset flags stay null; callers that unbox them to boolean directly get a
    // NullPointerException.
    @JsonProperty("backup_enable")
    private Boolean backupEnable;
    @JsonProperty("backup_allow_to_pause")
    private Boolean backupAllowToPause;
    @JsonProperty("backup_allow_to_modify_settings")
    private Boolean backupAllowToModifySettings;
    @JsonProperty("backup_allow_to_hard_delete_nodes")
    private Boolean backupAllowToHardDeleteNodes;
    @JsonProperty("allow_to_change_name")
    private Boolean allowToChangeName;

    // Every getter and setter carries the same key as its field, so Jackson maps each key to one
    // property; renaming a key means changing all three annotations together.
    @JsonProperty("mobile_allow_offline_access")
    public Boolean getMobileAllowOfflineAccess() {
        return mobileAllowOfflineAccess;
    }

    @JsonProperty("mobile_allow_offline_access")
    public void setMobileAllowOfflineAccess(Boolean mobileAllowOfflineAccess) {
        this.mobileAllowOfflineAccess = mobileAllowOfflineAccess;
    }

    @JsonProperty("mobile_allow_access")
    public Boolean getMobileAllowAccess() {
        return mobileAllowAccess;
    }

    @JsonProperty("mobile_allow_access")
    public void setMobileAllowAccess(Boolean mobileAllowAccess) {
        this.mobileAllowAccess = mobileAllowAccess;
    }

    @JsonProperty("local")
    public Object getLocal() {
        return local;
    }

    @JsonProperty("local")
    public void setLocal(Object local) {
        this.local = local;
    }

    @JsonProperty("file_versions_limit")
    public Integer getFileVersionsLimit() {
        return fileVersionsLimit;
    }

    @JsonProperty("file_versions_limit")
    public void setFileVersionsLimit(Integer fileVersionsLimit) {
        this.fileVersionsLimit = fileVersionsLimit;
    }

    @JsonProperty("file_size_limit")
    public Long getFileSizeLimit() {
        return fileSizeLimit;
    }

    @JsonProperty("file_size_limit")
    public void setFileSizeLimit(Long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    @JsonProperty("file_share")
    public Boolean getFileShare() {
        return fileShare;
    }

    @JsonProperty("file_share")
    public void setFileShare(Boolean fileShare) {
        this.fileShare = fileShare;
    }

    @JsonProperty("errors_retry_interval")
    public Integer getErrorsRetryInterval() {
        return errorsRetryInterval;
    }

    @JsonProperty("errors_retry_interval")
    public void setErrorsRetryInterval(Integer errorsRetryInterval) {
        this.errorsRetryInterval = errorsRetryInterval;
    }

    @JsonProperty("errors_retry_count")
    public Integer getErrorsRetryCount() {
        return errorsRetryCount;
    }

    @JsonProperty("errors_retry_count")
    public void setErrorsRetryCount(Integer errorsRetryCount) {
        this.errorsRetryCount = errorsRetryCount;
    }

    @JsonProperty("display_size_quota")
    public Long getDisplaySizeQuota() {
        return displaySizeQuota;
    }

    @JsonProperty("display_size_quota")
    public void setDisplaySizeQuota(Long displaySizeQuota) {
        this.displaySizeQuota = displaySizeQuota;
    }

    @JsonProperty("devices_limit")
    public Integer getDevicesLimit() {
        return devicesLimit;
    }

    @JsonProperty("devices_limit")
    public void setDevicesLimit(Integer devicesLimit) {
        this.devicesLimit = devicesLimit;
    }

    @JsonProperty("backup_maximum_speed")
    public Long getBackupMaximumSpeed() {
        return backupMaximumSpeed;
    }

    @JsonProperty("backup_maximum_speed")
    public void setBackupMaximumSpeed(Long backupMaximumSpeed) {
        this.backupMaximumSpeed = backupMaximumSpeed;
    }

    @JsonProperty("backup_file_size_limit")
    public Long getBackupFileSizeLimit() {
        return backupFileSizeLimit;
    }

    @JsonProperty("backup_file_size_limit")
    public void setBackupFileSizeLimit(Long backupFileSizeLimit) {
        this.backupFileSizeLimit = backupFileSizeLimit;
    }

    // Returns the stored list itself, not a copy, so a caller that edits it changes this object
    // and what it serializes next.
    @JsonProperty("backup_excluded_paths_win")
    public List<String> getBackupExcludedPathsWin() {
        return backupExcludedPathsWin;
    }

    // Stores the given reference as is; passing null removes the key from the next serialized
    // output.
    @JsonProperty("backup_excluded_paths_win")
    public void setBackupExcludedPathsWin(List<String> backupExcludedPathsWin) {
        this.backupExcludedPathsWin = backupExcludedPathsWin;
    }

    @JsonProperty("backup_excluded_paths_osx")
    public List<String> getBackupExcludedPathsOsx() {
        return backupExcludedPathsOsx;
    }

    @JsonProperty("backup_excluded_paths_osx")
    public void setBackupExcludedPathsOsx(List<String> backupExcludedPathsOsx) {
        this.backupExcludedPathsOsx = backupExcludedPathsOsx;
    }

    @JsonProperty("backup_excluded_paths_mobile")
    public String getBackupExcludedPathsMobile() {
        return backupExcludedPathsMobile;
    }

    @JsonProperty("backup_excluded_paths_mobile")
    public void setBackupExcludedPathsMobile(String backupExcludedPathsMobile) {
        this.backupExcludedPathsMobile = backupExcludedPathsMobile;
    }

    @JsonProperty("backup_excluded_paths_linux")
    public Object getBackupExcludedPathsLinux() {
        return backupExcludedPathsLinux;
    }

    @JsonProperty("backup_excluded_paths_linux")
    public void setBackupExcludedPathsLinux(Object backupExcludedPathsLinux) {
        this.backupExcludedPathsLinux = backupExcludedPathsLinux;
    }

    @JsonProperty("backup_excluded_file_types")
    public List<Object> getBackupExcludedFileTypes() {
        return backupExcludedFileTypes;
    }

    // Replaces the whole list; this class has no method that adds single items.
    @JsonProperty("backup_excluded_file_types")
    public void setBackupExcludedFileTypes(List<Object> backupExcludedFileTypes) {
        this.backupExcludedFileTypes = backupExcludedFileTypes;
    }

    @JsonProperty("backup_enable")
    public Boolean getBackupEnable() {
        return backupEnable;
    }

    @JsonProperty("backup_enable")
    public void setBackupEnable(Boolean backupEnable) {
        this.backupEnable = backupEnable;
    }

    @JsonProperty("backup_allow_to_pause")
    public Boolean getBackupAllowToPause() {
        return backupAllowToPause;
    }

    @JsonProperty("backup_allow_to_pause")
    public void setBackupAllowToPause(Boolean backupAllowToPause) {
        this.backupAllowToPause = backupAllowToPause;
    }

    @JsonProperty("backup_allow_to_modify_settings")
    public Boolean getBackupAllowToModifySettings() {
        return backupAllowToModifySettings;
    }

    @JsonProperty("backup_allow_to_modify_settings")
    public void setBackupAllowToModifySettings(Boolean backupAllowToModifySettings) {
        this.backupAllowToModifySettings = backupAllowToModifySettings;
    }

    @JsonProperty("backup_allow_to_hard_delete_nodes")
    public Boolean getBackupAllowToHardDeleteNodes() {
        return backupAllowToHardDeleteNodes;
    }

    @JsonProperty("backup_allow_to_hard_delete_nodes")
    public void setBackupAllowToHardDeleteNodes(Boolean backupAllowToHardDeleteNodes) {
        this.backupAllowToHardDeleteNodes = backupAllowToHardDeleteNodes;
    }

    @JsonProperty("allow_to_change_name")
    public Boolean getAllowToChangeName() {
        return allowToChangeName;
    }

    // This is the last key in the declared output order, so it is written after all the backup
    // settings.
    @JsonProperty("allow_to_change_name")
    public void setAllowToChangeName(Boolean allowToChangeName) {
        this.allowToChangeName = allowToChangeName;
    }
}
