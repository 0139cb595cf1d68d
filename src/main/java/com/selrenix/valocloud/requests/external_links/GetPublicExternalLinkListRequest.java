/*
 * Sends a GET for the public_links collection of one node and returns it parsed as a
 * PublicExternalLinkList. The URL is fixed in the constructor.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.PublicExternalLinkList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetPublicExternalLinkListRequest extends BaseRequest<PublicExternalLinkList>{
    private final static String END_POINT = "public_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;
    private static final String PARAM_NODE_ID = "node_id";


    public GetPublicExternalLinkListRequest(Context context, String nodeId) {
        super(PublicExternalLinkList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);

        // Unlike GetExternalLinksListRequest, node_id is added here unconditionally, so every
        // request carries the parameter; nodeId "7" gives public_links?node_id=7.
        uriBuilder.appendQueryParameter(PARAM_NODE_ID, nodeId);
    }

    @Override
    public PublicExternalLinkList loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, PublicExternalLinkList.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
