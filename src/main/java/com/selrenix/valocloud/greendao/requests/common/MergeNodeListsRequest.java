/*
 * Appends the second node list to the first and returns the first list itself. The caller's first
 * list is therefore changed in place, and duplicate nodes are kept.
 */
package com.selrenix.valocloud.greendao.requests.common;

import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.NodeList;

public class MergeNodeListsRequest extends BaseRequest<NodeList> {

    private NodeList main;
    private NodeList join;

    public MergeNodeListsRequest(final NodeList list1, final NodeList list2) {
        super(NodeList.class);
        main = list1;
        join = list2;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        main.addAll(join);
        return main;
    }
}
