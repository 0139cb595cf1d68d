/*
 * Error event class with no members; its type is the signal.
 */
package com.selrenix.valocloud.eventbus.message.errors;

public class MsgSocketTimeoutException extends MessageEventError {
}
