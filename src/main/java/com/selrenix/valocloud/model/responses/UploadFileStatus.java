/*
 * Describes the server-side state of one file upload as read by Jackson: the upload id, the node
 * and version it belongs to, its size, state, type and timestamps, with unknown keys ignored. The
 * id accessors override the inherited ones but read and write the same inherited id field.
 */
package com.selrenix.valocloud.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.model.BaseModel;

/**
 * Status of a file upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadFileStatus extends BaseModel {

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * Size is a primitive long, so a missing size key leaves it at 0 rather than null.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Timestamps are stored as the raw JSON strings; nothing here parses or compares them.
     */
    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("updated_at")
    private String updatedAt;

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @JsonProperty("node_id")
    private String nodeId;

    @JsonProperty("version_id")
    private String versionId;

    @JsonProperty("size")
    private long size;

    /**
     * Statuses of process
     */
    @JsonProperty("state")
    private String state;

    @JsonProperty("type")
    private String type;

    @JsonProperty("expires_at")
    private String expiresAt;

    @JsonProperty("created_at")
    private String createdAt;

    /**
     * These are the state values this class names. The state field is a plain string, so any other
     * value is stored as received and nothing checks it against these five.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_UPLOAD_IN_PROGRESS = "upload_in_progress";
    public static final String STATUS_UPLOAD_COMPLETED = "upload_completed";
    public static final String STATUS_PROCESS_IN_PROGRESS = "process_in_progress";
    public static final String STATUS_PROCESS_COMPLETED = "process_completed";

    /**
     * The text covers the id, node, version, type, size, state, expiry and creation time;
     * updatedAt is not included.
     */
    @Override
    public String toString() {
        return "UploadFileStatus{" +
                "id='" + id + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", versionId='" + versionId + '\'' +
                ", type='" + type + '\'' +
                ", size=" + size +
                ", state='" + state + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }
}
