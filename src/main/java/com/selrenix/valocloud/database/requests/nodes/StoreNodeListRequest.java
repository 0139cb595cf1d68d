/*
 * Upserts a list of nodes in one transaction, updating rows that already exist and inserting the
 * rest through the inherited helpers. The same list object is returned whatever the outcome, and
 * failures are reported only through cancel().
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class StoreNodeListRequest extends BaseRequest<NodeList> {

    protected NodeList list;

    public StoreNodeListRequest(NodeList list) {
        super(NodeList.class);
        this.list = list;
    }

    @Override
    public NodeList loadDataFromNetwork() {

        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // An empty list opens and closes the database without starting a transaction.
        if (this.list.size() > 0) {
            boolean error = false;
            try {
                db.beginTransaction();
                // The first failed update or insert stops the loop. Nodes written before it are
                // discarded too, since nothing is committed.
                for (Node node : list) {
                    if (isNodeExists(db, node.getId())) {
                        if (!updateNodeFull(db, node)) {
                            error = true;
                            break;
                        }
                    } else
                        if (!addNodeFull(db, node)) {
                            error = true;
                            break;
                        }
                }

                if (!error) {
                    db.setTransactionSuccessful();
                } else {
                    // cancel() runs both on a reported failure and on an exception, and
                    // endTransaction then discards every write made by this call.
                    cancel();
                }
            } catch (Exception e) {
                cancel();
            } finally {
                db.endTransaction();
                DbManager.getInstance().closeDatabase();
            }
        } else {
            DbManager.getInstance().closeDatabase();
        }
        return list;
    }
}
