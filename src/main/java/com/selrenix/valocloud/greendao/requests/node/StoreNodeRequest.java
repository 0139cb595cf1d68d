/*
 * Inserts or overwrites one node row by its key in the node table and returns the same Node object
 * it was given.
 */
package com.selrenix.valocloud.greendao.requests.node;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;

public class StoreNodeRequest extends BaseRequest<Node> {
    private Node mNode;

    public StoreNodeRequest(Node node) {
        super(Node.class);
        mNode = node;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getNodeDao().insertOrReplace(mNode);
        return mNode;
    }
}
