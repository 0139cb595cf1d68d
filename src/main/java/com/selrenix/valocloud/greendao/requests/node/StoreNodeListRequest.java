/*
 * Writes the caller's node list to the node table with insertOrReplaceInTx, so all rows go in one
 * transaction and existing ids are overwritten. The same list is returned.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.NodeList;

public class StoreNodeListRequest extends BaseRequest<NodeList> {
    private NodeList mNodes;

    public StoreNodeListRequest(NodeList nodes) {
        super(NodeList.class);
        mNodes = nodes;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getNodeDao().insertOrReplaceInTx(mNodes);
        return mNodes;
    }
}
