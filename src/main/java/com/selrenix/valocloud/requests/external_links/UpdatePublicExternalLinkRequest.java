/*
 * Sends a PATCH to public_links/<slug> and returns the response body as a String. The JSON body
 * holds only the link settings that were passed in non-null. The constructor fixes both the path
 * and the body, so each call to loadDataFromNetwork sends the same payload.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class UpdatePublicExternalLinkRequest extends BaseRequest<String> {

    private static final String END_POINT = "public_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
    /**
     * Built once in the constructor. A key appears only when its argument is non-null, so a call
     * with every setting null sends the body {}.
     */
    private JSONObject jsObjectRequest;
    protected final String POST_PARAM_EXPIRES_AT = "expires_at";
    protected final String POST_PARAM_PASSWORD = "password";
    protected final String POST_PARAM_COMMENT = "comment";
    protected final String POST_PARAM_READ_ONLY = "read_only";
    private String decodeSlug;

    public UpdatePublicExternalLinkRequest(Context context, String slug, String expiresAt, String password, String comment, Boolean readOnly) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // The slug is added after the endpoint, giving the path public_links/<slug>.
        uriBuilder.appendEncodedPath(slug);

        jsObjectRequest = new JSONObject();

        try {
                if (expiresAt != null) {
                    jsObjectRequest.put(POST_PARAM_EXPIRES_AT, expiresAt);
                }
                if (password != null) {
                    jsObjectRequest.put(POST_PARAM_PASSWORD, password);
                }
                if (comment != null) {
                    jsObjectRequest.put(POST_PARAM_COMMENT, comment);
                }
                // readOnly is a Boolean rather than a boolean so that null can keep the key out of
                // the body. A value is stored as a JSON boolean, not as the string "true".
                if (readOnly != null) {
                    jsObjectRequest.put(POST_PARAM_READ_ONLY, readOnly);
                }
            } catch (JSONException e) {
                // If a put throws, the stack trace is printed and construction finishes with only
                // the keys added before the failure.
                e.printStackTrace();
            }
    }

    @Override
    public String loadDataFromNetwork() throws Exception {

        String endPoint = uriBuilder.toString();

        HttpHeaders headers = new HttpHeaders();
        // The content type here comes from MediaType. The node requests instead set the header by
        // name with an explicit utf-8 charset.
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> requestEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);

        String response = doRequest(HTTP_METHOD, uriBuilder.toString(), requestEntity, String.class);
        return response;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
