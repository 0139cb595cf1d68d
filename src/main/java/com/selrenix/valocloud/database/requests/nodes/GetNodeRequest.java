/*
 * Reads a single node by id from the local store, joined with its current version and its offline
 * flag, and maps the row to a Node. syncExecute runs on the calling thread and loadDataFromNetwork
 * only delegates to it, so both return the same result. The result is null unless the query yields
 * exactly one row.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.Permissions;

public class GetNodeRequest extends BaseRequest<Node> {

    private String nodeId;

    public GetNodeRequest(String nodeId) {
        super(Node.class);
        this.nodeId = nodeId;
    }

    public Node syncExecute() {
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // The node stays null when the query returns zero rows or more than one row.
        Node node = null;
        // parent_id is selected instead of nodes.id because the id is already known from the
        // request. The id is bound through the ? argument.
        Cursor cursor = db.rawQuery(String.format(
                "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s," +
                        "%s,%s,%s,%s,%s,%s,%s,%s FROM %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "WHERE %s = ?",
                "parent_id", "user_id", "vers_id", "name", "is_file", "system_type",
                "nodes.size", "is_deleted", "permissions", "nodes.created_at", "nodes.updated_at",
                "deleted_at", "has_shares", "has_my_shares", "has_external_links", "versions.id AS versionId",
                "versions.size", "checksum", "versions.created_at AS v_createdAt", "versions.updated_at AS v_updatedAt",
                "offline_nodes.is_offline",
                "nodes",
                "versions", "nodes.vers_id", "versions.id",
                "offline_nodes", "nodes.id", "offline_nodes.node_id",
                "nodes.id"), new String[]{String.valueOf(nodeId)});
        // A result with several rows is treated like no match, for example when a join yields more
        // than one row for the node.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            node = createNode(cursor);
        }
        cursor.close();
        DbManager.getInstance().closeDatabase();
        return node;
    }

    @Override
    public Node loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    private Node createNode(Cursor rawData) {
        Node node = new Node();

        // The id comes from the request because the query does not select it.
        node.setId(nodeId);
        // The parent comes from the row, unlike the list requests, which take it from their
        // constructor.
        node.setParentId(rawData.getString(rawData.getColumnIndex("parent_id")));
        node.setUserId(rawData.getString(rawData.getColumnIndex("user_id")));
        String versionId = rawData.getString(rawData.getColumnIndex("vers_id"));

        if (versionId != null) {
            NodeVersion nodeVersion = new NodeVersion();
            // nodes.size and versions.size are both selected without an alias, so two result
            // columns carry the name size. Size is set only when a version id is present.
            long size = rawData.getLong(rawData.getColumnIndex("size"));
            nodeVersion.setId(versionId);
            nodeVersion.setNodeId(nodeId);
            nodeVersion.setSize(size);
            nodeVersion.setChecksum(rawData.getString(rawData.getColumnIndex("checksum")));
            nodeVersion.setCreatedAt(rawData.getString(rawData.getColumnIndex("v_createdAt")));
            nodeVersion.setUpdatedAt(rawData.getString(rawData.getColumnIndex("v_updatedAt")));
            node.setSize(size);
            node.setCurrentVersion(nodeVersion);
        }

        node.setName(rawData.getString(rawData.getColumnIndex("name")));
        // Integer flags read as true only when they equal 1.
        node.setIsFile(1 == rawData.getInt(rawData.getColumnIndex("is_file")));
        node.setSystemType(rawData.getString(rawData.getColumnIndex("system_type")));
        node.setIsDeleted(1 == rawData.getInt(rawData.getColumnIndex("is_deleted")));

        Permissions permissions = new Permissions();
        // The permissions integer is decoded by Permissions.setPermissionsByFlag.
        permissions.setPermissionsByFlag(rawData.getInt(rawData.getColumnIndex("permissions")));
        node.setPermissions(permissions);

        // These names resolve to the nodes timestamps, because the version timestamps are aliased
        // v_createdAt and v_updatedAt.
        node.setCreatedAt(rawData.getString(rawData.getColumnIndex("created_at")));
        node.setUpdatedAt(rawData.getString(rawData.getColumnIndex("updated_at")));

        node.setHasShares(1 == rawData.getInt(rawData.getColumnIndex("has_shares")));
        node.setHasMyShares(1 == rawData.getInt(rawData.getColumnIndex("has_my_shares")));
        // is_offline is NULL when there is no offline_nodes row for this node.
        node.setOffline(rawData.getInt(rawData.getColumnIndex("is_offline")));

        return node;
    }
}
