/*
 * Fetches the nodes at nodes/trashed with a GET that has no body, and maps the reply to a
 * NodeList. The list is not paged or filtered here.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetTrashedNodeListRequest extends BaseRequest<NodeList> {

    /**
     * Both segments are stored in one string and added in a single call.
     */
    private static final String END_POINT = "nodes/trashed";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetTrashedNodeListRequest(Context context) {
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
