/*
 * Base event object carrying an optional text message and a handled flag that starts false until
 * setWasHandled changes it.
 */
package com.selrenix.valocloud.eventbus.message;

public class MessageEvent {
    private boolean wasHandled = false;
    private String message;

    public MessageEvent() {
    }

    public MessageEvent(String message) {
        this.message = message;
    }

    public boolean isWasHandled() {
        return wasHandled;
    }

    public void setWasHandled(boolean wasHandled) {
        this.wasHandled = wasHandled;
    }

    public String getMessage() {
        return message;
    }

}
