/*
 * Asks the server to remove the user's avatar by sending a PATCH to profile with the JSON body
 * {"_delete_avatar":1}, and returns the response as a String. The body is built once in the
 * constructor and serialized on each syncExecute call. loadDataFromNetwork just delegates there.
 */
package com.selrenix.valocloud.requests.profile;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

public class DeleteAvatarRequest extends BaseRequest<String> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.patch;
	private static final String END_POINT = "profile";

	protected final String POST_PARAM_DELETE_AVATAR = "_delete_avatar";

	private JSONObject jsObjectRequest;

	public DeleteAvatarRequest(Context context) {
		super(String.class, context);

		uriBuilder.appendEncodedPath(END_POINT);
		jsObjectRequest = new JSONObject();
		try {
			// If this throws, the exception is only printed and the body stays an empty object {}.
			jsObjectRequest.put(POST_PARAM_DELETE_AVATAR, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String syncExecute() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		// The header is set by its raw name so that the string body is labelled as UTF-8 JSON.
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
