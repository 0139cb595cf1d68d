/*
 * Posts one form-encoded field to preferences/{id}/update and returns the raw response body as a
 * String. The constructor builds both the path and the form map. loadDataFromNetwork then wraps
 * that map with a form content type and sends it.
 */
package com.selrenix.valocloud.requests.preferences;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class UpdatePreferencesRequest extends BaseRequest<String>
{
	private static final HttpMethods HTTP_METHOD = HttpMethods.post;
	private static final String END_POINT = "preferences";
	private static final String END_POINT2 = "update";

	/**
	 * Form fields sent as the body. It holds one entry, local_preferences[local], set in the
	 * constructor.
	 */
	MultiValueMap<String, String> params;

	public UpdatePreferencesRequest(Context context, String id, String local) {
		super(String.class, context);

		params = new LinkedMultiValueMap<String, String>();

		// Segments are appended as given, without encoding, so id must already be URL-safe. For
		// example, id 42 yields .../preferences/42/update.
		uriBuilder.appendEncodedPath(END_POINT);
		uriBuilder.appendEncodedPath(id);
		uriBuilder.appendEncodedPath(END_POINT2);
		params.add("local_preferences[local]", local);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		// The form-urlencoded content type makes the params go out as key=value pairs rather than
		// as multipart parts.
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		HttpEntity<MultiValueMap<String, String>> requestEntity =
				new HttpEntity<MultiValueMap<String, String>>(params, headers);
		return doRequest(HTTP_METHOD, uriBuilder.toString(), requestEntity, String.class);
	}

	@Override
	protected String createCacheKey() {
		return null;
	}
}
