/*
 * Jackson model of the actions allowed on an item, held as seven booleans. getPermissionsFlag
 * packs them into one int with a bit for each, and setPermissionsByFlag unpacks such an int, so
 * the whole set can be stored or passed as a single number. clone produces an independent copy.
 */
package com.selrenix.valocloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Permissions extends BaseModel implements Cloneable {
    @JsonProperty("is_deletable")
    private boolean isDeletable;
    @JsonProperty("is_previewable")
    private boolean isPreviewable;
    @JsonProperty("is_editable")
    private boolean isEditable;
    @JsonProperty("is_restorable")
    private boolean isRestorable;
    @JsonProperty("is_hard_deletable")
    private boolean isHardDeletable;
    @JsonProperty("is_shareable")
    private boolean isShareable;
    @JsonProperty("is_writable")
    private boolean isWritable;

    /**
     * A field-by-field copy; the seven flags declared here are primitives, so changing the copy's
     * flags leaves the original unchanged.
     */
    @Override
    public Permissions clone() throws CloneNotSupportedException {
        return (Permissions) super.clone();
    }

    /**
     * The bits are previewable 1, editable 2, deletable 4, restorable 8, hard deletable 16,
     * shareable 32 and writable 64. For example, previewable, deletable and shareable give 1 + 4 +
     * 32 = 37, and all seven give 127.
     */
    public int getPermissionsFlag() {
        return (isPreviewable ? 1 : 0) + (isEditable ? 2 : 0) + (isDeletable ? 4 : 0) + (isRestorable ? 8: 0) +
                (isHardDeletable ? 16 : 0) + (isShareable ? 32 : 0) + (isWritable ? 64 : 0);
    }

    /**
     * Each bit sets or clears its own flag, so every flag is overwritten. For example, 37 sets
     * previewable, deletable and shareable and clears the other four; bits above 64 are ignored.
     */
    public void setPermissionsByFlag(int permFlag) {
        isPreviewable = (permFlag & 1) == 1;
        isEditable =  (permFlag & 2) == 2;
        isDeletable =  (permFlag & 4) == 4;
        isRestorable =  (permFlag & 8) == 8;
        isHardDeletable =  (permFlag & 16) == 16;
        isShareable =  (permFlag & 32) == 32;
        isWritable =  (permFlag & 64) == 64;
    }

    public boolean isDeletable() {
        return isDeletable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isHardDeletable() {
        return isHardDeletable;
    }

    public boolean isPreviewable() {
        return isPreviewable;
    }

    public boolean isRestorable() {
        return isRestorable;
    }

    public boolean isShareable() {
        return isShareable;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public void setIsDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public void setIsHardDeletable(boolean isHardDeletable) {
        this.isHardDeletable = isHardDeletable;
    }

    public void setIsPreviewable(boolean isPreviewable) {
        this.isPreviewable = isPreviewable;
    }

    public void setIsRestorable(boolean isRestorable) {
        this.isRestorable = isRestorable;
    }

    public void setWritable(boolean writable) {
        isWritable = writable;
    }

    @Override
    public String toString() {
        return "Permissions{" +
                "isDeletable=" + isDeletable +
                ", isPreviewable=" + isPreviewable +
                ", isEditable=" + isEditable +
                ", isRestorable=" + isRestorable +
                ", isHardDeletable=" + isHardDeletable +
                ", isShareable=" + isShareable +
                ", isWritable=" + isWritable +
                '}';
    }
}
