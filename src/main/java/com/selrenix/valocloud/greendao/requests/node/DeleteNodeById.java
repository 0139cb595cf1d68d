/*
 * Deletes the stored node whose id equals the given id. It returns null because the request has no
 * result value.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class DeleteNodeById extends BaseRequest<Void> {
    private String mNodeId;

    public DeleteNodeById(String nodeId) {
        super(Void.class);
        mNodeId = nodeId;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        QueryBuilder<Node> queryBuilder = GreenDaoController.getInstance().getDaoSession().getNodeDao().queryBuilder();
        queryBuilder.where(NodeDao.Properties.Id.eq(mNodeId));
        // The SQL delete runs directly. executeDeleteWithoutDetachingEntities leaves any Node
        // objects already held in the session cache attached.
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        return null;
    }
 }
