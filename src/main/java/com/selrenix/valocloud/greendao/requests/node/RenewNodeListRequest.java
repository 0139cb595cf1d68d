/*
 * Replaces the stored children of one parent with a new node list. It deletes all rows sharing the
 * first node's parent id, then inserts the list in one transaction. A null list yields a new empty
 * NodeList, and an empty list leaves the table untouched and is returned as is.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;
import com.selrenix.valocloud.model.NodeList;

import org.greenrobot.greendao.query.QueryBuilder;

public class RenewNodeListRequest extends BaseRequest<NodeList> {
    private NodeList mNodes;

    public RenewNodeListRequest(NodeList devices) {
        super(NodeList.class);
        mNodes = devices;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        if (mNodes == null) {
            return new NodeList();
        }

        if (mNodes.size() > 0) {
            // Only the first node's parent id decides which rows are cleared. Nodes in the list
            // with another parent id are still inserted.
            String parentId = mNodes.get(0).getParentId();

            NodeDao nodeDao = GreenDaoController.getInstance().getDaoSession().getNodeDao();
            QueryBuilder<Node> queryBuilder = nodeDao.queryBuilder();
            queryBuilder.where(NodeDao.Properties.ParentId.eq(parentId));
            queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

            // The insert comes after the delete, so ids in the list end up stored and former
            // children absent from it are gone.
            nodeDao.insertOrReplaceInTx(mNodes);
        }
        return mNodes;
    }
}
