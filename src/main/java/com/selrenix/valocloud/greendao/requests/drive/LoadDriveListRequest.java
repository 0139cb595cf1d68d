/*
 * Returns stored drives as a new DriveList. With the one-argument constructor it holds that
 * device's drives, and with the no-argument constructor it holds every drive in the table. No sort
 * order is applied.
 */
package com.selrenix.valocloud.greendao.requests.drive;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveDao;
import com.selrenix.valocloud.model.DriveList;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class LoadDriveListRequest extends BaseRequest<DriveList> {
    private String mDeviceId;

    public LoadDriveListRequest(String deviceId) {
        super(DriveList.class);
        mDeviceId = deviceId;
    }

    /**
     * Leaves the device filter unset, so the query below returns all drives.
     */
    public LoadDriveListRequest() {
        super(DriveList.class);
        mDeviceId = null;
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        DriveList list = new DriveList();
        QueryBuilder<Drive> queryBuilder = GreenDaoController.getInstance().getDaoSession().getDriveDao().queryBuilder();
        // A null id from either constructor skips the where clause instead of matching on null.
        if(mDeviceId != null) {
            queryBuilder.where(DriveDao.Properties.DeviceId.eq(mDeviceId));
        }
        List<Drive> deviceList = queryBuilder.list();
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                list.add(deviceList.get(i));
            }
        }
        return list;
    }
 }
