/*
 * Fetches the list at nodes/contacts with a GET that has no body, and maps it to a NodeList.
 * syncExecute makes the call, and loadDataFromNetwork just returns its result.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetAllContactsRequest extends BaseRequest<NodeList> {

    /**
     * Both path segments are in one string and are added in a single call.
     */
    private static final String END_POINT = "nodes/contacts";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetAllContactsRequest(Context context) {
        super(NodeList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
    }

    public NodeList syncExecute() throws Exception {
        NodeList response = doRequest(HTTP_METHOD, uriBuilder.toString(),
                null, NodeList.class);
        return response;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
         return (syncExecute());
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
