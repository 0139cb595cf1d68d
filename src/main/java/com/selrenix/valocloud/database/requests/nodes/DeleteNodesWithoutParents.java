/*
 * Removes nodes whose parent_id has no matching row in nodes, running one compiled DELETE
 * statement inside a single transaction, then closes the statement and releases the shared
 * database.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;

/**
 * Delete nodes without parents
 */

public class DeleteNodesWithoutParents extends BaseRequest<Boolean> {

    /**
     * The self LEFT JOIN leaves parents.id NULL when no row carries the child's parent_id. A NULL
     * parent_id never satisfies the join condition, so nodes stored with a NULL parent match as
     * well.
     */
    private String queryDelete = "DELETE FROM nodes WHERE nodes.id IN (SELECT nodes.id FROM nodes LEFT JOIN nodes as parents ON nodes.parent_id = parents.id WHERE parents.id is NULL)";

    public DeleteNodesWithoutParents() {
        super(Boolean.class);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {

        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(queryDelete);
            db.beginTransaction();
            // repeat until no orphans are left, so whole orphaned subtrees get removed
            while (statement.executeUpdateDelete() != 0) {

            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            cancel();
        } finally {
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
            DbManager.getInstance().closeDatabase();
        }

        return false;
    }
}
