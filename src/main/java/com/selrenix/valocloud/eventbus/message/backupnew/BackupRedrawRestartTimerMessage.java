/*
 * Event-bus message carrying one long time-left value, set once in the constructor and read
 * through getTimeLeft.
 */
package com.selrenix.valocloud.eventbus.message.backupnew;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class BackupRedrawRestartTimerMessage extends MessageEvent {
    private long timeLeft;

    public BackupRedrawRestartTimerMessage(long timeLeft) {
        this.timeLeft = timeLeft;
    }

    public long getTimeLeft() {
        return timeLeft;
    }
}
