/*
 * Calls the logout endpoint with a GET that carries the user token as a query parameter, and
 * returns the raw response body as a String.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class AuthLogoutRequest  extends BaseRequest<String> {

    private static final String END_POINT = "login/logout";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    private static final String PARAM_TOKEN = "token";


    public AuthLogoutRequest(Context context) {
        super(String.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        // The token is read once, when the request is built, so a token that changes afterwards is
        // not the one sent.
        uriBuilder.appendQueryParameter(PARAM_TOKEN, getUserToken());
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public String syncExecute() throws Exception {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
