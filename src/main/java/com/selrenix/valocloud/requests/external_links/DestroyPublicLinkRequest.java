/*
 * Sends a DELETE for one public link, identified by its id, and returns the response body as a
 * String.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class DestroyPublicLinkRequest extends  BaseRequest<String> {
    private final static String END_POINT = "public_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.delete;


    public DestroyPublicLinkRequest(Context context, String linkId) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The id is appended as given as the last path segment, so id 42 targets public_links/42.
        uriBuilder.appendEncodedPath(linkId);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

}
