/*
 * Removes one backup item's row from the local database by its id and returns the item it was
 * given.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

public class DeleteBackupItemRequest extends BaseRequest<BackupItem> {

    private BackupItem mItem;

    public DeleteBackupItemRequest(final BackupItem item) {
        super(BackupItem.class);
        mItem = item;
    }

    @Override
    public BackupItem loadDataFromNetwork() throws Exception {
        // Only the id is used; the caller's own object is returned whether or not a row matched
        // that key.
        GreenDaoController.getInstance().getDaoSession().getBackupItemDao().deleteByKey(mItem.getId());
        return mItem;
    }
}
