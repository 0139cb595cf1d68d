package com.selrenix.valocloud.eventbus.message.actions;

/**
 * Not a MessageEvent, so it has no text and no handled flag.
 */
public class MsgEventRedrawNodeList {

    private String parentId;

    public MsgEventRedrawNodeList(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
