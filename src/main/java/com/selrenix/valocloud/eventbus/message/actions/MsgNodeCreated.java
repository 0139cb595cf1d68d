/*
 * Event whose payload is one of two uploader types, FileUploaderEx or FileUploader. Each
 * constructor stores its own type and nulls the other field, so a receiver can tell which one it
 * got by checking for null. The setters can later change either field on its own.
 */
package com.selrenix.valocloud.eventbus.message.actions;

import com.selrenix.valocloud.backupnew.utils.FileUploader;
import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.upload.FileUploaderEx;

public class MsgNodeCreated extends MessageEvent {

    private FileUploaderEx uploader;
    private FileUploader newUploader;

    public MsgNodeCreated(FileUploaderEx uploader) {
        this.uploader = uploader;
        this.newUploader = null;
    }

    public MsgNodeCreated(FileUploader newUploader) {
        this.uploader = null;
        this.newUploader = newUploader;
    }

    public FileUploaderEx getUploader() {
        return uploader;
    }

    public void setUploader(FileUploaderEx uploader) {
        this.uploader = uploader;
    }

    public FileUploader getNewUploader() {
        return newUploader;
    }

    public void setNewUploader(FileUploader newUploader) {
        this.newUploader = newUploader;
    }
}
