package com.selrenix.valocloud.model;

/**
 * One block of a file being uploaded: its number, the upload it belongs to, its byte offset in the
 * file and its bytes.
 */
public class FileBlock {

    private int number;
    private String uploadId;
    private long offset;
    private byte[] data;

    public FileBlock(int number, String uploadId, long offset, byte[] data) {
        this.number = number;
        this.uploadId = uploadId;
        this.offset = offset;
        this.data = data;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getOffset() {
        return offset;
    }

    public byte[] getData() {
        return data;
    }
}
