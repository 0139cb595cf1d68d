/*
 * Event-bus message naming a changed node by id, with an int action code; both fields stay mutable
 * through setters.
 */
package com.selrenix.valocloud.eventbus.message.phoenix;

import com.selrenix.valocloud.eventbus.message.MessageEvent;

public class MessageNodeChanged extends MessageEvent {
    private String nodeId;
    private int    action;

    /**
     * Leaves action at its default 0, so subscribers can't tell this from an explicit action 0.
     */
    public MessageNodeChanged(String nodeId) {
        this.nodeId = nodeId;
    }

    public MessageNodeChanged(int action, String nodeId) {
        super();
        this.action = action;
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
