/*
 * Jackson model of a public link to a node: slug, owner ids, password and read-only flags, expiry,
 * comment and timestamps, with unknown JSON keys ignored. The slug is stored as received and is
 * URL-decoded each time getSlug reads it. getLinkText builds the full address from the configured
 * host and that decoded slug. A client-side localPassword field sits beside the mapped fields.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.utils.Settings;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicExternalLink extends BaseModel implements Serializable {

    /**
     * Raw value as set, possibly URL-encoded; read it through getSlug to get the decoded form.
     */
    @JsonProperty("slug")
    private String slug;
    @JsonProperty("node_id")
    private String nodeId;
    @JsonProperty("user_id")
    private String userId;
    @JsonProperty("system_user_id")
    private String systemUserId;
    @JsonProperty("passwordless")
    private boolean passwordLess; // true if password is not required to access link
    @JsonProperty("read_only")
    private boolean readOnly; // true means link does not allow writing
    /**
     * Kept as the JSON string; nothing here parses or checks it.
     */
    @JsonProperty("expires_at")
    private String expiresAt;
    @JsonProperty("comment")
    private String comment;
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("updated_at")
    private String updatedAt;

    // kept only on the client, not mapped from JSON
    private String localPassword;

    /**
     * No-argument constructor that Jackson uses to create an instance before filling its fields.
     */
    public PublicExternalLink() {

    }

    public String getLinkText() {
        // The result is the formatted host URL, then "/public-link/", then the decoded slug. With
        // slug "a%20b", the text ends in "/public-link/a b".
        return String.format("%s/public-link/%s", Settings.getFormattedHostUrl(), getSlug());
    }

    /**
     * Returns null when slug is null; otherwise it decodes slug as UTF-8, so "%2F" becomes "/" and
     * "+" becomes a space. On an UnsupportedEncodingException the stack trace is printed and null
     * is returned.
     */
    public String getSlug() {
        String s = null;

        try {
            if (slug != null) {
                s = URLDecoder.decode(slug, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    public boolean isPasswordLess() {
        return passwordLess;
    }

    public void setPasswordLess(boolean passwordLess) {
        this.passwordLess = passwordLess;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    /**
     * Prints the raw slug rather than the decoded one, along with every other field.
     */
    @Override
    public String toString() {
        return "PublicExternalLink{" +
                "slug='" + slug + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", userId='" + userId + '\'' +
                ", systemUserId='" + systemUserId + '\'' +
                ", passwordLess=" + passwordLess +
                ", readOnly=" + readOnly +
                ", expiresAt='" + expiresAt + '\'' +
                ", comment='" + comment + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", localPassword='" + localPassword + '\'' +
                '}';
    }
}
