/*
 * Event-bus message holding a fixed snapshot of backup counts for contacts and images: how many
 * need uploading, how many went up and how many failed. The values are set once in the constructor
 * and then only read.
 */
package com.selrenix.valocloud.eventbus.message.backup;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgBackupStatsInfo extends MessageEvent {
    private int needImageUpload = 0;
    private int imageUploaded = 0;
    private int imageUploadFailed = 0;
    private int needContactUpload = 0;
    private int contactUploaded = 0;
    private int contactUploadFailed = 0;

    /**
     * Arguments come contacts first, then images, unlike the field order, so callers must pass
     * them in this order.
     */
    public MsgBackupStatsInfo(int needContactUpload, int contactUploaded, int contactUploadFailed,
                              int needImageUpload, int imageUploaded, int imageUploadFailed) {
        this.contactUploaded = contactUploaded;
        this.contactUploadFailed = contactUploadFailed;
        this.imageUploaded = imageUploaded;
        this.imageUploadFailed = imageUploadFailed;
        this.needContactUpload = needContactUpload;
        this.needImageUpload = needImageUpload;
    }

    /**
     * Failures count as finished, so a run with errors still reaches 100. Example: 10 contacts and
     * 30 images needed, with 8+2 contacts and 5+0 images done, gives 15/40 = 37.5, which truncates
     * to 37.
     */
    public int getProgress() {
        float current = contactUploaded + contactUploadFailed + imageUploaded + imageUploadFailed;
        float all = needContactUpload + needImageUpload;
        float prc = (current / all) * 100;
        return (int) prc;
    }

    public int getContactUploaded() {
        return contactUploaded;
    }

    public int getContactUploadFailed() {
        return contactUploadFailed;
    }

    public int getImageUploaded() {
        return imageUploaded;
    }

    public int getImageUploadFailed() {
        return imageUploadFailed;
    }

    public int getNeedContactUpload() {
        return needContactUpload;
    }

    public int getNeedImageUpload() {
        return needImageUpload;
    }

    public String toString() {
        int all = needContactUpload + needImageUpload;
        int nowUploaded = contactUploaded + contactUploadFailed + imageUploaded + imageUploadFailed;
        String mes = "Uploaded " + nowUploaded + "/" + all;
        return mes;
    }
}
