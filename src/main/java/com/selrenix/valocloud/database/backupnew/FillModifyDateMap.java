/*
 * Fills a shared map of CompareItem entries, keyed by a server-style path, with device
 * modification times from an image list or server modification times from a node list. Each
 * constructor sets up one source, and loadDataFromNetwork processes whichever list is set. A new
 * key gets a fresh entry, while an existing entry has only its own time field updated, so two
 * requests run over the same map bring both sides together under matching keys.
 */
package com.selrenix.valocloud.database.backupnew;

import com.selrenix.valocloud.backupnew.sync.CompareItem;
import com.selrenix.valocloud.backupnew.utils.Util;
import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;
import com.selrenix.valocloud.utils.DTUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FillModifyDateMap extends BaseRequest<Boolean> {

    private ConcurrentHashMap<String, CompareItem> mMap = null;
    private NodeList mNodeList = null;
    private ImageList mImageList = null;

    /**
     * Copied in the constructor, then inverted by generateNodeIdPathMap into mNodeIdPathMap, which
     * maps a node id back to its path.
     */
    private HashMap<String, String> mPathNodeIdMap = null;
    private HashMap<String, String> mNodeIdPathMap = null;


    public FillModifyDateMap(ConcurrentHashMap<String, CompareItem> mMap, ImageList images) {
        super(Boolean.class);
        if (this.mMap == null) {
            this.mMap = mMap;
        }
        mImageList = images;
    }

    public FillModifyDateMap(ConcurrentHashMap<String, CompareItem> mMap,
                             HashMap<String, String> pathNodeIdMap, NodeList nodes) {
        super(Boolean.class);
        if (this.mMap == null) {
            this.mMap = mMap;
        }
        mNodeList = nodes;
        mPathNodeIdMap = new HashMap<String, String>(pathNodeIdMap);
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        if (mNodeList != null) {
            fillFromNodeList();
        }
        if (mImageList != null) {
            fillFromImageList();
        }
        return true;
    }

    private void fillFromImageList() {
        for (Image image : mImageList) {
            long modTimeReal = image.getDeviceModTime();
            // The key is "/images", the transformed directory and the file name joined together,
            // so it must equal the key built for the matching server node.
            String systemTypeReal = "/images" + Util.transformToServerPath(image.getPath()) + image.getFileName();
            if (mMap.containsKey(systemTypeReal)) {
                mMap.get(systemTypeReal).deviceModTime = modTimeReal;
            } else {
                CompareItem item = new CompareItem();
                item.deviceModTime = modTimeReal;
                mMap.put(systemTypeReal, item);
            }
        }
    }

    private void fillNodeFullName(Node node) {
        // The full name is the parent's path plus the node name: for example, parent id "7" mapped
        // to "/p/" and name "a.jpg" give "/p/a.jpg". Every node whose parent id is unknown gets
        // "", so all such nodes share one map key.
        if (mNodeIdPathMap.containsKey(node.getParentId())) {
            node.setSystemType(mNodeIdPathMap.get(node.getParentId()) + node.getName());
        } else {
            node.setSystemType("");
        }
    }

    private void generateNodeIdPathMap() {
        this.mNodeIdPathMap = new HashMap<String, String>();
        // If two paths map to the same node id, only one survives, and which one depends on
        // HashMap iteration order.
        for (Map.Entry<String, String> entry : mPathNodeIdMap.entrySet()) {
            this.mNodeIdPathMap.put(entry.getValue(), entry.getKey());
        }
    }

    private long getLastModTime(Node node) {
        // A node without a current version contributes a server time of 0.
        if (node.getCurrentVersion() != null) {
            return DTUtil.getTimestamp(node.getCurrentVersion().getModifiedAt());
        }
        return 0;
    }

    private void addToCompareList(Node node) {
        if (mMap.containsKey(node.getSystemType())) {
            mMap.get(node.getSystemType()).serverModTime = getLastModTime(node);
        } else {
            CompareItem item = new CompareItem();
            item.serverModTime = getLastModTime(node);
            mMap.put(node.getSystemType(), item);
        }
    }

    private void fillFromNodeList() {
        // Must run before the loop, because fillNodeFullName reads the inverted map.
        generateNodeIdPathMap();
        for (Node node : mNodeList) {
            fillNodeFullName(node);
            addToCompareList(node);
        }
    }
}
