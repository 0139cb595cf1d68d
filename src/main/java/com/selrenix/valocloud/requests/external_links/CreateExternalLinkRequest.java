/*
 * Sends a POST to external_links to create a link for a node, with an optional slug, expiry and
 * download limit, and returns the created ExternalLink. The constructor builds the JSON body once,
 * so repeated loads send the same content. loadDataFromNetwork adds the JSON content type and
 * sends it.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.ExternalLink;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class CreateExternalLinkRequest extends BaseRequest<ExternalLink> {
    private final static String END_POINT = "external_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;
    private JSONObject jsObjectRequest;

    protected final String POST_PARAM_NODE_ID = "node_id";
    protected final String POST_PARAM_SLUG = "slug";
    protected final String POST_PARAM_EXPIRES_AT = "expires_at";
    protected final String POST_PARAM_MAX_DOWNLOAD_COUNT = "max_download_count";

    public CreateExternalLinkRequest(Context context, String nodeId, String slug, String expiredAt, Integer maxDownloadCount) {
        super(ExternalLink.class, context);

        uriBuilder.appendEncodedPath(END_POINT);

        jsObjectRequest = new JSONObject();
        try {
            // node_id is always put. slug, expires_at and max_download_count are put only when
            // non-null, so options left out are absent from the body rather than sent as null.
            jsObjectRequest.put(POST_PARAM_NODE_ID, nodeId);
            if( slug != null )
                jsObjectRequest.put(POST_PARAM_SLUG, slug);
            if( expiredAt != null )
                jsObjectRequest.put(POST_PARAM_EXPIRES_AT, expiredAt);
            // The count goes out as a JSON string, so 5 is sent as "5", not as the number 5.
            if( maxDownloadCount != null )
                jsObjectRequest.put(POST_PARAM_MAX_DOWNLOAD_COUNT, String.valueOf(maxDownloadCount));
        }catch (JSONException ex){
            // A JSONException is printed and swallowed, so the request is sent with the keys added
            // up to that point.
            ex.printStackTrace();
        }
    }

    @Override
    public ExternalLink loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> httpEntity = new HttpEntity(jsObjectRequest.toString(), headers);

        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, ExternalLink.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
