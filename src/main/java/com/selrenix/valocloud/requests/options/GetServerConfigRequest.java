/*
 * Fetches the server's config.json and returns the reply as a ServerConfig. The URL is built once
 * in the constructor and reused on each call, either through syncExecute or through
 * loadDataFromNetwork.
 */
package com.selrenix.valocloud.requests.options;

import android.content.Context;
import android.net.Uri;

import com.selrenix.valocloud.model.ServerConfig;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetServerConfigRequest extends BaseRequest<ServerConfig> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.get;
	private static final String END_POINT = "config.json";

	public GetServerConfigRequest(Context context) {
		super(ServerConfig.class, context);

		// Replaces the inherited builder with one rooted at getServerUrl(), so config.json is
		// appended to that base URL.
		uriBuilder = Uri.parse(getServerUrl()).buildUpon();
        uriBuilder.appendEncodedPath(END_POINT);
	}

    /**
     * Sends no entity, since the GET carries no body.
     */
    public ServerConfig syncExecute() {
        return doRequest(HTTP_METHOD, uriBuilder.toString(), null, ServerConfig.class);
    }

	@Override
	public ServerConfig loadDataFromNetwork() throws Exception {
		return syncExecute();
	}

	@Override
	protected String createCacheKey() {
		return null;
	}

}
