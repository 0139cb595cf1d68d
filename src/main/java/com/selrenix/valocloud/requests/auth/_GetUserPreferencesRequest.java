/*
 * Builds the same device preferences GET as GetUserPreferencesRequest, but its network load throws
 * a message-not-readable exception instead of contacting the server.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.UserPreferences;
import com.selrenix.valocloud.requests.BaseRequest;

import org.springframework.http.converter.HttpMessageNotReadableException;

public class _GetUserPreferencesRequest extends BaseRequest<UserPreferences>{

    private static final String END_POINT = "preferences";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;
    private static final String PARAM_DEVICE_ID = "device_id";


    public _GetUserPreferencesRequest(Context context, String device_id) {
        super(UserPreferences.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        uriBuilder.appendQueryParameter(PARAM_DEVICE_ID, device_id);
    }

    // Always fails, to exercise the error handling path.
    @Override
    public UserPreferences loadDataFromNetwork() throws Exception {
        // The exception is thrown before any network call, so the URL built in the constructor is
        // never used on this path.
        throw new HttpMessageNotReadableException("Test Error");
    }

    /**
     * This still performs the real request when called directly, since only loadDataFromNetwork
     * was replaced.
     */
    public UserPreferences syncExecute() {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, UserPreferences.class);
    }


    @Override
    protected String createCacheKey() {
        return null;
    }
}
