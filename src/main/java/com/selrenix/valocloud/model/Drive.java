/*
 * Holds one drive in two forms: as Jackson maps it from server JSON, and as DriveDao stores it.
 * nodeId links the drive to its root node. The no-argument constructor serves Jackson, and the
 * full constructor takes values in DriveDao's column order. The two transient fields are set only
 * through __setDaoSession and are not read anywhere in this class.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.backupnew.model.DaoSession;

/**
 * A drive of the user: "sync" (My files), "trash", "backup" (one per device) or "share", with the
 * id of its root node. Read from the server and stored by DriveDao in the "drives" table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Drive {

    @JsonProperty("id")
    private String id;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("device_id")
    private String deviceId;

    /**
     * The id of the node at the root of this drive.
     */
    @JsonProperty("node_id")
    private String nodeId;

    @JsonProperty("drive_name")
    private String driveName;

    /**
     * driveType and kind are separate server fields, both kept as given without checks.
     */
    @JsonProperty("drive_type")
    private String driveType;

    /**
     * A long, so sizes above the int range fit. filesSize and filesCount stay 0 when the JSON
     * omits them.
     */
    @JsonProperty("files_size")
    private long filesSize;

    @JsonProperty("files_count")
    private int filesCount;

    @JsonProperty("kind")
    private String kind;

    /**
     * The timestamps are kept as the server's strings.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DriveDao myDao;

    /**
     * Used by Jackson when it maps JSON.
     */
    public Drive() {
    }

    /**
     * Parameter order is the column order DriveDao.readEntity passes.
     */
    public Drive(String id, String userId, String deviceId, String nodeId, String driveName, String driveType, long filesSize, int filesCount, String kind, String createdAt, String updatedAt) {
        this.id = id;
        this.userId = userId;
        this.deviceId = deviceId;
        this.nodeId = nodeId;
        this.driveName = driveName;
        this.driveType = driveType;
        this.filesSize = filesSize;
        this.filesCount = filesCount;
        this.kind = kind;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getDriveName() {
        return driveName;
    }

    public void setDriveName(String driveName) {
        this.driveName = driveName;
    }

    public String getDriveType() {
        return driveType;
    }

    public void setDriveType(String driveType) {
        this.driveType = driveType;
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

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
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

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // myDao is always derived from the session just stored, so passing null clears both fields
        // together.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDriveDao() : null;
    }
}
