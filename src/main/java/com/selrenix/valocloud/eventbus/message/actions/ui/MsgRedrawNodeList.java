/*
 * Names, by parentId, the folder whose node list is to be redrawn; the id is set once.
 */
package com.selrenix.valocloud.eventbus.message.actions.ui;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MsgRedrawNodeList extends MessageEvent {

    private String parentId;

    public MsgRedrawNodeList(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
