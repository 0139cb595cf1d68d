/*
 * Registers a device by posting its name, type and serial number as a JSON body, and maps the
 * reply to ResponseLogin, the same type the login and bind requests return. The constructor fills
 * in the URL and the body, and each execution wraps that body with a JSON content-type header and
 * sends it through doRequest with the post method.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.responses.ResponseLogin;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class RegisterDeviceRequest extends BaseRequest<ResponseLogin> {

    private static final String END_POINT = "login/register_device.json";
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;

    private JSONObject jsObjectRequest;


    /**
     * The JSON keys sent are name, type and serial_number, not the constructor's parameter names.
     */
    protected final String POST_PARAM_DEVICE_NAME = "name";
    protected final String POST_PARAM_DEVICE_TYPE = "type";

    protected final String POST_PARAM_SERIAL_NUMBER = "serial_number";


    public RegisterDeviceRequest(Context context, String device_name, String device_type, String device_serial_number) {
        super(ResponseLogin.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        jsObjectRequest = new JSONObject();
        try {
            // Each put with a null value drops that key, and a JSONException stops the remaining
            // puts and is only printed.
            jsObjectRequest.put(POST_PARAM_DEVICE_NAME, device_name);
            jsObjectRequest.put(POST_PARAM_DEVICE_TYPE, device_type);
            jsObjectRequest.put(POST_PARAM_SERIAL_NUMBER, device_serial_number);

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
        HttpEntity<String> request = new HttpEntity<String>(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), request, ResponseLogin.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
