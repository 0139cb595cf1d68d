/*
 * Reads every stored device, sorted by name ascending, into a new DeviceList. It then moves the
 * device whose serial number equals the IMEI given to the constructor to the front, and the other
 * devices keep their name order.
 */
package com.selrenix.valocloud.greendao.requests.device;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceDao;
import com.selrenix.valocloud.model.DeviceList;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class LoadDeviceListRequest extends BaseRequest<DeviceList> {

    private String mIMEI;

    public LoadDeviceListRequest(String IMEI) {
        super(DeviceList.class);
        mIMEI = IMEI;
    }

    @Override
    public DeviceList loadDataFromNetwork() throws Exception {
        DeviceList devices = new DeviceList();
        QueryBuilder<Device> deviceQueryBuilder = GreenDaoController.getInstance().getDaoSession().getDeviceDao().queryBuilder();
        deviceQueryBuilder.orderAsc(DeviceDao.Properties.Name);
        List<Device> deviceList = deviceQueryBuilder.list();
        Device currentDevice = null;
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                // If several devices share this serial, the last one in name order is the one
                // moved. With no match, the list stays sorted by name alone.
                if (deviceList.get(i).getSerialNumber().equals(mIMEI)) {
                    currentDevice = deviceList.get(i);
                }
                devices.add(deviceList.get(i));
            }
        }
        // The remove-then-insert keeps the order of the rest. For example, names A, B, C with B
        // matching give B, A, C.
        if (currentDevice != null) {
            devices.remove(currentDevice);
            devices.add(0, currentDevice);
        }
        return devices;
    }
 }
