/*
 * Inserts or overwrites one drive row by its key in the drive table and returns the same Drive
 * object it was given.
 */
package com.selrenix.valocloud.greendao.requests.drive;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Drive;

public class StoreDriveRequest extends BaseRequest<Drive> {
    private Drive mDrive;

    public StoreDriveRequest(Drive drive) {
        super(Drive.class);
        mDrive = drive;
    }

    @Override
    public Drive loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getDriveDao().insertOrReplace(mDrive);
        return mDrive;
    }
}
