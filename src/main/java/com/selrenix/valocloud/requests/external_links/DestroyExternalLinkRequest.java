/*
 * Sends a DELETE for one external link, identified by its id, and returns the response body as a
 * String.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class DestroyExternalLinkRequest extends  BaseRequest<String> {
    private final static String END_POINT = "external_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.delete;


    public DestroyExternalLinkRequest(Context context, String linkId) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The id is appended as given as the last path segment, so id 42 targets
        // external_links/42.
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
