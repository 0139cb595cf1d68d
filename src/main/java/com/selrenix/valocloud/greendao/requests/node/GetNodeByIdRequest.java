/*
 * Looks up one stored node by its id and returns it, or null when no row has that id.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class GetNodeByIdRequest extends BaseRequest<Node> {
    private String mNodeId;

    public GetNodeByIdRequest(String nodeId) {
        super(Node.class);
        mNodeId = nodeId;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        QueryBuilder<Node> queryBuilder = GreenDaoController.getInstance().getDaoSession().getNodeDao().queryBuilder();
        queryBuilder.where(NodeDao.Properties.Id.eq(mNodeId));
        // unique() returns null when nothing matches and throws greenDAO's DaoException if more
        // than one row matches.
        return queryBuilder.unique();
    }
 }
