/*
 * Looks up a node by exact name in a given list and returns the first match. It returns null when
 * the list is null, empty or holds no match.
 */
package com.selrenix.valocloud.greendao.requests.common;

import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class FindNodeByNameRequest extends BaseRequest<Node> {
    private String mFindName;
    private NodeList mNodes;

    public FindNodeByNameRequest(final String name, final NodeList nodeList) {
        super(Node.class);
        mFindName = name;
        mNodes = nodeList;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {

        if(mNodes == null) {
            return null;
        }

        if(mNodes.size() == 0) {
            return null;
        }

        for(Node node : mNodes) {
            // The comparison is case-sensitive String.equals, and with duplicate names the
            // earliest node in list order is returned.
            if(node.getName().equals(mFindName)) {
                return node;
            }
        }

        return null;
    }
}
