/*
 * Posts the device id as a JSON body to the bind-device endpoint and returns the reply mapped to
 * ResponseLogin. The body and URL are fixed in the constructor, and both loadDataFromNetwork and
 * syncExecute send them through doRequest with a JSON content type.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class BindDeviceRequest extends BaseRequest<ResponseLogin> {

    private static final String END_POINT = "login/bind_device.json";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;

    private JSONObject jsObjectRequest;


    protected final String POST_PARAM_DEVICE_ID = "device_id";


    public BindDeviceRequest(Context context, String device_id) {
        super(ResponseLogin.class, context);
        uriBuilder.appendEncodedPath(END_POINT);

        jsObjectRequest = new JSONObject();
        try {
            // A null device_id removes the key under JSONObject.put, which leaves an empty object
            // as the body; a failed put is only printed below.
            jsObjectRequest.put(POST_PARAM_DEVICE_ID, device_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public ResponseLogin loadDataFromNetwork() throws Exception {
        return syncExecute();
    }
    public ResponseLogin syncExecute() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-type", "application/json; charset=utf-8");
        // Wraps the serialized JSON string and the header in one entity for doRequest.
        HttpEntity<String> request = new HttpEntity<String>(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), request, ResponseLogin.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
