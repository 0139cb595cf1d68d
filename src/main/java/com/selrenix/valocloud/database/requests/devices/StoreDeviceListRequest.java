/*
 * Replaces the whole devices table with the given list in one transaction. All rows are deleted
 * and then each device is inserted. A failed insert or an exception rolls everything back, and the
 * method returns null.
 */
package com.selrenix.valocloud.database.requests.devices;

import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;

public class StoreDeviceListRequest extends BaseDeviceRequest<DeviceList> {

    private DeviceList devices;

    public StoreDeviceListRequest(DeviceList devices) {
        super(DeviceList.class);
        this.devices = devices;
    }

    @Override
    public DeviceList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    public DeviceList syncExecute() {
        boolean rollbackRequired = false;

        SQLiteDatabase db = DbManager.getInstance().openDatabase();

        // An empty list touches nothing: the table keeps its rows, and the empty list is returned
        // as a success.
        if(devices.size() > 0) {
            try {
                db.beginTransaction();

                boolean success = deleteAllDevices(db);

                if(success) {
                    for (Device device : devices) {
                        if(!addDevice(db, device)) {
                            success = false;
                            break;
                        }
                    }
                }

                // If setTransactionSuccessful is not called, endTransaction rolls back. For
                // example, with three devices and a failing second insert, the loop breaks, the
                // delete is undone and the method returns null.
                rollbackRequired = !success;
                if(!rollbackRequired) {
                    db.setTransactionSuccessful();
                } else {
                    cancel();
                }

            } catch (Exception e) {
                rollbackRequired = true;
                cancel();
            } finally {
                db.endTransaction();
                DbManager.getInstance().closeDatabase();
            }
        } else {
            DbManager.getInstance().closeDatabase();
        }

        return rollbackRequired ? null : devices;
    }
}
