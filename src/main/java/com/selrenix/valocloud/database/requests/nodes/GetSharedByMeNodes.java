/*
 * Lists every locally stored node whose has_shares equals 1, at any depth, joined with its current
 * version and its offline flag. Results are ordered with folders before files and then by name,
 * ignoring case. The parentId given to the constructor does not enter the query, and createNode
 * copies it into every returned node as its parent.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;
import com.selrenix.valocloud.model.Permissions;

public class GetSharedByMeNodes extends BaseRequest<NodeList> {

    private String parentId;

    public GetSharedByMeNodes(String parentId) {
        super(NodeList.class);
        // This value is stamped onto each result as its parent id and takes no part in selecting
        // rows.
        this.parentId = parentId;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        NodeList list = new NodeList();
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // The query has no ? placeholder, so selectionArgs is null. ORDER BY is_file,name puts
        // folders (is_file 0) first, and COLLATE NOCASE applies to name only. For example, folder
        // Zeta precedes file alpha, and file alpha precedes file Beta.
        Cursor cursor = db.rawQuery(String.format(
                "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s," +
                        "%s,%s,%s,%s,%s,%s,%s,%s FROM %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "WHERE has_shares = 1 ORDER BY %s COLLATE NOCASE",
                "nodes.id", "user_id", "vers_id", "name", "is_file", "system_type",
                "nodes.size", "is_deleted", "permissions", "nodes.created_at", "nodes.updated_at",
                "deleted_at", "has_shares", "has_my_shares", "has_external_links", "versions.id AS versionId",
                "versions.size", "checksum", "versions.created_at AS v_createdAt", "versions.updated_at AS v_updatedAt",
                "offline_nodes.is_offline",
                "nodes",
                "versions", "nodes.vers_id", "versions.id",
                "offline_nodes", "nodes.id", "offline_nodes.node_id",
                "is_file,name"), null);
        // When nothing is shared, the method returns an empty list rather than null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Node n = createNode(cursor);
                list.add(n);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DbManager.getInstance().closeDatabase();
        return list;
    }

    private Node createNode(Cursor rawData) {
        Node node = new Node();

        // Only one result column is labelled id, because versions.id is aliased versionId.
        node.setId(rawData.getString(rawData.getColumnIndex("id")));
        // Every node gets the constructor's parentId as its parent, whatever parent_id its row
        // actually holds.
        node.setParentId(parentId);
        node.setUserId(rawData.getString(rawData.getColumnIndex("user_id")));
        // A NULL vers_id means the node has no current version, and the version block below is
        // skipped.
        String versionId = rawData.getString(rawData.getColumnIndex("vers_id"));

        if (versionId != null) {
            NodeVersion nodeVersion = new NodeVersion();
            // Two result columns are named size, because nodes.size and versions.size are both
            // selected without an alias.
            long size = rawData.getLong(rawData.getColumnIndex("size"));
            nodeVersion.setNodeId(node.getId());
            nodeVersion.setId(versionId);
            nodeVersion.setSize(size);
            nodeVersion.setChecksum(rawData.getString(rawData.getColumnIndex("checksum")));
            nodeVersion.setCreatedAt(rawData.getString(rawData.getColumnIndex("v_createdAt")));
            nodeVersion.setUpdatedAt(rawData.getString(rawData.getColumnIndex("v_updatedAt")));
            node.setSize(size);
            node.setCurrentVersion(nodeVersion);
        }

        node.setName(rawData.getString(rawData.getColumnIndex("name")));
        // Only the integer 1 counts as true for the stored flags.
        node.setIsFile(1 == rawData.getInt(rawData.getColumnIndex("is_file")));
        node.setSystemType(rawData.getString(rawData.getColumnIndex("system_type")));
        node.setIsDeleted(1 == rawData.getInt(rawData.getColumnIndex("is_deleted")));

        Permissions permissions = new Permissions();
        // Permissions are stored as one integer flag.
        permissions.setPermissionsByFlag(rawData.getInt(rawData.getColumnIndex("permissions")));
        node.setPermissions(permissions);

        // These names resolve to the nodes timestamps, because the version timestamps are aliased.
        node.setCreatedAt(rawData.getString(rawData.getColumnIndex("created_at")));
        node.setUpdatedAt(rawData.getString(rawData.getColumnIndex("updated_at")));

        node.setHasShares(1 == rawData.getInt(rawData.getColumnIndex("has_shares")));
        node.setHasMyShares(1 == rawData.getInt(rawData.getColumnIndex("has_my_shares")));
        // is_offline is NULL when the node has no offline_nodes row.
        node.setOffline(rawData.getInt(rawData.getColumnIndex("is_offline")));

        return node;
    }
}
