/*
 * Sends a GET for a single public link, addressed by its slug at public_links/{slug}, and returns
 * it as a PublicExternalLink.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetPublicExternalLinkRequest  extends BaseRequest<PublicExternalLink>{
    private final static String END_POINT = "public_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    private String decodeSlug;

    public GetPublicExternalLinkRequest(Context context, String slug) {
        super(PublicExternalLink.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The slug is appended as given as the last path segment.
        uriBuilder.appendEncodedPath(slug);
    }

    @Override
    public PublicExternalLink loadDataFromNetwork() throws Exception {
        // The get method is passed directly here; it is the same value that HTTP_METHOD holds.
        return doRequest(BaseRequest.HttpMethods.get, uriBuilder.toString(), null, PublicExternalLink.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
