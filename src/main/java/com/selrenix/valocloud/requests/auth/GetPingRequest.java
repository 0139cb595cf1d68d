/*
 * Sends a GET with no body to the ping endpoint and maps the reply to CheckUserModel.
 */
package com.selrenix.valocloud.requests.auth;

import android.content.Context;

import com.selrenix.valocloud.model.CheckUserModel;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetPingRequest extends BaseRequest<CheckUserModel>{

    private static final String END_POINT = "auth/ping.json";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;


    public GetPingRequest(Context context) {
        super(CheckUserModel.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
    }

    @Override
    public CheckUserModel loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    /**
     * Declares no checked exception, unlike loadDataFromNetwork, which wraps it. It passes null as
     * the entity because this GET carries no body.
     */
    public CheckUserModel syncExecute() {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, CheckUserModel.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
