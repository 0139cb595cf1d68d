/*
 * Replaces the stored children of one parent with a given list in a single transaction.
 * deleteNodesByParentId removes the old rows, and then addNodeFull inserts each new node after its
 * parent id is set. The transaction is committed only if every step reports success, so otherwise
 * endTransaction rolls back the whole replacement.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class RenewChildrenNodes extends BaseRequest<Boolean> {

    protected final NodeList list;
    protected String parentId;

    public RenewChildrenNodes(String parentId, NodeList list) {
        super(Boolean.class);
        this.parentId = parentId;
        this.list = list;
    }

    public Boolean syncExecute() throws Exception {
        return loadDataFromNetwork();
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // size() is never negative, so only a null list skips the work. An empty list commits a
        // delete of every child of the parent.
        if (list != null && list.size() >= 0) {
            SQLiteDatabase db = DbManager.getInstance().openDatabase();
            try {
                db.beginTransaction();
                boolean error = !(deleteNodesByParentId(db, parentId));

                if (!error) {
                    for (Node node : list) {
                        // Each node in the caller's list is modified here, taking this parent id.
                        node.setParentId(parentId);
                        if (!addNodeFull(db, node)) {
                            error = true;
                            break;
                        }
                    }
                }
                if (!error)
                    db.setTransactionSuccessful();
            } catch (Exception e) {
                // The exception is rethrown after cancel(), while finally still ends the
                // transaction and closes the database.
                cancel();
                throw e;
            } finally {
                db.endTransaction();
                DbManager.getInstance().closeDatabase();
            }
        }
        // Returns true even when a failed insert rolled the replacement back; an exception is rethrown.
        return true;
    }
}
