/*
 * Builds the upload queue by passing the modification-date map, the device image list and the
 * queue read from the local database to a QueueGenerator. The server node list is added when
 * present. It returns the list the generator produced. This request only chooses which generator
 * pass to run; it does no comparing itself.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.sync.CompareItem;
import com.selrenix.valocloud.backupnew.sync.QueueGenerator;
import com.selrenix.valocloud.greendao.requests.BaseRequest;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.NodeList;

import java.util.concurrent.ConcurrentHashMap;

public class GenerateUploadQueueRequest extends BaseRequest<BackupItemsList> {

    private ConcurrentHashMap<String, CompareItem> mLmdMap = null;
    private NodeList mServerNodeList = null;
    private ImageList mDeviceImageList = null;
    private BackupItemsList mLocalDbQueue = null;
    /**
     * A fresh generator is created on each generate call, so no generator instance state carries
     * over from a previous run.
     */
    private QueueGenerator generator;

    public GenerateUploadQueueRequest(final ConcurrentHashMap<String, CompareItem> lmdMap,
                                      final NodeList serverNodeList,
                                      final ImageList deviceImageList, final  BackupItemsList localQueue) {
        super(BackupItemsList.class);

        mLmdMap = lmdMap;
        mServerNodeList = serverNodeList;
        mDeviceImageList = deviceImageList;
        mLocalDbQueue = localQueue;
    }

    @Override
    public BackupItemsList loadDataFromNetwork() throws Exception {
        return generate();

    }

    private BackupItemsList generate() {
        generator = new QueueGenerator();
        if(mServerNodeList == null) { // no server list: compare against local data only
            generator.shortGenerate(mLmdMap, mDeviceImageList, mLocalDbQueue);
        } else {

            // With a server list, the full pass also takes the server nodes into account alongside
            // the local and device data.
            generator.fullGenerate(mLmdMap, mDeviceImageList, mLocalDbQueue, mServerNodeList);

        }

        return generator.getQueueItemList();
    }
}
