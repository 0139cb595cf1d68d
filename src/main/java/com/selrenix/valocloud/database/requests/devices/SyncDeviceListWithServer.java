/*
 * Brings the local devices table in line with a device list from the server. Both lists are sorted
 * by display name and compared position by position on a few fields. Only when they differ is the
 * server list stored through StoreDeviceListRequest, which is run directly rather than through a
 * SpiceManager. The Boolean result is true only when a store was attempted and returned a list.
 */
package com.selrenix.valocloud.database.requests.devices;

import android.content.Context;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;

import java.util.Collections;

public class SyncDeviceListWithServer extends BaseRequest<Boolean> {

    private Context context;
    private DeviceList serverList;

    public SyncDeviceListWithServer(Context context, DeviceList serverList) {
        super(Boolean.class);
        this.context = context;
        this.serverList = serverList;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        sortList(serverList);

        DeviceList currentList = getLocalDeviceList();
        if (currentList != null)
            sortList(currentList);

        // Returns false both when the lists already match and when the store rolled back and
        // returned null.
        if (!isTheSameLists(currentList, serverList))
            if (renewDeviceList() != null)
                return true;
        return false;
    }

    /**
     * Relies on both lists being in the same display-name order. A null list on either side, or a
     * different size, counts as different. Name, display name, status and device type are not
     * compared.
     */
    private boolean isTheSameLists(DeviceList currentList, DeviceList newList) {
        if (currentList != null && newList != null) {
            if (currentList.size() != newList.size())
                return false;
            int commonSize = currentList.size();
            for (int partIndex = 0; partIndex < commonSize; partIndex++) {
                Device localDevice = currentList.get(partIndex);
                Device remoteDevice = newList.get(partIndex);

                if (!localDevice.getId().equals(remoteDevice.getId()))
                    return false;
                if (!localDevice.getSerialNumber().equals(remoteDevice.getSerialNumber()))
                    return false;
                if (!localDevice.getBackupStatus().equals(remoteDevice.getBackupStatus()))
                    return false;
                if (!localDevice.getUpdatedAt().equals(remoteDevice.getUpdatedAt()))
                    return false;
                if (localDevice.getFilesCount() != remoteDevice.getFilesCount())
                    return false;
                if (localDevice.getFilesSize() != remoteDevice.getFilesSize())
                    return false;
            }
        } else
            return false;

        return true;
    }

    private DeviceList renewDeviceList() throws Exception {
        StoreDeviceListRequest storeDeviceList = new StoreDeviceListRequest(serverList);
        return storeDeviceList.loadDataFromNetwork();
    }

    private DeviceList getLocalDeviceList() throws Exception {
        GetDeviceListRequest getDeviceListRequest = new GetDeviceListRequest();
        return getDeviceListRequest.loadDataFromNetwork();
    }

    /**
     * Sorts in place, so the caller's server list is reordered too.
     */
    private void sortList(DeviceList serverList) {
        Collections.sort(serverList, Device.DISPLAY_NAME_COMPARATOR);
    }
}
