/*
 * Compares a server-supplied child list for one parent with the locally stored children and, when
 * they differ, replaces the local children with the server list through RenewChildrenNodes. The
 * comparison is index by index, so it relies on Node.NAME_FOLDER_COMPARATOR ordering the server
 * list the same way the local query orders its folders-first, name-sorted result. The result is
 * true when nothing was replaced and false after a replacement.
 */
package com.selrenix.valocloud.database.requests.nodes;

import android.content.Context;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.model.NodeVersion;

import java.util.Collections;

/**
 * Sync nodes
 */

public class SyncNodesWithServer extends BaseRequest<Boolean> {

    private Context context;
    private String parentId;
    private NodeList serverList;

    public SyncNodesWithServer(Context context, NodeList list, String parentId) {
        super(Boolean.class);
        this.context = context;
        this.serverList = list;
        this.parentId = parentId;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        boolean success = true;

        // Sorts the caller's list in place. The same sorted list is later stored by renewNodeList.
        sortList(serverList);

        NodeList list = getLocalNodeList(this.parentId);

        // Any difference triggers the replacement, and a null list on either side also counts as a
        // difference.
        if (!isTheSameLists(list, serverList)) {
            renewNodeList();
            // false means the local children were rewritten, not that an error occurred, and the
            // renewal's own result is ignored.
            success = false;
        }

        return success;
    }

    private NodeList getLocalNodeList(String parentId) throws Exception {
        return (new GetNodeListByParentIdRequest(parentId)).loadDataFromNetwork();
    }

    private void sortList(NodeList list) {
        Collections.sort(list, Node.NAME_FOLDER_COMPARATOR);
    }

    /**
     * Requires equal sizes, then walks both lists by index and stops at the first field that
     * differs. For example, with identical ids and names but a changed updatedAt on the second
     * node, the walk returns false at index 1.
     */
    private boolean isTheSameLists(NodeList list1, NodeList list2) {
        boolean sync = false;
        if (list1 != null && list2 != null) {
            if (list1.size() == list2.size()) {
                sync = true;
                int length = list1.size();
                for (int i = 0; i < length; i++) {
                    Node n1 = list1.get(i);
                    Node n2 = list2.get(i);
                    if (!n1.getId().equals(n2.getId())) {
                        sync = false;
                        break;
                    }
                    if (!n1.getName().equals(n2.getName())) {
                        sync = false;
                        break;
                    }
                    if (n1.isHasShares() != n2.isHasShares()) {
                        sync = false;
                        break;
                    }
                    if (n1.isOffline() != n2.isOffline()) {
                        sync = false;
                        break;
                    }
                    if (!n1.getUpdatedAt().equals(n2.getUpdatedAt())) {
                        sync = false;
                        break;
                    }
                    NodeVersion nv1 = n1.getCurrentVersion();
                    NodeVersion nv2 = n2.getCurrentVersion();
                    // Versions match when both are absent, or when both are present with equal
                    // ids. A version on only one side counts as a difference.
                    if (nv1 != null && nv2 != null) {
                        if (!nv1.getId().equals(nv2.getId())) {
                            sync = false;
                            break;
                        }
                    } else if (nv1 == null && nv2 != null) {
                        sync = false;
                        break;
                    } else if (nv1 != null) {
                        sync = false;
                        break;
                    } else {
                        // both are nulls
                    }
                    // Permissions are compared as their combined integer flag.
                    if (n1.getPermissions().getPermissionsFlag() != n2.getPermissions().getPermissionsFlag()) {
                        sync = false;
                        break;
                    }
                }
            }
        }
        return sync;
    }

    private Boolean renewNodeList() throws Exception {
        // The sorted server list becomes the new set of children for parentId, and
        // RenewChildrenNodes sets each node's parent id.
        return (new RenewChildrenNodes(parentId, serverList)).loadDataFromNetwork();
    }
}
