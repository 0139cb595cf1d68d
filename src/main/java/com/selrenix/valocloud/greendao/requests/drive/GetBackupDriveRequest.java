/*
 * Loads from the local drive table the drives of one device whose kind is the exact string
 * "backup", and copies them into a new DriveList. The result is always a fresh list, empty when no
 * row matches.
 */
package com.selrenix.valocloud.greendao.requests.drive;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveDao;
import com.selrenix.valocloud.model.DriveList;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class GetBackupDriveRequest extends BaseRequest<DriveList> {
    private String mDeviceId;

    public GetBackupDriveRequest(String aDeviceId) {
        super(DriveList.class);
        mDeviceId = aDeviceId;
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        QueryBuilder<Drive> queryBuilder = GreenDaoController.getInstance().getDaoSession().getDriveDao().queryBuilder();
        // greenDAO combines both conditions with AND, so a drive needs this device id and the
        // backup kind to be returned.
        queryBuilder.where(DriveDao.Properties.DeviceId.eq(mDeviceId), DriveDao.Properties.Kind.eq("backup"));
        List<Drive> drives = queryBuilder.list();
        DriveList list = new DriveList();

        // The copy loop runs in query order, since no ordering is set on the builder.
        if(drives != null && drives.size() > 0) {
            for (int i = 0; i < drives.size(); i ++) {
                list.add(drives.get(i));
            }
        }
        return list;
    }
}
