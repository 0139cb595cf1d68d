/*
 * Error event with no data; its type alone identifies the case.
 */
package com.selrenix.valocloud.eventbus.message.errors;

public class MsgNoNetworkException extends MessageEventError{

    public MsgNoNetworkException() {
        super();
    }
}
