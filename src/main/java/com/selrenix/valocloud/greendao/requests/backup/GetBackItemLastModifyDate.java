/*
 * Reads the newest last-modify time stored among local backup items, giving 0 when the table is
 * empty.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

import org.greenrobot.greendao.query.WhereCondition;

public class GetBackItemLastModifyDate extends BaseRequest <Long> {

    public GetBackItemLastModifyDate(){
        super(Long.class);
    }


    /**
     * A plain method that runs the database query on the caller's thread; loadDataFromNetwork does
     * not run this query.
     */
    public Long syncExecute() {
        Long result = 0L;
        // The raw SQL names the table backup and the column LAST_MODIFY_TIME directly, so it must
        // track any schema rename. limit(1) keeps unique() from failing when several rows tie.
        WhereCondition condition = new WhereCondition.StringCondition
                ("LAST_MODIFY_TIME = (SELECT MAX(LAST_MODIFY_TIME) FROM backup)");
        // Rows that share the maximum time (pictures of the same second) give one of them.
        BackupItem item = GreenDaoController.getInstance().getDaoSession().getBackupItemDao().queryBuilder().where(condition).limit(1).build().unique();

        if(item != null) {
            result = item.getLastModifyTime();
        }
        return result;
    }

    @Override
    public Long loadDataFromNetwork() throws Exception {
        return null;
    }
}
