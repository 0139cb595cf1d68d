/*
 * Sends a PATCH to external_links/{linkId} with a JSON body holding only the slug, expiry and
 * download limit that were given, and returns the response body as a String. The constructor
 * builds the URL and the body. loadDataFromNetwork adds the JSON content type and sends them.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class UpdateExternalLinkRequest extends BaseRequest<String>{
    private JSONObject jsObjectRequest;
    private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
    private final static String END_POINT = "external_links";

    protected final String POST_PARAM_SLUG = "slug";
    protected final String POST_PARAM_EXPIRES_AT = "expires_at";
    protected final String POST_PARAM_MAX_DOWNLOAD_COUNT = "max_download_count";

    public UpdateExternalLinkRequest(Context context, String linkId, String slug, String expiresAt, Integer maxDownloadCount){
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(linkId);

        jsObjectRequest = new JSONObject();
        try {
            // A null argument leaves its key out, so only the supplied fields change. If all three
            // are null, the body sent is "{}".
            if( slug != null )
                jsObjectRequest.put(POST_PARAM_SLUG, slug);
            if( expiresAt != null )
                jsObjectRequest.put(POST_PARAM_EXPIRES_AT, expiresAt);
            // The limit is sent as a JSON string, so 10 becomes "10".
            if( maxDownloadCount != null )
                jsObjectRequest.put(POST_PARAM_MAX_DOWNLOAD_COUNT, String.valueOf(maxDownloadCount));
        }catch (JSONException ex){
            // A JSONException is printed and swallowed, and the body keeps the keys added before
            // it.
            ex.printStackTrace();
        }
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> httpEntity = new HttpEntity<>(jsObjectRequest.toString(), headers);

        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, String.class);
    }
}
