/*
 * Holds one entry of a node's share list in memory: user details for display, the two rights and
 * the id of the server share. It has no JSON or database mapping, so every field is set through
 * setters. Callers change readPermission and writePermission, then set needStore or needDelete to
 * mark what must be sent when the list is stored.
 */
package com.selrenix.valocloud.model.metadata;

/**
 * A user with a share of the node, and the read and write rights that the permission list edits.
 * The two need flags mark the share for update or removal when the list is stored.
 */
public class UserWithPermission {

    private String firstName;
    private String lastName;
    private String email;
    private String imageUrl;
    private boolean readPermission;
    private boolean writePermission;
    private String userId;
    /**
     * Identifies the share on the server that this entry updates or removes.
     */
    private String shareId;
    /**
     * needStore and needDelete are independent flags, and nothing here keeps them from both being
     * true.
     */
    private boolean needStore;
    private boolean needDelete;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isReadPermission() {
        return readPermission;
    }

    public void setReadPermission(boolean readPermission) {
        this.readPermission = readPermission;
    }

    public boolean isWritePermission() {
        return writePermission;
    }

    public void setWritePermission(boolean writePermission) {
        this.writePermission = writePermission;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public boolean isNeedStore() {
        return needStore;
    }

    public void setNeedStore(boolean needStore) {
        this.needStore = needStore;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }
}
