/*
 * Saves one node in a transaction, updating it when a row with its id exists and inserting it
 * otherwise. The node passed in is returned regardless of outcome, and failures surface through
 * cancel().
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;

public class StoreNodeRequest extends BaseRequest<Node> {

    private Node node;

    public StoreNodeRequest(Node node) {
        super(Node.class);
        this.node = node;
    }

    @Override
    public Node loadDataFromNetwork() {
        boolean success = true;
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            if (isNodeExists(db, node.getId())) {
                success = updateNodeFull(db, node);
            } else
                success = addNodeFull(db, node);
            // A false result from either helper leaves the transaction unmarked, so endTransaction
            // rolls the write back.
            if (success) {
                db.setTransactionSuccessful();
            } else {
                cancel();
            }
        } catch (Exception e) {
            cancel();
        } finally {
            db.endTransaction();
            DbManager.getInstance().closeDatabase();
        }
        return this.node;
    }
}
