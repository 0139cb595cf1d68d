/*
 * Sends a partial profile update as JSON, using a PATCH to profile with no avatar upload, and
 * returns the response body as a String. The constructor collects only the non-null fields into a
 * JSONObject. syncExecute serializes that object with a JSON content type, and loadDataFromNetwork
 * delegates to syncExecute.
 */
package com.selrenix.valocloud.requests.profile;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class UpdateUserProfileNoPhotoRequest extends BaseRequest<String> {

    private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
    private static final String END_POINT = "profile";

    protected final String POST_PARAM_FIRST_NAME = "first_name";
    protected final String POST_PARAM_LAST_NAME = "last_name";
    protected final String POST_PARAM_PHONE_NUMBER = "phone_number";

    private JSONObject jsObjectRequest;

    public UpdateUserProfileNoPhotoRequest(Context context, String firstName, String lastName, String phoneNumber) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        jsObjectRequest = new JSONObject();
        try {
            // Null arguments are left out of the body rather than sent as JSON null, so only the
            // given fields appear. For example, ("Ann", null, null) produces {"first_name":"Ann"}.
            if (firstName!=null) jsObjectRequest.put(POST_PARAM_FIRST_NAME, firstName);
            if (lastName!=null) jsObjectRequest.put(POST_PARAM_LAST_NAME, lastName);
            if (phoneNumber!=null) jsObjectRequest.put(POST_PARAM_PHONE_NUMBER, phoneNumber);
        } catch (JSONException e) {
            // On failure the exception is only printed, and any fields already added stay in the
            // body.
            e.printStackTrace();
        }
    }

    public String syncExecute() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-type", "application/json; charset=utf-8");
        // The JSON text is produced at send time from the object built in the constructor.
        HttpEntity<String> httpEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, String.class);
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
