/*
 * Inserts or overwrites one sync-time record by its key in the sync-time table. It returns the
 * same object, which GetNodeSyncTimeRequest can later find by node id.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.NodeSyncTime;

public class StoreNodeSyncTimeRequest extends BaseRequest<NodeSyncTime> {
    private NodeSyncTime mNodeSyncTime;

    public StoreNodeSyncTimeRequest(NodeSyncTime nodeSyncTime) {
        super(NodeSyncTime.class);
        mNodeSyncTime = nodeSyncTime;
    }

    @Override
    public NodeSyncTime loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getNodeSyncTimeDao().insertOrReplace(mNodeSyncTime);
        return mNodeSyncTime;
    }
}
