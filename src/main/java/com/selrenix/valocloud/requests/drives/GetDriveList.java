/*
 * Sends a GET for the drives collection and returns it parsed as a DriveList, optionally filtered
 * to one device. The URL is fixed in the constructor, and loadDataFromNetwork only sends it.
 */
package com.selrenix.valocloud.requests.drives;

import android.content.Context;

import com.selrenix.valocloud.model.DriveList;
import com.selrenix.valocloud.requests.BaseRequest;

public class GetDriveList extends BaseRequest<DriveList> {
    private final static String END_POINT= "drives";
    private static final String GET_PARAM_DEVICE_ID = "device_id";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    public GetDriveList(Context context, String deviceId) {
        super(DriveList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);
        // With a null deviceId no device_id parameter is added, and the plain drives URL is
        // requested.
        if ( deviceId != null ) {
            uriBuilder.appendQueryParameter(GET_PARAM_DEVICE_ID, deviceId);
        }
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        DriveList driveList = doRequest(HTTP_METHOD, uriBuilder.toString(), null, DriveList.class);
        return driveList;
    }

    @Override
    protected String createCacheKey() {
        return null;
    }
}
