/*
 * Loads the child nodes of one parent from the node table in a chosen sort order. It then merges
 * in each node's offline flag, read through DbManager from the separate offline_nodes table. The
 * greenDAO query runs first, and the raw cursor query runs only when it returned rows. The offline
 * map is built once and looked up for each node. Nodes without an offline_nodes row keep the
 * offline value the node query loaded.
 */
package com.selrenix.valocloud.greendao.requests.node;

import android.database.Cursor;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;
import com.selrenix.valocloud.model.NodeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

public class LoadNodeListRequest extends BaseRequest<NodeList> {
    public static final int ORDER_FOLDER_NAME = 1;
    public static final int ORDER_CREATE_DATE = 2;
    private String mParentId;
    /**
     * Defaults to folder-name order. An order code other than the two constants leaves the query
     * unsorted.
     */
    private int mOrderType = ORDER_FOLDER_NAME;

    public LoadNodeListRequest(String parentId) {
        super(NodeList.class);
        mParentId = parentId;
    }

    public LoadNodeListRequest(String parentId, int orderType) {
        this(parentId);
        mOrderType = orderType;
    }

    @Override
    public NodeList loadDataFromNetwork() throws Exception {
        NodeList list = new NodeList();
        QueryBuilder<Node> queryBuilder = GreenDaoController.getInstance().getDaoSession().getNodeDao().queryBuilder();
        queryBuilder.where(NodeDao.Properties.ParentId.eq(mParentId));
        setOrder(queryBuilder);
        List<Node> nodeList = queryBuilder.list();

        if (nodeList != null && nodeList.size() > 0) {
            // The offline mode is kept in the offline_nodes table, which server refreshes leave alone;
            // it is read once for the whole list.
            Map<String, Integer> offlineModes = new HashMap<>();
            Cursor cursor = DbManager.getInstance().openDatabase().query("offline_nodes", new String[]{"node_id", "is_offline"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                offlineModes.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
            // closeDatabase is paired with the openDatabase call above, and it runs only after the
            // cursor is closed.
            DbManager.getInstance().closeDatabase();
            for (Node node : nodeList) {
                // If offline_nodes holds duplicate node_id rows, the last one the cursor returns
                // wins, because put overwrites the earlier value.
                if (offlineModes.containsKey(node.getId())) {
                    node.setOffline(offlineModes.get(node.getId()));
                }
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Applies the sort for mOrderType to the builder before list() runs. Any other value adds no
     * ORDER BY.
     */
    private void setOrder(QueryBuilder<Node> queryBuilder) {
        if (mOrderType == ORDER_FOLDER_NAME) {
            // IsFile ascending puts rows whose flag is false, stored as 0, ahead of those where it
            // is true, then sorts each group by name.
            queryBuilder.orderAsc(NodeDao.Properties.IsFile, NodeDao.Properties.Name);
        } else if (mOrderType == ORDER_CREATE_DATE) {
            // Within each IsFile group the newest CreatedAt comes first. For example, two nodes
            // created at the same time are then ordered by name ascending.
            queryBuilder
                    .orderAsc(NodeDao.Properties.IsFile)
                    .orderDesc(NodeDao.Properties.CreatedAt)
                    .orderAsc(NodeDao.Properties.Name);
        }
    }
 }
