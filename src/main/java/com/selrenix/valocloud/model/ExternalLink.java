/*
 * Jackson-bound model of a download link for a node. It maps snake_case JSON keys onto fields
 * through @JsonProperty and inherits id from BaseModel, which toString also prints. Getters and
 * setters only read and write the fields, with no checks.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped, so extra fields in a response do not make deserialization throw.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalLink extends BaseModel{

    @JsonProperty("node_id")
    private String nodeId;
    @JsonProperty("download_path")
    private String downloadPath;
    /**
     * Stays 0 when the JSON has no download_count key, since an int field cannot be null; the same
     * holds for maxDownloadCount.
     */
    @JsonProperty("download_count")
    private int downloadCount;
    @JsonProperty("max_download_count")
    private int maxDownloadCount;
    @JsonProperty("created_at")
    private String createdAt;
    /**
     * Kept as the raw JSON string; nothing in this class parses it or compares it with the current
     * time.
     */
    @JsonProperty("expires_at")
    private String expiresAt;
    @JsonProperty("updated_at")
    private String updatedAt;

    public String getNodeId() {
        return nodeId;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public int getMaxDownloadCount() {
        return maxDownloadCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setMaxDownloadCount(int maxDownloadCount) {
        this.maxDownloadCount = maxDownloadCount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        return "ExternalLink{" +
                "id='" + id + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", downloadCount=" + downloadCount +
                ", maxDownloadCount=" + maxDownloadCount +
                ", createdAt='" + createdAt + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}
