/*
 * Retrieves the current user's profile with a GET on the profile path and returns the reply as a
 * UserProfile. The request has no body and no query.
 */
package com.selrenix.valocloud.requests.profile;

import android.content.Context;

import com.selrenix.valocloud.model.UserProfile;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetUserProfileRequest extends BaseRequest<UserProfile> {

	private static final HttpMethods HTTP_METHOD = HttpMethods.get;
	private static final String END_POINT = "profile";

	public GetUserProfileRequest(Context context) {
		super(UserProfile.class, context);

		uriBuilder.appendEncodedPath(END_POINT);
	}

	@Override
	public UserProfile loadDataFromNetwork() throws Exception {
		// Passes a null entity because this GET sends no body.
		return doRequest(HTTP_METHOD, uriBuilder.toString(), null, UserProfile.class);
	}

	@Override
	protected String createCacheKey() {
		return null;
	}

}
