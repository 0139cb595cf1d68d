/*
 * Empties the local database by dropping every greenDAO table and then recreating it from the
 * generated schema.
 */
package com.selrenix.valocloud.greendao.requests.common;

import com.selrenix.valocloud.backupnew.model.DaoMaster;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

public class ClearDataBaseRequest extends BaseRequest<Void> {

    public ClearDataBaseRequest() {
        super(Void.class);
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Dropping must come first. The true flags make both steps tolerate tables that are absent
        // or already present, so running the request twice is harmless.
        DaoMaster.dropAllTables(GreenDaoController.getInstance().getDaoSession().getDatabase(), true);
        DaoMaster.createAllTables(GreenDaoController.getInstance().getDaoSession().getDatabase(), true);
        return null;
    }
}
