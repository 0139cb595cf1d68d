/*
 * Looks up the sync-time record stored for one node id and returns it, or null when none exists.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.NodeSyncTime;
import com.selrenix.valocloud.model.NodeSyncTimeDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class GetNodeSyncTimeRequest extends BaseRequest<NodeSyncTime> {
    private String mNodeId;

    public GetNodeSyncTimeRequest(String nodeId) {
        super(NodeSyncTime.class);
        mNodeId = nodeId;
    }

    @Override
    public NodeSyncTime loadDataFromNetwork() throws Exception {
        QueryBuilder<NodeSyncTime> queryBuilder = GreenDaoController.getInstance().getDaoSession().getNodeSyncTimeDao().queryBuilder();
        queryBuilder.where(NodeSyncTimeDao.Properties.NodeId.eq(mNodeId));
        // unique() expects at most one record per node id. A second record with the same node id
        // makes greenDAO throw DaoException.
        return queryBuilder.unique();
    }
 }
