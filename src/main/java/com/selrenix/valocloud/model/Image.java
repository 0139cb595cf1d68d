/*
 * Holds one media file's metadata and backup state: where it is, its md5, size, times, node id and
 * two status codes. The shorter constructor leaves id, nodeId and lastBackupDate at their
 * defaults. The longer one sets every field except uploadStatus and appropriateNode, which are
 * changed only through their setters.
 */
package com.selrenix.valocloud.model;

public class Image {

    /**
     * Each STATUS_ value is either zero or a distinct power of two, so the values can be tested or
     * combined as bit flags.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_NEED_UPLOAD = 1;
    public static final int STATUS_NEED_CHECK_VERSION = 2;
    public static final int STATUS_NEED_UPLOAD_NEW_VERSION = 4;
    public static final int STATUS_ALREADY_UPLOADED = 8;
    public static final int STATUS_WAS_UPLOADED_ERROR = 32;
    public static final int STATUS_WAS_UPLOADED_OK = 128;

    /**
     * STATUS_DB_ values reuse 0, 1, 32 and 128 from the STATUS_ set and add 64 for a missing file,
     * so the two sets can be compared numerically.
     */
    public static final int STATUS_DB_UNDEFINE = 0;
    public static final int STATUS_DB_NEED_UPLOAD = 1;
    public static final int STATUS_DB_UPLOADED_ERROR = 32;
    public static final int STATUS_DB_UPLOADED_OK = 128;
    public static final int STATUS_DB_FILE_NOT_FOUND = 64;

    public long getId() {
        return id;
    }

    private long id;
    private String androidId;

    public String getAndroidId() {
        return androidId;
    }

    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    private long deviceModTime;

    public long getDeviceModTime() {
        return deviceModTime;
    }

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    /**
     * Joins path and fileName with no separator, so path must already end with one. For example,
     * "/sdcard/DCIM/" plus "a.jpg" gives "/sdcard/DCIM/a.jpg". If either field is null, the text
     * "null" appears in the result.
     */
    public String getFullFileName() {
        return this.path + this.fileName;
    }
    private String path;

    public String getPath() {
        return path;
    }

    private long lastBackupDate;

    public long getLastBackupDate() {
        return lastBackupDate;
    }

    private String md5;

    public String getMd5() {
        // Turns a null md5 into the empty string, so callers comparing digests never get null.
        // toString still prints the raw field, which shows as "null".
        return (md5 == null) ? "" : md5;
    }

    private long size;

    public long getSize() {
        return size;
    }

    private String nodeId;

    public String getNodeId() {
        return nodeId;
    }

    private int status;

    public int getStatus() {
        return status;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDeviceModTime(long deviceModTime) {
        this.deviceModTime = deviceModTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLastBackupDate(long lastBackupDate) {
        this.lastBackupDate = lastBackupDate;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Held apart from status, set only through its setter, and left out of toString.
     */
    private int uploadStatus;

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    /**
     * Never set by either constructor, so it is null until setAppropriateNode is called.
     */
    private Node appropriateNode;

    public Node getAppropriateNode() {
        return appropriateNode;
    }

    public void setAppropriateNode(Node appropriateNode) {
        this.appropriateNode = appropriateNode;
    }

    public Image(String androidId, String mimeType, String fileName, String path, String md5, long size, long deviceModTime, int status) {
        this.androidId = androidId;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.path = path;
        this.md5 = md5;
        this.size = size;
        this.deviceModTime = deviceModTime;
        this.status = status;
    }

    public Image(long id, String androidId, String mimeType, String fileName, String path, String nodeId, String md5, long size, long lastBackupDate, long deviceModTime, int status) {
        this.id = id;
        this.androidId = androidId;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.path = path;
        this.nodeId = nodeId;
        this.md5 = md5;
        this.size = size;
        this.lastBackupDate = lastBackupDate;
        this.deviceModTime = deviceModTime;
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints neither androidId nor uploadStatus nor appropriateNode, so two Images can print
        // the same while differing in those fields.
        String retval = "";

        retval = "" +
                "Image{" +
                "id=" + id +
                ", mimeType='" + mimeType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", path='" + path + '\'' +
                ", nodeId='" + nodeId + '\'' +
                ", md5='" + md5 + '\'' +
                ", size=" + size +
                ", lastBackupDate=" + lastBackupDate +
                ", deviceModTime=" + deviceModTime +
                ", status=" + status +
                '}';

        return retval;
    }

}
