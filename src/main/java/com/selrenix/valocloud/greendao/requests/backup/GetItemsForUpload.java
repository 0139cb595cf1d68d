/*
 * Selects local backup items eligible for upload, sets action 3 on each and returns them in a new
 * list. The same query runs either through the request or directly via syncExecute.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemDao;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class GetItemsForUpload extends BaseRequest<BackupItemsList> {

    public GetItemsForUpload() {
        super(BackupItemsList.class);

    }

    @Override
    public BackupItemsList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }



    /**
     * Can be called without the request service, in which case the database query runs on the
     * caller's thread.
     */
    public BackupItemsList syncExecute() {
        BackupItemsList result_list = new BackupItemsList();
        QueryBuilder<BackupItem> builder = GreenDaoController.getInstance().getDaoSession().getBackupItemDao().queryBuilder();
        // only items with a status below 16 are picked up for upload
        builder.where(BackupItemDao.Properties.Status.lt(16));

        List<BackupItem> list = builder.list();

        if(list != null && list.size() > 0) {
            for(BackupItem i : list) {
                // Only the in-memory objects are changed, because nothing here writes the action
                // back to the database. No matching rows gives an empty list, not null.
                i.setAction(3);
                result_list.add(i);
            }
        }
        return result_list;
    }
}
