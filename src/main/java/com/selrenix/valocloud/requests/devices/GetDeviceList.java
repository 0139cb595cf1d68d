/*
 * Sends a GET to devices with one ids[] query entry per given id and returns the parsed
 * DeviceList. The constructor builds the query string apart from uriBuilder, and syncExecute joins
 * the two at send time.
 */
package com.selrenix.valocloud.requests.devices;

import android.content.Context;

import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.requests.BaseRequest;

import java.util.List;

public class GetDeviceList extends BaseRequest<DeviceList> {
    private final static String END_POINT = "devices";
    protected final String GET_PARAM_IDS_ARRAY = "ids[]";
    private static final HttpMethods HTTP_METHOD = HttpMethods.get;

    private StringBuilder stringBuilder;

    public GetDeviceList(Context context, List<String> deviceIdList) {
        super(DeviceList.class, context);

        uriBuilder.appendEncodedPath(END_POINT);


        stringBuilder = new StringBuilder();
        // For ["a", "b"] the suffix becomes "?ids[]=a&ids[]=b&". A null or empty list leaves just
        // "?". Ids are appended exactly as given.
        stringBuilder.append('?');

        if( deviceIdList != null && deviceIdList.size() > 0 ) {

            for ( String deviceId : deviceIdList) {
                stringBuilder.append(GET_PARAM_IDS_ARRAY).append('=').append(deviceId).append('&');
            }
        }
    }

    @Override
    protected String createCacheKey() {
        return null;
    }

    @Override
    public DeviceList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    public DeviceList syncExecute(){
        return doRequest(HTTP_METHOD, uriBuilder.toString() + stringBuilder.toString(), null, DeviceList.class);
    }
}
