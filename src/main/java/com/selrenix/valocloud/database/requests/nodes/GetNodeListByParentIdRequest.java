/*
 * Loads the direct children of one parent from the local SQLite store as a NodeList, joining each
 * node with its current version row and its offline_nodes flag. Folders come before files, and the
 * rest of the order uses a caller-chosen nodes column, case-insensitively, ascending or
 * descending. createNode turns each cursor row into a Node by reading columns by name, so the
 * SELECT labels and the names read there must agree.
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

public class GetNodeListByParentIdRequest extends BaseRequest<NodeList> {

    private String parentId;
    /**
     * The default sort, used by the one-argument constructor, is by node name.
     */
    private String sortField = "nodes.name";
    private boolean desc = false;

    public GetNodeListByParentIdRequest(String parentId) {
        super(NodeList.class);
        this.parentId = parentId;
    }

    public GetNodeListByParentIdRequest(String parentId, String sortField, boolean desc) {
        super(NodeList.class);
        this.parentId = parentId;
        // The nodes. prefix keeps columns such as size, created_at and updated_at unambiguous,
        // because the joined versions table selects columns with those names too. The value is
        // spliced into the SQL text, so it must be a plain column of nodes.
        this.sortField = "nodes." + sortField;
        this.desc = desc;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        NodeList list = new NodeList();
        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        // The %s placeholders only assemble column and table names, and the parent id is bound
        // through the ? argument. In ORDER BY is_file,<sortField> COLLATE NOCASE <dir>, the
        // direction and collation apply to sortField only. With desc=true, folders (is_file 0)
        // still come first, followed by names from Z to A.
        Cursor cursor = db.rawQuery(String.format(
                "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s," +
                        "%s,%s,%s,%s,%s,%s,%s, %s FROM %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "LEFT JOIN %s ON %s = %s " +
                        "WHERE %s = ? ORDER BY %s COLLATE NOCASE %s",
                "nodes.id", "user_id", "vers_id", "name", "is_file", "system_type",
                "nodes.size", "is_deleted", "permissions", "nodes.created_at", "nodes.updated_at",
                "deleted_at", "has_shares", "has_my_shares", "has_external_links", "versions.id AS versionId",
                "versions.size", "checksum", "versions.created_at AS v_createdAt", "versions.updated_at AS v_updatedAt",
                "offline_nodes.is_offline",
                "nodes",
                "versions", "nodes.vers_id", "versions.id",
                "offline_nodes", "nodes.id", "offline_nodes.node_id",
                "nodes.parent_id", "is_file," + sortField, desc ? "DESC" : "ASC"),
                new String[]{String.valueOf(parentId)});
        // When there are no rows, the method returns an empty list, never null.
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

        // Only one result column is labelled id, because versions.id is renamed versionId.
        node.setId(rawData.getString(rawData.getColumnIndex("id")));
        // The parent is taken from the request rather than the row, since the query matched only
        // rows whose parent_id equals it.
        node.setParentId(parentId);
        node.setUserId(rawData.getString(rawData.getColumnIndex("user_id")));
        String versionId = rawData.getString(rawData.getColumnIndex("vers_id"));

        if (versionId != null) {
            NodeVersion nodeVersion = new NodeVersion();
            // Size is set only when a version exists. nodes.size and versions.size are both
            // selected without an alias, so two result columns carry the name size.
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
        // Boolean flags are stored as integers, and only the value 1 reads as true.
        node.setIsFile(1 == rawData.getInt(rawData.getColumnIndex("is_file")));
        node.setSystemType(rawData.getString(rawData.getColumnIndex("system_type")));
        node.setIsDeleted(1 == rawData.getInt(rawData.getColumnIndex("is_deleted")));

        Permissions permissions = new Permissions();
        // Permissions are stored as one integer flag, which Permissions decodes.
        permissions.setPermissionsByFlag(rawData.getInt(rawData.getColumnIndex("permissions")));
        node.setPermissions(permissions);

        // created_at and updated_at resolve to the nodes columns, because the version timestamps
        // are aliased v_createdAt and v_updatedAt.
        node.setCreatedAt(rawData.getString(rawData.getColumnIndex("created_at")));
        node.setUpdatedAt(rawData.getString(rawData.getColumnIndex("updated_at")));

        node.setHasShares(1 == rawData.getInt(rawData.getColumnIndex("has_shares")));
        node.setHasMyShares(1 == rawData.getInt(rawData.getColumnIndex("has_my_shares")));
        // is_offline comes from the LEFT JOIN, so it is NULL when the node has no offline_nodes
        // row.
        node.setOffline(rawData.getInt(rawData.getColumnIndex("is_offline")));

        return node;
    }
}
