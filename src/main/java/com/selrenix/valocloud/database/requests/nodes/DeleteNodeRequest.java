/*
 * Deletes one node row inside a transaction using the inherited isNodeExists and deleteNode
 * helpers, and releases the shared database through DbManager on both branches.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;

public class DeleteNodeRequest extends BaseRequest<Boolean> {

    private String nodeId;

    public DeleteNodeRequest(String nodeId) {
        super(Boolean.class);
        this.nodeId = nodeId;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // Both branches below call closeDatabase once, which balances this single openDatabase
        // call.
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        if (isNodeExists(db, nodeId)) {
            try {
                db.beginTransaction();
                deleteNode(db, nodeId);
                db.setTransactionSuccessful();
            } catch (Exception ignore) {
                cancel();
            } finally {
                db.endTransaction();
                DbManager.getInstance().closeDatabase();
            }
        } else {
            DbManager.getInstance().closeDatabase();
        }
        return false;
    }
}
