/*
 * Sends a PATCH to devices/{deviceId} with a JSON body holding only the fields that were given,
 * and returns the response body as a String. The constructor builds the URL and the body once.
 * syncExecute sends them, and loadDataFromNetwork only delegates to it, so a caller can run
 * syncExecute directly.
 */
package com.selrenix.valocloud.requests.devices;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class UpdateDeviceRequest extends BaseRequest<String>{
    private JSONObject jsObjectRequest;
    private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
    private final static String END_POINT = "devices";

    protected final String POST_PARAM_BACKUP_STATUS = "backup_status";
    protected final String POST_PARAM_DISPLAY_NAME = "display_name";

    private String deviceId;

    public UpdateDeviceRequest(Context context, String deviceId, String backupStatus, String displayName){
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendEncodedPath(deviceId);

        jsObjectRequest = new JSONObject();
        try {
            // A null argument leaves its key out of the body, so passing both as null sends "{}".
            if( backupStatus != null )
                jsObjectRequest.put(POST_PARAM_BACKUP_STATUS, backupStatus);
            if( displayName != null )
                jsObjectRequest.put(POST_PARAM_DISPLAY_NAME, displayName);
        }catch (JSONException ex){
            // On a JSONException the trace is printed and the request still goes out with whatever
            // keys were added before the failure.
            ex.printStackTrace();
        }

    }

    public String syncExecute(){
        HttpHeaders headers = new HttpHeaders();
        // Declares JSON content so the string body is read as JSON rather than as plain text.
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> httpEntity = new HttpEntity<>(jsObjectRequest.toString(), headers);

        return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, String.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }
}
