/*
 * Writes the caller's device list to the device table with insertOrReplaceInTx, so all writes
 * share one transaction and rows with an existing key are overwritten. The same list object is
 * returned.
 */
package com.selrenix.valocloud.greendao.requests.device;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.DeviceList;

public class StoreDeviceListRequest extends BaseRequest<DeviceList> {
    private DeviceList mDevices;

    public StoreDeviceListRequest(DeviceList devices) {
        super(DeviceList.class);
        mDevices = devices;
    }

    @Override
    public DeviceList loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getDeviceDao().insertOrReplaceInTx(mDevices);
        return mDevices;
    }
}
