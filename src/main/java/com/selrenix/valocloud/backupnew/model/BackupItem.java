package com.selrenix.valocloud.backupnew.model;

import com.selrenix.valocloud.backupnew.utils.Util;
import com.selrenix.valocloud.model.Image;

/**
 * A device image in the photo backup, stored by BackupItemDao in the "backup" table: the phone's
 * media id, the file name and folder on the phone, the modify time the image had when it was
 * queued, and the backup status (16 once uploaded). The action (1 delete the record, 2 record only,
 * 3 upload, 4 upload a new version) and the target folder node are kept only while the item is
 * queued.
 */
public class BackupItem {

    private Long id;
    private String androidId;
    private String name;
    private String path;
    private long lastModifyTime;
    private int status;

    private int action;
    private String targetParentNodeId;

    public BackupItem() {
    }

    /**
     * Parameter order is the column order BackupItemDao.readEntity passes.
     */
    public BackupItem(Long id, String androidId, String name, String path, long lastModifyTime, int status) {
        this.id = id;
        this.androidId = androidId;
        this.name = name;
        this.path = path;
        this.lastModifyTime = lastModifyTime;
        this.status = status;
    }

    public static BackupItem createInstance(Long id, int action, int status, Image image) {
        BackupItem item = new BackupItem(id, image.getAndroidId(), image.getFileName(), image.getPath(), image.getDeviceModTime(), status);
        item.setAction(action);
        return item;
    }

    /**
     * The file's path on the phone.
     */
    public String getFullName() {
        return path + name;
    }

    /**
     * The folder under the backup root that mirrors the image's folder, e.g. "/images/Phone
     * memory/DCIM/" for "/storage/emulated/0/DCIM/". Null for an item queued only by id.
     */
    public String getServerPath() {
        return path == null ? null : "/images" + Util.transformToServerPath(path);
    }

    /**
     * The key of the item in the modify-time map: server folder plus file name.
     */
    public String getFullServerName() {
        return getServerPath() + name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getTargetParentNodeId() {
        return targetParentNodeId;
    }

    public void setTargetParentNodeId(String targetParentNodeId) {
        this.targetParentNodeId = targetParentNodeId;
    }
}
