/*
 * Builds a queue of BackupItem actions by comparing, for each key of a CompareItem map, the
 * server, device and local database modification times, where 0 means that source did not set a
 * time for the key. fullGenerate uses all three times; shortGenerate ignores the server and
 * compares only device and local times. Actions that need file data look the key up in the device
 * ImageList and are skipped when no image matches. The queue list is created on first use and
 * kept, so repeated generate calls append to the same list.
 */
package com.selrenix.valocloud.backupnew.sync;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.utils.Util;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.NodeList;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueueGenerator {

    private BackupItemsList mQueueItemList;
    private ConcurrentHashMap<String, CompareItem> mLmdMap;
    private ImageList mImageList;
    private BackupItemsList mLocalDbList;
    private NodeList mServerList;

    public BackupItemsList getQueueItemList() {
        return mQueueItemList;
    }

    public void fullGenerate(ConcurrentHashMap<String, CompareItem> map, ImageList imageList,
                                  BackupItemsList localDbList, NodeList serverList) {
        mLmdMap = map;
        mImageList = imageList;
        mLocalDbList = localDbList;
        mServerList = serverList;
        addItemsToQueue();
    }

    public void extraGenerate() {
    }

    public void shortGenerate(ConcurrentHashMap<String, CompareItem> map, ImageList imageList,
                                  BackupItemsList localDbList) {
        mLmdMap = map;
        mImageList = imageList;
        mLocalDbList = localDbList;
        addItemsToQueueLocal();
    }

    /**
     * Decision per key: loc > 0 with dev == 0 gives action 1 with only the item id; loc equal to
     * dev gives nothing; any other loc > 0 case gives action 4; loc == 0 with dev > 0 gives action
     * 3. Example: loc 100 and dev 150 queue action 4 if the device image is found.
     */
    private void addItemsToQueueLocal() {
        if (mQueueItemList == null) {
            mQueueItemList = new BackupItemsList();
        }
        for (Map.Entry<String, CompareItem> entry : mLmdMap.entrySet()) {
            CompareItem item = entry.getValue();
            String path = entry.getKey();

            long dev = item.deviceModTime;

            long loc = item.localModTime;
            if (loc > 0) {
                if (dev == 0) {
                    // known locally but no longer on the device
                    BackupItem backupItem = new BackupItem();
                    backupItem.setId(item.itemId);
                    backupItem.setAction(1);
                    mQueueItemList.add(backupItem);

                } else if (loc == dev) {
                    // ничего не изменилось
                } else if (loc != dev) {

                    Image image = findImageOnDevice(path);
                    if (image != null) {
                        BackupItem backupItem = BackupItem.createInstance(item.itemId, 4, 0, image);
                        mQueueItemList.add(backupItem);
                    }
                }
            } else {
                if (dev == 0) {
                    // nothing to do
                } else {
                    Image image = findImageOnDevice(path);
                    if (image != null) {
                        BackupItem backupItem = BackupItem.createInstance(item.itemId, 3, 0, image);
                        mQueueItemList.add(backupItem);
                    }
                }
            }
        }
    }

    /**
     * Decision per key: dev == 0 with loc != 0 gives action 1 whatever the server time; server ==
     * 0 with dev != 0 gives action 3; server equal to dev gives nothing when loc also matches, and
     * action 2 otherwise; server different from a non-zero dev gives action 4 regardless of loc.
     * Example: server 100, dev 100, loc 0 queue action 2; server 100, dev 120, loc 120 queue
     * action 4.
     */
    private void addItemsToQueue() {
        if (mQueueItemList == null) {
            mQueueItemList = new BackupItemsList();
        }
        for (Map.Entry<String, CompareItem> entry : mLmdMap.entrySet()) {
            CompareItem item = entry.getValue();
            String path = entry.getKey();

            long server = item.serverModTime;
            long dev = item.deviceModTime;

            long loc = item.localModTime;

            if (server == 0) {
                if (dev == 0) {
                    if (loc == 0) {
                    } else {
                        // Built without an image, holding only the stored item id and the action.
                        BackupItem backupItem = new BackupItem();
                        backupItem.setId(item.itemId);
                        backupItem.setAction(1);
                        mQueueItemList.add(backupItem);
                    }

                } else {
                    Image image = findImageOnDevice(path);
                    if (image != null) {
                        BackupItem backupItem = BackupItem.createInstance(item.itemId, 3, 0, image);
                        mQueueItemList.add(backupItem);
                    }
                }
            } else {
                if (dev == 0) {
                    if (loc == 0) {
                    } else {
                        BackupItem backupItem = new BackupItem();
                        backupItem.setId(item.itemId);
                        backupItem.setAction(1);
                        mQueueItemList.add(backupItem);
                    }
                } else {
                    if (server == dev) {
                        if (dev == loc) {
                            // ничего не изменилось
                        } else {
                            Image image = findImageOnDevice(path);
                            if (image != null) {
                                BackupItem backupItem = BackupItem.createInstance(item.itemId, 2, 0, image);
                                mQueueItemList.add(backupItem);
                            }
                        }
                    } else {
                        Image image = findImageOnDevice(path);
                        if (image != null) {
                            BackupItem backupItem = BackupItem.createInstance(item.itemId, 4, 0, image);
                            mQueueItemList.add(backupItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first image whose full file name equals the derived path, or null; mImageList is
     * left unchanged, so several keys can resolve to the same image.
     */
    private Image findImageOnDevice(String key) {
        // the key maps to a device path once the "/images" prefix is dropped
        String fixedKey = Util.transformToLocalPath(key);
        // replaceFirst drops the first "/images" anywhere in the string, not only at the start: a
        // transformed key "/images/DCIM/a.jpg" becomes "/DCIM/a.jpg".
        String deviceImagePath = fixedKey.replaceFirst("/images","");

        Image result = null;
        Iterator<Image> iter = mImageList.iterator();
        while (iter.hasNext()) {
            Image img = iter.next();
            String fullFileName = img.getFullFileName();
            if (deviceImagePath.equals(fullFileName)) {
                result = img;
                break;
            }
        }
        return result;
    }

}
