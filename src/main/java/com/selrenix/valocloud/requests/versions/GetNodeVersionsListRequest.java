/*
 * Builds a GET request for the versions of one node. The constructor fixes the path and query
 * once. Both syncExecute and the overridden network hook send that same URI and expect a
 * NodeVersionList back.
 */
package com.selrenix.valocloud.requests.versions;

import android.content.Context;

import com.selrenix.valocloud.model.NodeVersionList;
import com.selrenix.valocloud.requests.BaseRequest;

// получение списка версий
public class GetNodeVersionsListRequest extends BaseRequest<NodeVersionList> {

    private static final String END_POINT = "versions";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    private static final String PARAM_NODE_ID = "node_id";

    public GetNodeVersionsListRequest(Context ctx, String id) {
        super(NodeVersionList.class, ctx);

        uriBuilder.appendEncodedPath(END_POINT);
        // Uri.Builder encodes a query parameter value, so node ids with reserved characters still
        // form a valid URI.
        uriBuilder.appendQueryParameter(PARAM_NODE_ID, id);
    }

    public NodeVersionList syncExecute() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, NodeVersionList.class);
    }

    @Override
    public NodeVersionList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    // не кэшируем
    @Override
    protected String createCacheKey() {
        return null;
    }

}
