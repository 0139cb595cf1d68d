/*
 * Fetches the nodes at nodes/shared_with_me with a GET that has no body, and maps the reply to a
 * NodeList. No query parameters are added.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetSharedToMeRequest extends BaseRequest<NodeList> {

    /**
     * The path segment reads shared_with_me, while the class name says SharedToMe.
     */
    private static final String END_POINT = "nodes/shared_with_me";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetSharedToMeRequest(Context context) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(),
                null, NodeList.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
