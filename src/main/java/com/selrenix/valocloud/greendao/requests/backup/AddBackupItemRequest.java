/*
 * Writes one backup item into the local greenDAO database and returns the same object as the
 * request result.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

public class AddBackupItemRequest extends BaseRequest<BackupItem> {

    private BackupItem mBackupItem;

    public AddBackupItemRequest(final BackupItem item) {
        super(BackupItem.class);
        mBackupItem = item;
    }

    @Override
    public BackupItem loadDataFromNetwork() throws Exception {
        // insertOrReplace works by primary key, so an item whose id already has a row overwrites
        // that row instead of adding a second one.
        GreenDaoController.getInstance().getDaoSession().getBackupItemDao().insertOrReplace(mBackupItem);
        return mBackupItem;
    }
}
