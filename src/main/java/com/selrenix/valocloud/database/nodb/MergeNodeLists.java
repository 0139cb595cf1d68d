/*
 * Appends every node of join to the end of main in place and returns main itself. Unlike
 * JoinTinyNodeLists, it takes no lock.
 */
package com.selrenix.valocloud.database.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.NodeList;

public class MergeNodeLists extends BaseRequest<NodeList> {

    private NodeList main;
    private NodeList join;

    public MergeNodeLists(NodeList main, NodeList join) {
        super(NodeList.class);
        this.main = main;
        this.join = join;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        main.addAll(join);
        return main;
    }
}
