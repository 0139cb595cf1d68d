/*
 * Error event that wraps the RoboSpice SpiceException passed to its constructor, keeping it in a
 * private field.
 */
package com.selrenix.valocloud.eventbus.message.errors;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class MsgEventSpiceExceptionError extends MessageEventError {
    private SpiceException exception;

    public MsgEventSpiceExceptionError(SpiceException exception){
        this.exception = exception;
    }
}
