/*
 * Deletes one node by sending a DELETE with no body to nodes/<nodeId>. It logs the call and
 * returns the response body as a String.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.requests.BaseRequest;

public class DestroyNodeRequest extends BaseRequest<String> {

    private static final String END_POINT = "nodes";
    private static final HttpMethods HTTP_METHOD = HttpMethods.delete;

    public DestroyNodeRequest(Context context, String nodeId) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(nodeId);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        // A debug line is written before each delete so the call shows up in the log.
        MyLog.d("DestroyNodeRequest", "DELETE");
        String response = doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
        return response;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
