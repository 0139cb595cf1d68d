/*
 * Shared SQLite helpers for RoboSpice requests that read and write the nodes and versions tables.
 * Each helper takes a database that is already open and reports success as a boolean; opening,
 * closing and transactions are left to the caller. The existence checks query by id, and the add
 * and update pairs map model getters onto columns. addNodeFull and updateNodeFull write a node and
 * then its current version, after linking that version to the node id.
 */
package com.selrenix.valocloud.database.requests;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeVersion;
import com.octo.android.robospice.request.SpiceRequest;

public abstract class BaseRequest<RESULT> extends SpiceRequest<RESULT> {

    public BaseRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    /**
     * True only when exactly one row in nodes has this id. The cursor is closed in finally, so it
     * is released even if getCount throws.
     */
    protected boolean isNodeExists(SQLiteDatabase db, String dbId) {
        Cursor cursor = db.query("nodes",
                new String[]{"id"},
                "id = ?",
                new String[]{dbId},
                null,
                null,
                null);

        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    protected boolean isNodeVersionExists(SQLiteDatabase db, String dbVersionId) {
        Cursor cursor = db.query("versions",
                new String[]{"id"},
                "id = ?",
                new String[]{dbVersionId},
                null,
                null,
                null);

        try {
            return cursor.getCount() == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * insert returns -1 when no row is written, so false here means nothing was added.
     */
    protected boolean addNodeVersion(SQLiteDatabase db, NodeVersion nodeVersion) {
        ContentValues record = new ContentValues();
        record.put("id", nodeVersion.getId());
        record.put("node_id", nodeVersion.getNodeId());
        record.put("size", nodeVersion.getSize());
        record.put("checksum", nodeVersion.getChecksum());
        record.put("created_at", nodeVersion.getCreatedAt());
        record.put("updated_at", nodeVersion.getUpdatedAt());

        return db.insert("versions", null, record) != -1;
    }

    /**
     * The id is left out of the values and used only in the where clause, so it is never changed.
     * The result is true only when exactly one row matched.
     */
    protected boolean updateNodeVersion(SQLiteDatabase db, NodeVersion nodeVersion) {
        ContentValues record = new ContentValues();
        record.put("node_id", nodeVersion.getNodeId());
        record.put("size", nodeVersion.getSize());
        record.put("checksum", nodeVersion.getChecksum());
        record.put("created_at", nodeVersion.getCreatedAt());
        record.put("updated_at", nodeVersion.getUpdatedAt());

        return db.update("versions", record, "id = ?", new String[]{nodeVersion.getId()}) == 1;
    }

    protected boolean deleteNodeVersion(SQLiteDatabase db, NodeVersion nodeVersion) {
        return db.delete("versions", "id = ?", new String[]{nodeVersion.getId()}) == 1;
    }

    /**
     * Removes every version of one node. Unlike deleteNodeVersion, any count above zero is
     * success, so a node with no stored versions gives false.
     */
    protected boolean deleteNodeVersions(SQLiteDatabase db, String nodeId) {
        return db.delete("versions", "node_id = ?", new String[]{nodeId}) > 0;
    }

    protected boolean addNode(SQLiteDatabase db, Node node) {
        ContentValues record = new ContentValues();
        record.put("id", node.getId());
        record.put("parent_id", node.getParentId());
        record.put("user_id", node.getUserId());
        record.put("name", node.getName());
        record.put("is_file", node.isFile());
        record.put("system_type", node.getSystemType());
        record.put("size", node.getSize());
        record.put("is_deleted", node.isDeleted());
        record.put("permissions", node.getPermissions().getPermissionsFlag());
        record.put("created_at", node.getCreatedAt());
        record.put("updated_at", node.getUpdatedAt());
        record.put("has_shares", node.isHasShares());
        record.put("has_my_shares", node.isHasMyShares());

        if (node.getCurrentVersion() != null)
            record.put("vers_id", node.getCurrentVersion().getId());

        return db.insert("nodes", null, record) != -1;
    }

    protected boolean updateNode(SQLiteDatabase db, Node node) {
        ContentValues record = new ContentValues();
        record.put("parent_id", node.getParentId());
        record.put("user_id", node.getUserId());
        record.put("name", node.getName());
        record.put("is_file", node.isFile());
        record.put("system_type", node.getSystemType());
        record.put("size", node.getSize());
        record.put("is_deleted", node.isDeleted());
        record.put("permissions", node.getPermissions().getPermissionsFlag());
        record.put("created_at", node.getCreatedAt());
        record.put("updated_at", node.getUpdatedAt());
        record.put("has_shares", node.isHasShares());
        record.put("has_my_shares", node.isHasMyShares());

        // When there is no current version, vers_id is left out of the record, so the update keeps
        // the vers_id the row already holds rather than clearing it.
        if (node.getCurrentVersion() != null)
            record.put("vers_id", node.getCurrentVersion().getId());

        return db.update("nodes", record, "id = ?", new String[]{node.getId()}) == 1;
    }

    protected boolean deleteNode(SQLiteDatabase db, String nodeId) {
        return db.delete("nodes", "id = ?", new String[]{nodeId}) == 1;
    }

    /**
     * delete returns the number of removed rows, so >= 0 is true even when the parent has no
     * children.
     */
    protected boolean deleteNodesByParentId(SQLiteDatabase db, String nodeId) {
        return db.delete("nodes", "parent_id = ?", new String[]{nodeId}) >= 0;
    }

    /**
     * Both inserts run even if the first one fails, and the result is true only when both succeed.
     * A node without a current version counts its version step as done. There is no transaction
     * here, so a caller that needs all-or-nothing must wrap this call. Example: the node insert
     * works and the version insert returns -1, so the node row stays and the method returns false.
     */
    protected boolean addNodeFull(SQLiteDatabase db, Node node) {
        boolean NodeAddSuccess = addNode(db, node);
        boolean NodeVersionAddSuccess =  true;
        if (node.getCurrentVersion() != null) {
            // Overwrites the version's node_id with this node's id, so the versions row points at
            // the node just written.
            node.getCurrentVersion().setNodeId(node.getId());
            NodeVersionAddSuccess = addNodeVersion(db, node.getCurrentVersion());
        }

        return NodeAddSuccess && NodeVersionAddSuccess;
    }

    /**
     * Follows the same pattern as addNodeFull. It updates the node, relinks and updates its
     * current version, and succeeds only if each update touched exactly one row.
     */
    protected boolean updateNodeFull(SQLiteDatabase db, Node node) {
        boolean NodeUpdateSuccess = updateNode(db, node);
        boolean NodeVersionUpdateSuccess = true;
        if (node.getCurrentVersion() != null) {
            node.getCurrentVersion().setNodeId(node.getId());
            NodeVersionUpdateSuccess = updateNodeVersion(db, node.getCurrentVersion());
        }

        return NodeUpdateSuccess && NodeVersionUpdateSuccess;
    }
}
