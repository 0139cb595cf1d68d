/*
 * Collects modification times reported by three sources (device, server, local database) into one
 * CompareItem per string id, so the times can be compared later. The map holds each id's index
 * into compareList, so each add method either updates the existing item or appends a new one and
 * records its index. The add methods are synchronized and share both collections. findImage
 * searches curImageList for a path and takes the match out of that list.
 */
package com.selrenix.valocloud.backupnew.sync;

import com.selrenix.valocloud.backupnew.utils.Util;
import com.selrenix.valocloud.model.Image;
import com.selrenix.valocloud.model.ImageList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@Deprecated
public class CompareController {
    /**
     * Id to position in compareList; items are only ever appended, never removed, so a stored
     * index keeps pointing at the same item.
     */
    HashMap<String, Integer> map = new HashMap<>();
    ArrayList<CompareItem> compareList = new ArrayList<>();

    public ArrayList<CompareItem> getCompareList() {
        return compareList;
    }

    private ImageList curImageList = null;

    /**
     * Converts the path with Util.transformToLocalPath, compares it to each image's full file
     * name, and removes the first match from curImageList, so a second lookup of the same path
     * returns null. Returns null when nothing matches.
     */
    private Image findImage(String path) {
        path = Util.transformToLocalPath(path);
        Image result = null;
        Iterator<Image> iter = curImageList.iterator();
        while (iter.hasNext()) {
            Image img = iter.next();
            String fullFileName = img.getFullFileName();
            if (path.equals(fullFileName)) {
                result = img;
                break;
            }
        }
        if (result != null) {
            curImageList.remove(result);
        }
        return result;
    }

    /**
     * Example: addFromDevice("a", 5) then addFromServer("a", 7) leave one item at index 0 with
     * deviceModTime 5 and serverModTime 7; a repeated call for the same id overwrites the earlier
     * time.
     */
    public synchronized void addFromDevice(String id,long modDate) {
        if (map.containsKey(id)) {
            int index = map.get(id);
            CompareItem compItem = compareList.get(index);
            compItem.deviceModTime = modDate;
        } else {
            CompareItem compItem = new CompareItem();
            compItem.deviceModTime = modDate;
            compareList.add(compItem);
            map.put(id, compareList.size() - 1);
        }

    }


    public synchronized void addFromServer(String id,long modDate) {
        if (map.containsKey(id)) {
            int index = map.get(id);
            CompareItem compItem = compareList.get(index);
            compItem.serverModTime = modDate;
        } else {
            CompareItem compItem = new CompareItem();
            compItem.serverModTime = modDate;
            compareList.add(compItem);
            map.put(id, compareList.size() - 1);
        }

    }

    public synchronized void addFromLocalDb(long itemId, String id, long lastModifiedDate) {
        if (map.containsKey(id)) {
            int index = map.get(id);
            CompareItem compItem = compareList.get(index);

            compItem.localModTime = lastModifiedDate;
            compItem.itemId = itemId;
        } else {
            CompareItem compItem = new CompareItem();
            compItem.localModTime = lastModifiedDate;
            compItem.itemId = itemId;
            compareList.add(compItem);
            map.put(id, compareList.size() - 1);
        }

    }

}
