/*
 * Changes the read_only flag of an existing share by sending a PATCH to shares/{shareId} with a
 * one-field JSON body, and returns the response as a String. The body is built in the constructor
 * and serialized with a JSON content type in syncExecute. loadDataFromNetwork delegates there.
 */
package com.selrenix.valocloud.requests.shares;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class UpdateShareRequest extends BaseRequest<String> {

	protected final String POST_PARAM_READ_ONLY = "read_only";

	private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
	private static final String END_POINT = "shares";
	private JSONObject jsObjectRequest;

	public UpdateShareRequest(Context context, String shareId,
		boolean readOnly) {
		super(String.class, context);
		uriBuilder.appendEncodedPath(END_POINT);
		// shareId is appended as it is, so it must already be a URL-safe segment.
		uriBuilder.appendEncodedPath(shareId);
		jsObjectRequest = new JSONObject();
		try {
			// Only the flag is sent. For readOnly false the body is {"read_only":false}.
			jsObjectRequest.put(POST_PARAM_READ_ONLY, readOnly);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String syncExecute() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-type", "application/json; charset=utf-8");
		HttpEntity<String> httpEntity = new HttpEntity<String>(jsObjectRequest.toString(), headers);
		return doRequest(HTTP_METHOD, uriBuilder.toString(), httpEntity, String.class);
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
