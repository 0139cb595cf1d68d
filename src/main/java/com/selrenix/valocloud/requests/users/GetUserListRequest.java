/*
 * Lists user profiles by sending a GET to the users endpoint with a hand-built query string. The
 * constructor turns each id into an ids[]=value pair inside a StringBuilder that starts with '?'.
 * loadDataFromNetwork appends that text to the URI string before calling doRequest.
 */
package com.selrenix.valocloud.requests.users;

import android.content.Context;

import com.selrenix.valocloud.model.UserProfileList;
import com.selrenix.valocloud.requests.BaseRequest;

import java.util.List;

public class GetUserListRequest extends BaseRequest<UserProfileList> {
    private final static String END_POINT = "users";
    private final static HttpMethods HTTP_METHOD = HttpMethods.get;

    protected final String GET_PARAM_IDS_ARRAY = "ids[]";
    protected final String GET_PARAM_LETTER_FILTER = "q";

    private StringBuilder stringBuilder;
    private List<String> list;

    public GetUserListRequest(Context context, List<String> ids, String letterFiler) {
        super(UserProfileList.class, context);
        uriBuilder.appendEncodedPath(END_POINT);
        stringBuilder = new StringBuilder();
        stringBuilder.append('?');
        // A null or empty list leaves only the '?' in the query.
        if (ids != null) {
            if (ids.size() > 0) {
                for (String s : ids) {
                    // Ids are appended as given, without encoding, and each is followed by '&';
                    // ids a and b give ?ids[]=a&ids[]=b&.
                    stringBuilder.append(GET_PARAM_IDS_ARRAY).append("=").append(s).append('&');
                }
            }
        }
    }


    @Override
    public UserProfileList loadDataFromNetwork() throws Exception {
        return doRequest(HTTP_METHOD, (uriBuilder.toString() + stringBuilder.toString()), null, UserProfileList.class);
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

}
