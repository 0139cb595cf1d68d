/*
 * Text event that holds either a raw string or a string resource id and resolves it to display
 * text.
 */
package com.selrenix.valocloud.eventbus.message;

import android.content.Context;

import com.selrenix.valocloud.application.NexeticApplication;

public class MsgShowText extends MessageEvent {

    private int stringResourceId = 0;

    public MsgShowText(String text) {
        super(text);
    }

    public MsgShowText(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    /**
     * A non-zero resource id wins; 0 means no resource, so the string given to the text
     * constructor is returned.
     */
    public String getTextMessage(Context context) {
        if (stringResourceId != 0) {
            return context.getString(stringResourceId);
        }

        return getMessage();
    }

    public String getText() {
        return getTextMessage(NexeticApplication.getInstance());
    }
}
