/*
 * Asks for the children of parentId to be fetched from the server, carrying only that id, which is
 * set once.
 */
package com.selrenix.valocloud.eventbus.message.actions.nodes;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgNeedLoadServerNodeList extends MessageEvent {

    private String parentId;

    /**
     * Message text stays null; only parentId is carried.
     */
    public MsgNeedLoadServerNodeList(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
