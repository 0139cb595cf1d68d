/*
 * Runs the same drives query as GetDriveList but returns the unparsed response body as a String.
 * The URL, with its optional device filter, is fixed in the constructor.
 */
package com.selrenix.valocloud.requests.drives;

import android.content.Context;

import com.selrenix.valocloud.requests.BaseRequest;

public class GetDriveListStr extends BaseRequest<String> {
    private final static String END_POINT= "drives";
    private static final String GET_PARAM_DEVICE_ID = "device_id";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetDriveListStr(Context context, String deviceId) {
        super(String.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // A null deviceId omits device_id, and the unfiltered list is requested.
        if ( deviceId != null ) {
            uriBuilder.appendQueryParameter(GET_PARAM_DEVICE_ID, deviceId);
        }
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        String driveListStr = doRequest(HTTP_METHOD, uriBuilder.toString(), null, String.class);
        return driveListStr;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
