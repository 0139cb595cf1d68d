/*
 * Reads every stored device into a DeviceList, sorted by name without regard to case. An empty
 * table gives an empty list, never null.
 */
package com.selrenix.valocloud.database.requests.devices;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.model.DeviceList;

public class GetDeviceListRequest extends BaseDeviceRequest<DeviceList> {

    public GetDeviceListRequest() {
        super(DeviceList.class);
    }

    @Override
    public DeviceList loadDataFromNetwork() throws Exception {
        return syncExecute();
    }

    @Override
    public DeviceList syncExecute() {
        DeviceList deviceList = new DeviceList();

        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        String order_by = "name";
        // Selects exactly the fourteen columns that createDevice reads, so these two lists must
        // stay in step.
        String query = String.format(
                "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s ORDER BY %s COLLATE NOCASE",
                "id",
                "user_id",
                "name",
                "display_name",
                "serial_number",
                "device_type",
                "client_vers",
                "status",
                "files_size",
                "files_count",
                "backup_status",
                "created_at",
                "updated_at",
                "last_connection_at",

                "devices",
                order_by);

        Cursor cursor = db.rawQuery(query, null);

        // The cursor starts before the first row, so the while loop alone would visit each row.
        // The count check only skips the loop for an empty result.
        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                deviceList.add(createDevice(cursor));
            }
        }

        cursor.close();
        // Pairs with the openDatabase call above; both go through the DbManager singleton.
        DbManager.getInstance().closeDatabase();

        return deviceList;
    }
}
