package com.selrenix.valocloud.eventbus.message.actions;

import android.content.Context;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgEventShowText extends MessageEvent {

    /**
     * 0 means no resource id, and the plain text is used instead.
     */
    private int stringResourceId = 0;

    public MsgEventShowText(String text) {
        super(text);
    }

    public MsgEventShowText(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    /**
     * A non-zero resource id wins over the text. With the text constructor the id stays 0. A
     * resource id of 0 returns getMessage, which is null then.
     */
    public String getTextMessage(Context context) {
        if (stringResourceId != 0) {
            return context.getString(stringResourceId);
        }

        return getMessage();
    }
}
