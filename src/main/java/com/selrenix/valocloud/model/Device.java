/*
 * Holds one user device in two forms: as Jackson maps it from server JSON, and as DeviceDao writes
 * it to the "devices" table and reads it back. The no-argument constructor lets Jackson build an
 * instance, and DeviceDao's in-place readEntity fills one through the setters. The full
 * constructor takes values in DeviceDao's column order. Timestamps and statuses stay as the
 * server's strings and are never parsed here.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

/**
 * A device of the user, with its backup state and totals. Read from the server and stored by
 * DeviceDao in the "devices" table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    /**
     * Sorts devices by display name, ignoring case, so "alpha" sorts before "Beta". Both display
     * names must be non-null, because compareToIgnoreCase is called on the first one.
     */
    public static final Comparator<Device> DISPLAY_NAME_COMPARATOR = new Comparator<Device>() {
        @Override
        public int compare(Device device1, Device device2) {
            return device1.getDisplayName().compareToIgnoreCase(device2.getDisplayName());
        }
    };

    /**
     * This is the table's primary key. DeviceDao.hasKey treats a null id as having no key.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("device_type")
    private String deviceType;

    @JsonProperty("client_version")
    private String clientVersion;

    /**
     * status and backupStatus are separate server fields and no value is checked here.
     */
    @JsonProperty("status")
    private String status;

    /**
     * filesSize is a long so totals above the int range fit. It and filesCount are primitives, so
     * they stay 0 when the JSON lacks them; their columns are NOT NULL.
     */
    @JsonProperty("files_size")
    private long filesSize;

    @JsonProperty("files_count")
    private int filesCount;

    @JsonProperty("backup_status")
    private String backupStatus;

    /**
     * The three timestamps are kept as strings exactly as received.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("last_connection_at")
    private String lastConnectionDate;

    /**
     * Used by Jackson when it maps JSON.
     */
    public Device() {
    }

    /**
     * Parameter order is the column order DeviceDao.readEntity passes.
     */
    public Device(String id, String userId, String name, String displayName, String serialNumber, String deviceType, String clientVersion, String status, long filesSize, int filesCount, String backupStatus, String createdAt, String updatedAt, String lastConnectionDate) {
        // The assignments follow DeviceDao's column order 0 to 13.
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.displayName = displayName;
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        this.clientVersion = clientVersion;
        this.status = status;
        this.filesSize = filesSize;
        this.filesCount = filesCount;
        this.backupStatus = backupStatus;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastConnectionDate = lastConnectionDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public int getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(int filesCount) {
        this.filesCount = filesCount;
    }

    public String getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(String backupStatus) {
        this.backupStatus = backupStatus;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getLastConnectionDate() {
        return lastConnectionDate;
    }

    public void setLastConnectionDate(String lastConnectionDate) {
        this.lastConnectionDate = lastConnectionDate;
    }
}
