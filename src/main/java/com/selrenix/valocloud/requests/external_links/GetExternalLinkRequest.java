/*
 * Sends a GET for one external link at external_links/{linkId} and returns it parsed as an
 * ExternalLink. The URL is fixed in the constructor, and loadDataFromNetwork only sends it.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.ExternalLink;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetExternalLinkRequest extends BaseRequest<ExternalLink>{
    private final static String END_POINT = "external_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;


    public GetExternalLinkRequest(Context context, String linkId) {
        super(ExternalLink.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The id follows the endpoint as given, so linkId "42" requests external_links/42.
        uriBuilder.appendEncodedPath(linkId);
    }

    @Override
    public ExternalLink loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, ExternalLink.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }


}
