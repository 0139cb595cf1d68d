/*
 * Sends the email, password and device id as a JSON body to the login endpoint and returns the
 * reply mapped to ResponseLogin. The constructor fixes both the URL and the body, and
 * loadDataFromNetwork and syncExecute share one send path through the inherited doRequest with the
 * auth method.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class AuthLoginRequest  extends BaseRequest<ResponseLogin> {

    private static final String END_POINT = "login/login.json";
    private static final HttpMethods HTTP_METHOD = HttpMethods.auth;

    private JSONObject jsObjectRequest;


    protected final String POST_PARAM_EMAIL = "email";
    protected final String POST_PARAM_PASS = "password";
    protected final String POST_PARAM_DEVICE_ID = "device_id";


    public AuthLoginRequest(Context context, String email, String pass, String device_id) {
        super(ResponseLogin.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        jsObjectRequest = new JSONObject();
        try {
            jsObjectRequest.put(POST_PARAM_EMAIL, email);
            // JSONObject.put with a null value removes the key, so a null argument leaves that
            // field out of the body rather than sending a JSON null.
            jsObjectRequest.put(POST_PARAM_PASS, pass);
            jsObjectRequest.put(POST_PARAM_DEVICE_ID, device_id);

        } catch (JSONException e) {
            // A failed put is only printed, so construction carries on with the fields already
            // added.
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
        // The body travels as the serialized JSON string, so the header set above is what marks it
        // as JSON.
        HttpEntity<String> request = new HttpEntity<String>(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), request, ResponseLogin.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
