/*
 * Deletes one share with a DELETE to shares/{shareId} and returns the response body as a String.
 * There is no request body, and loadDataFromNetwork simply calls syncExecute.
 */
package com.selrenix.valocloud.requests.shares;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class DestroyShareRequest extends BaseRequest<String> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.delete;
	private static final String END_POINT = "shares";

	public DestroyShareRequest(Context context, String shareId) {
		super(String.class, context);
		uriBuilder.appendEncodedPath(END_POINT);
		// The ID is appended without encoding, so share abc gives .../shares/abc.
		uriBuilder.appendEncodedPath(shareId);
	}

	public String syncExecute() {
		return doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		return syncExecute();
	}

	@Override
	protected String createCacheKey() {
		return null;
	}
}
