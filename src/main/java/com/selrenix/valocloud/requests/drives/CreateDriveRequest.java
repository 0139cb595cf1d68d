/*
 * Sends a POST to drives with a JSON body naming the device, the drive name and the kind, and
 * returns the created Drive. The constructor fills the body. syncExecute attaches the headers and
 * sends it, and loadDataFromNetwork only delegates.
 */
package com.selrenix.valocloud.requests.drives;

import android.content.Context;

import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class CreateDriveRequest extends BaseRequest<Drive> {
    private JSONObject jsObjectRequest;
    private static final HttpMethods HTTP_METHOD = HttpMethods.post;
    private final static String END_POINT = "drives";

    protected final String POST_PARAM_DEVICE_ID = "device_id";
    protected final String POST_PARAM_DRIVE_NAME = "drive_name";
    protected final String POST_PARAM_KIND = "kind";


    public CreateDriveRequest(Context context, String driveName, String driveKind, String deviceId) {
        super(Drive.class, context);

        uriBuilder.appendEncodedPath(END_POINT);


        jsObjectRequest = new JSONObject();
        try {
            // All three keys are put without null checks. org.json's put removes the key when the
            // value is null, so a null argument is simply not sent.
            jsObjectRequest.put(POST_PARAM_DEVICE_ID, deviceId);
            jsObjectRequest.put(POST_PARAM_DRIVE_NAME, driveName);
            jsObjectRequest.put(POST_PARAM_KIND, driveKind);
        }catch (JSONException ex){
            // A JSONException is printed and swallowed, leaving the body with the keys put before
            // it.
            ex.printStackTrace();
        }
    }


    public Drive syncExecute() throws Exception{

        HttpHeaders headers = new HttpHeaders();
        // The content type is set by header name as a raw string, with an explicit UTF-8 charset.
        headers.set("Content-type", "application/json; charset=utf-8");

        HttpEntity<String> httpEntity = new HttpEntity(jsObjectRequest.toString(), headers);
        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, Drive.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

    @Override
    public Drive loadDataFromNetwork() throws Exception {
        return syncExecute();
    }


}
