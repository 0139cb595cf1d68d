/*
 * Pairs a parent id with the node list read for it, so a receiver can tell which folder the list
 * belongs to. Both are fixed at construction.
 */
package com.selrenix.valocloud.eventbus.message.actions.nodes;

import com.selrenix.valocloud.eventbus.message.MessageEvent;
import com.selrenix.valocloud.model.NodeList;

/**
 * The children of parentId as read from the local database.
 */
public class MsgLocalNodeListLoaded extends MessageEvent {

    private String parentId;
    private NodeList list;

    public MsgLocalNodeListLoaded(String parentId, NodeList list) {
        this.parentId = parentId;
        this.list = list;
    }

    public String getParentId() {
        return parentId;
    }

    public NodeList getList() {
        return list;
    }
}
