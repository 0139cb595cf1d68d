/*
 * Retrieves the nodes at nodes/with_external_links with a GET that has no body, and returns them
 * as a NodeList. No paging or filtering is applied.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetNodeListWithExternalLinks extends BaseRequest<NodeList> {

    private static final String END_POINT = "nodes/with_external_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetNodeListWithExternalLinks(Context context) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        NodeList response = doRequest(HTTP_METHOD, uriBuilder.toString(),
                null, NodeList.class);
        return response;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
