/*
 * Requests the same preferences URL as GetUserPreferencesRequest but returns the response body as
 * an unparsed String instead of a UserPreferences object.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class GetUserPreferencesRequestStr extends BaseRequest<String>{

    private static final String END_POINT = "preferences";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;
    private static final String PARAM_DEVICE_ID = "device_id";


    public GetUserPreferencesRequestStr(Context context, String device_id) {
        super(String.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendQueryParameter(PARAM_DEVICE_ID, device_id);
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public String syncExecute() {
        // With String.class as the target type, the reply text comes back as-is rather than being
        // mapped to a model.
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
    }


    @Override
    protected String createCacheKey() {
        return null;
    }
}
