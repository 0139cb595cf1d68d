/*
 * Posts an email address as a JSON body to the password-reset endpoint and returns the response
 * body as a String. The body is built in the constructor and sent unchanged on every call to
 * syncExecute, which loadDataFromNetwork simply delegates to.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class PostResetPasswordRequest extends BaseRequest<String> {

    private static final String END_POINT = "auth/reset_password";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;

    protected final String POST_PARAM_EMAIL = "email";

    private JSONObject jsObjectRequest;

    public PostResetPasswordRequest(Context context, String email) {
        super(String.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        jsObjectRequest = new JSONObject();
        try {
            // A null email removes the key under JSONObject.put, so an empty JSON object is
            // posted.
            jsObjectRequest.put(POST_PARAM_EMAIL, email);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String syncExecute() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // Sets the JSON content type by name on the headers map that is sent with the body.
        headers.set("Content-type", "application/json; charset=utf-8");
        HttpEntity<String> request = new HttpEntity<String>(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), request, String.class);
    }
    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
