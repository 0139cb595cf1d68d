/*
 * Writes one node's is_offline value to offline_nodes as an update followed, if needed, by an
 * insert, without a transaction, and reports whether a row was written.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;

/**
 * Stores the offline mode of a node, inserting the row if it does not exist yet.
 */

public class SetOfflineMode extends BaseRequest<Boolean> {

    private int mode;
    private String nodeId;

    public SetOfflineMode(int mode, String nodeId) {
        super(Boolean.class);
        this.mode = mode;
        this.nodeId = nodeId;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        boolean success = true;
        ContentValues cv = new ContentValues();
        cv.put("is_offline", mode);
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // Only an update touching exactly one row ends the write. Any other count, zero included,
        // falls through to an insert.
        if (1 != db.update("offline_nodes", cv, "node_id = ?", new String[]{nodeId})) {
            // node_id is added only for the insert, so the update never rewrites the key column.
            cv.put("node_id", nodeId);

            // insert returns -1 on error, for example a constraint violation, and that is reported
            // as false.
            if (-1 == db.insert("offline_nodes", null, cv)) {
                success = false;
            }
        }
        DbManager.getInstance().closeDatabase();
        return success;
    }

}
