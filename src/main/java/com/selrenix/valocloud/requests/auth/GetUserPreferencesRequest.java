/*
 * Fetches the preferences for one device with a GET whose only query parameter is device_id, and
 * maps the reply to UserPreferences.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetUserPreferencesRequest extends BaseRequest<UserPreferences>{

    private static final String END_POINT = "preferences";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;
    private static final String PARAM_DEVICE_ID = "device_id";


    public GetUserPreferencesRequest(Context context, String device_id) {
        super(UserPreferences.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        // appendQueryParameter encodes the value, so a device id containing spaces or ampersands
        // arrives intact, while the endpoint was appended already encoded.
        uriBuilder.appendQueryParameter(PARAM_DEVICE_ID, device_id);
    }

    @Override
    public UserPreferences loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public UserPreferences syncExecute() {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, UserPreferences.class);
    }


    @Override
    protected String createCacheKey() {
        return null;
    }
}
