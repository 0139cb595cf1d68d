package com.selrenix.valocloud.eventbus.message.actions;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgEventGetNodeListFromServer extends MessageEvent {

    private String parentId;

    /**
     * Message text stays null; only parentId is carried.
     */
    public MsgEventGetNodeListFromServer(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
