/*
 * Sorts the passed device list in place with Device.DISPLAY_NAME_COMPARATOR; the result is always
 * true, so the caller reads the reordered list it passed in.
 */
package com.selrenix.valocloud.database.requests.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;

import java.util.Collections;

public class SortDeviceList extends BaseRequest<Boolean> {

    private final DeviceList list;

    public SortDeviceList(DeviceList list) {
        super(Boolean.class);
        this.list = list;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        Collections.sort(list, Device.DISPLAY_NAME_COMPARATOR);

        return true;
    }
}
