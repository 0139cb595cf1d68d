/*
 * Fetches the "timeout" resource as plain text: the constructor appends the endpoint to the
 * inherited URI builder, and loadDataFromNetwork sends a GET with no body through the inherited
 * doRequest.
 */
package com.selrenix.valocloud.requests.tools;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class GetTimeoutRequest extends BaseRequest<String>{
    private final static String END_POINT = "timeout";
    private final static HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetTimeoutRequest(Context context) {
        super(String.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD,uriBuilder.toString(),null, String.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
