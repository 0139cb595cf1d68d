/*
 * Loads every backup item row from the local database into a new BackupItemsList.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

import java.util.List;

public class GetBackupItemsListRequest extends BaseRequest<BackupItemsList> {


    public GetBackupItemsListRequest() {
        super(BackupItemsList.class);
    }

    @Override
    public BackupItemsList loadDataFromNetwork() throws Exception {
        // The result is never null: an empty table gives an empty list, so callers can iterate it
        // directly.
        BackupItemsList resultList = new BackupItemsList();

        // No where clause or ordering is set, so rows come back in whatever order the database
        // returns them.
        List<BackupItem> dbList = GreenDaoController.getInstance().getDaoSession().getBackupItemDao().queryBuilder().list();

        if(dbList != null && dbList.size() > 0) {
            for(BackupItem item : dbList) {
                resultList.add(item);
            }
        }

        return resultList;
    }
}
