/*
 * Removes every stored node whose parent id equals the given id. It then returns the NodeList
 * passed to the constructor, which is neither read nor written here.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;
import com.selrenix.valocloud.model.NodeList;

import org.greenrobot.greendao.query.QueryBuilder;

public class DeleteNodesByParentIdRequest extends BaseRequest<NodeList> {
    private String mParentId;
    private NodeList mNodes;

    public DeleteNodesByParentIdRequest(String parentId, NodeList nodeList) {
        super(NodeList.class);
        mParentId = parentId;
        mNodes = nodeList;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        QueryBuilder<Node> queryBuilder = GreenDaoController.getInstance().getDaoSession().getNodeDao().queryBuilder();
        queryBuilder.where(NodeDao.Properties.ParentId.eq(mParentId));
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        // The result is the constructor's list, not the deleted rows, so callers get no count of
        // what was removed, and it is null if null was passed.
        return mNodes;
    }
}
