/*
 * Fetches a single node by id with a GET on nodes/<nodeId>, sending no body, and maps the reply to
 * a Node.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetNodeRequest extends BaseRequest<Node> {

    private static final String END_POINT = "nodes";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetNodeRequest(Context context, String nodeId) {
        super(Node.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The id becomes the second path segment as given; nothing here checks it.
        uriBuilder.appendEncodedPath(nodeId);
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(),
                null, Node.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
