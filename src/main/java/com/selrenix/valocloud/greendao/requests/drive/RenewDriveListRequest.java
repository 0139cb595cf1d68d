/*
 * Replaces the stored drives of one device with a new set. It deletes every drive row for that
 * device, then inserts the supplied drives in one transaction. The device id comes from the first
 * drive when the list is non-empty, and otherwise from the constructor argument.
 */
package com.selrenix.valocloud.greendao.requests.drive;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveDao;
import com.selrenix.valocloud.model.DriveList;

import org.greenrobot.greendao.query.QueryBuilder;

public class RenewDriveListRequest extends BaseRequest<DriveList> {
    private DriveList mDrives;
    private String mDeviceId;

    public RenewDriveListRequest(DriveList drives, String deviceId) {
        super(DriveList.class);
        mDrives = drives;
        mDeviceId = deviceId;
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        // The constructor id is only a fallback. If the first drive carries a different device id,
        // that device's rows are the ones cleared.
        String deviceId = mDeviceId;
        if (mDrives != null && mDrives.size() > 0) {
            deviceId = mDrives.get(0).getDeviceId();
        }
        // With no id from either source, nothing is deleted and a new empty list is returned.
        if (deviceId == null) {
            return new DriveList();
        }
        DriveDao driveDao = GreenDaoController.getInstance().getDaoSession().getDriveDao();
        QueryBuilder<Drive> queryBuilder = driveDao.queryBuilder();
        queryBuilder.where(DriveDao.Properties.DeviceId.eq(deviceId));
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

        // A null or empty list with a known id still clears that device's drives, and the caller's
        // list, possibly null, is returned.
        if (mDrives != null && mDrives.size() > 0) {
            driveDao.insertOrReplaceInTx(mDrives);
        }
        return mDrives;
    }
}
