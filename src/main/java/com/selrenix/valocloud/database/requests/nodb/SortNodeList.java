/*
 * Sorts the passed node list in place with Node.NAME_FOLDER_COMPARATOR; the result is always true,
 * so the useful output is the caller's reordered list.
 */
package com.selrenix.valocloud.database.requests.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

import java.util.Collections;

public class SortNodeList extends BaseRequest<Boolean> {

    private final NodeList list;

    public SortNodeList(NodeList list) {
        super(Boolean.class);
        this.list = list;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        Collections.sort(list, Node.NAME_FOLDER_COMPARATOR);

        return true;
    }
}
