/*
 * Error event with no payload; its class alone is the signal.
 */
package com.selrenix.valocloud.eventbus.message.errors;

public class MsgRequestCancelledException  extends MessageEventError{
    public MsgRequestCancelledException(){

    }
}
