/*
 * Reads the directory properties of one node with a GET on nodes/<nodeId>/directory_properties,
 * and maps the reply to DirProperties.
 */
package com.selrenix.valocloud.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.model.DirProperties;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetNodePropertiesRequest extends BaseRequest<DirProperties> {

    private static final String END_POINT = "nodes";
    private static final String END_POINT2 = "directory_properties";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetNodePropertiesRequest(Context context, String nodeId) {
        super(DirProperties.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(nodeId);
        // The id sits between the two fixed parts, so the order of these three calls sets the
        // path.
        uriBuilder.appendEncodedPath(END_POINT2);
    }

    @Override
    public DirProperties loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(),
                null, DirProperties.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
