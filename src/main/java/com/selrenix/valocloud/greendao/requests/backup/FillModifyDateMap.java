/*
 * Merges a list of backup items into a caller-supplied map keyed by full server name, recording
 * each item's id and local modification time. The map is filled in place and is the real output.
 * The Boolean result only says whether a list was supplied.
 */
package com.selrenix.valocloud.greendao.requests.backup;

import com.selrenix.valocloud.backupnew.model.BackupItem;
import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.backupnew.sync.CompareItem;
import com.selrenix.valocloud.greendao.requests.BaseRequest;

import java.util.concurrent.ConcurrentHashMap;

public class FillModifyDateMap extends BaseRequest<Boolean> {

    private ConcurrentHashMap<String, CompareItem> mMap = null;
    private BackupItemsList mBackupItems = null;

    public FillModifyDateMap(ConcurrentHashMap<String, CompareItem> map, final BackupItemsList list) {
        super(Boolean.class);
        if(mMap == null) {
            mMap = map;
        }

        mBackupItems = list;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // true means the map was updated; null means no list was given and the map is left as it
        // was, which a caller cannot tell apart from a request with no result.
        if(mBackupItems != null) {
            fillFromLocalDataBase();
            return true;
        } else {
            return null;
        }
    }

    private void fillFromLocalDataBase() {
        for(BackupItem item : mBackupItems) {
            String name = item.getFullServerName();
            long lastModifyTime = item.getLastModifyTime();

            // An existing entry keeps its other fields and only gains the id and local time. If
            // two items share a name, the later one in list order wins.
            if(mMap.containsKey(name)) {
                CompareItem compareItem = mMap.get(name);
                compareItem.itemId = item.getId();
                compareItem.localModTime = lastModifyTime;
            } else {
                CompareItem compareItem = new CompareItem();
                compareItem.itemId = item.getId();
                compareItem.localModTime = lastModifyTime;
                mMap.put(name, compareItem);
            }
        }
    }
}
