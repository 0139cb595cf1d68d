/*
 * Jackson model of one stored version of a node: size, checksum, metadata, timestamps and an
 * infection flag read from JSON, with unknown JSON keys ignored. The owning node id is not in the
 * JSON and is filled in through setNodeId. DATE_COMPARATOR orders versions by their created_at
 * text.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeVersion extends BaseModel {
    public static final Comparator<NodeVersion> DATE_COMPARATOR = new Comparator<NodeVersion>() {
        @Override
        public int compare(NodeVersion version1, NodeVersion version2) {
            // Comparing version2 against version1 reverses the order, so the greatest created_at
            // string sorts first. The comparison is textual and case-insensitive; it does not
            // parse a date.
            return version2.getCreatedAt().compareToIgnoreCase(version1.getCreatedAt());
        }
    };

    /**
     * Stays 0 when the JSON has no size key.
     */
    @JsonProperty("size")
    private long size = 0;

    @JsonProperty("checksum")
    private String checksum;

    /**
     * Excluded from JSON in both directions, so it stays null until setNodeId is called.
     */
    @JsonIgnore
    private String nodeId;

    @JsonProperty("meta_data")
    private MetaData metaData;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("modified_at")
    private String modifiedAt;

    @JsonProperty("is_infected")
    private boolean isInfected;

    public String getNodeId() {
        return nodeId;
    }

    public long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public boolean isInfected() {
        return isInfected;
    }

    public void setInfected(boolean isInfected) {
        this.isInfected = isInfected;
    }


    /**
     * Prints only id, size, checksum and the created and updated times; nodeId, metadata,
     * modifiedAt and the infection flag are left out.
     */
    @Override
    public String toString() {
        return "NodeVersion{" +
                "id=" + id +
                ", size=" + size +
                ", checksum='" + checksum + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }
}
