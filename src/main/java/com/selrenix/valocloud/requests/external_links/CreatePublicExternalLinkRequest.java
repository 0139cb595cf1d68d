/*
 * Sends a POST to public_links to create a public link for a node and returns the
 * PublicExternalLink. The constructor puts node_id, plus whichever of expiry, password, comment
 * and read-only flag are non-null, into a JSON body. loadDataFromNetwork wraps the body with a
 * JSON content type and sends it.
 */
package com.selrenix.valocloud.requests.external_links;

import android.content.Context;

import com.selrenix.valocloud.model.PublicExternalLink;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class CreatePublicExternalLinkRequest extends BaseRequest<PublicExternalLink> {
    private final static String END_POINT = "public_links";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;
    private JSONObject jsObjectRequest;

    protected final String POST_PARAM_NODE_ID = "node_id";
    protected final String POST_PARAM_EXPIRES_AT = "expires_at";
    protected final String POST_PARAM_PASSWORD = "password"; // optional
    protected final String POST_PARAM_COMMENT = "comment"; // optional
    protected final String POST_PARAM_READ_ONLY = "read_only"; // optional

    public CreatePublicExternalLinkRequest(Context context, String nodeId, String expiredAt, String password, String comment, Boolean readonly) {
        super(PublicExternalLink.class, context);

        uriBuilder.appendEncodedPath(END_POINT);

        jsObjectRequest = new JSONObject();
        try {
            // node_id is put unconditionally, while each optional argument passed as null is left
            // out of the body instead of being sent as null.
            jsObjectRequest.put(POST_PARAM_NODE_ID, nodeId);
            if( expiredAt != null )
                jsObjectRequest.put(POST_PARAM_EXPIRES_AT, expiredAt);
            if( password != null )
                jsObjectRequest.put(POST_PARAM_PASSWORD, password);
            if( comment != null )
                jsObjectRequest.put(POST_PARAM_COMMENT, comment);
            // The flag keeps its type and goes out as JSON true or false.
            // CreateExternalLinkRequest, by contrast, sends its download count as a string.
            if( readonly != null )
                jsObjectRequest.put(POST_PARAM_READ_ONLY, readonly);

        }catch (JSONException ex){
            // On a JSONException the trace is printed, and the body keeps only the keys added
            // before the failure.
            ex.printStackTrace();
        }
    }

    @Override
    public PublicExternalLink loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> httpEntity = new HttpEntity(jsObjectRequest.toString(), headers);

        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, PublicExternalLink.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
