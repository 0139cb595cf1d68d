/*
 * Base type for error messages on the event bus; the String constructor hands its text up to
 * MessageEvent.
 */
package com.selrenix.valocloud.eventbus.message.errors;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MessageEventError extends MessageEvent {

    public MessageEventError(){

    }

    public MessageEventError(String message){
        super(message);
    }

}
