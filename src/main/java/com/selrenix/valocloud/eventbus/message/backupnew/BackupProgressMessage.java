/*
 * Event-bus message with an upload total and counts of successes and errors, all fixed at
 * construction.
 */
package com.selrenix.valocloud.eventbus.message.backupnew;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class BackupProgressMessage extends MessageEvent{
    private int total;
    private int uploaded;
    private int uploadError;

    public BackupProgressMessage(int total, int uploaded, int uploadError){
        this.total = total;
        this.uploaded = uploaded;
        this.uploadError = uploadError;
    }

    /**
     * Errors count as done. Example: total 8, uploaded 3 and errors 1 gives 4/8 = 50, and
     * fractions truncate. A zero total gives NaN (cast to 0) or Infinity (cast to
     * Integer.MAX_VALUE).
     */
    public int getProgressPercent(){
        float current = uploaded + uploadError;
        float totalf = total;
        float prc = (current / totalf ) * 100;
        return (int) prc;
    }

    public int getTotal() {
        return total;
    }

    public int getUploaded() {
        return uploaded;
    }

    public int getUploadError() {
        return uploadError;
    }
}
