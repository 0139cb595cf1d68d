/*
 * Writes the caller's drive list to the drive table with insertOrReplaceInTx, so all rows go in
 * one transaction and existing keys are overwritten. The same list object is returned.
 */
package com.selrenix.valocloud.greendao.requests.drive;

import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.DriveList;

public class StoreDriveListRequest extends BaseRequest<DriveList> {
    private DriveList mDrives;

    public StoreDriveListRequest(DriveList drives) {
        super(DriveList.class);
        mDrives = drives;
    }

    @Override
    public DriveList loadDataFromNetwork() throws Exception {
        GreenDaoController.getInstance().getDaoSession().getDriveDao().insertOrReplaceInTx(mDrives);
        return mDrives;
    }
}
