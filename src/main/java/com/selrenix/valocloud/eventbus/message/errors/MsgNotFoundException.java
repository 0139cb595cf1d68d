/*
 * Error event without fields; subscribers tell it apart by type only.
 */
package com.selrenix.valocloud.eventbus.message.errors;

public class MsgNotFoundException extends MessageEventError {
    public MsgNotFoundException(){

    }
}
