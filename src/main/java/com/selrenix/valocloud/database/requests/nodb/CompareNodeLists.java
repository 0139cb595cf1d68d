/*
 * Reports whether two node lists match position by position, comparing only each node's id and
 * updatedAt, without touching the database.
 */
package com.selrenix.valocloud.database.requests.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class CompareNodeLists extends BaseRequest<Boolean> {

    private final NodeList list1;
    private final NodeList list2;

    public CompareNodeLists(NodeList list1, NodeList list2) {
        super(Boolean.class);
        this.list1 = list1;
        this.list2 = list2;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        boolean equals = true;

        // A null on either side counts as not equal, even when both lists are null.
        if (list1 != null && list2 != null) {
            // Lists of different lengths fail at once; equal lengths are compared index by index,
            // so [a@1, b@2] against [b@2, a@1] fails on the first pair.
            if(list1.size()!=list2.size())
                return false;

            final int size = list1.size();
            Node node1;
            Node node2;
            for (int i = 0; i < size; i++) {
                node1 = list1.get(i);
                node2 = list2.get(i);

                if (!(node1.getId().equals(node2.getId()) && node1.getUpdatedAt().equals(node2.getUpdatedAt()))) {
                    equals = false;
                    break;
                }
            }

        } else {
            equals = false;
        }

        return equals;
    }
}
