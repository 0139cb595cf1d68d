package com.selrenix.valocloud.model;

import com.selrenix.valocloud.backupnew.model.DaoSession;

/**
 * When the children of a node were last loaded from the server, stored by NodeSyncTimeDao in the
 * "nodesSyncTime" table.
 */
public class NodeSyncTime {

    private String nodeId;

    private Long lastSyncTime;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NodeSyncTimeDao myDao;

    public NodeSyncTime(String nodeId, Long lastSyncTime) {
        this.nodeId = nodeId;
        this.lastSyncTime = lastSyncTime;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNodeSyncTimeDao() : null;
    }
}
