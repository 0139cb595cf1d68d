/*
 * Event-bus message with no fields; only its type carries meaning to subscribers.
 */
package com.selrenix.valocloud.eventbus.message.backupnew;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class BackupChangeStatusMessage extends MessageEvent {
    public BackupChangeStatusMessage() {

    }
}
