/*
 * Event-bus message with no fields; only its type carries meaning to subscribers.
 */
package com.selrenix.valocloud.eventbus.message.system;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class SystemUnauthorizedStatusMessage extends MessageEvent {
    public SystemUnauthorizedStatusMessage() {

    }
}
