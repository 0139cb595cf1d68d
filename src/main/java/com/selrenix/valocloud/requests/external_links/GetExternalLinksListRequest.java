/*
 * Sends a GET for the external_links collection and returns it as an ExternalLinkList. The list
 * can be narrowed to one node through a node_id query parameter.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.ExternalLinkList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetExternalLinksListRequest extends BaseRequest<ExternalLinkList> {
    private final static String END_POINT = "external_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;
    private static final String PARAM_NODE_ID = "node_id";


    public GetExternalLinksListRequest(Context context, String nodeId) {
        super(ExternalLinkList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);

        // With a null nodeId no parameter is added, so the path ends at external_links instead of,
        // for example, external_links?node_id=7.
        if ( nodeId != null ) {
            uriBuilder.appendQueryParameter(PARAM_NODE_ID, nodeId);
        }
    }

    @Override
    public ExternalLinkList loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, ExternalLinkList.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
