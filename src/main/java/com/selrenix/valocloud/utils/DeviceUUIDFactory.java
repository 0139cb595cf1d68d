/*
 * A lazily created singleton that reads a device identifier from TelephonyManager when
 * READ_PHONE_STATE is granted. It also builds a display name from the build manufacturer and model
 * and reads a stored display name from the "PREF_DEVICE" preferences file. getInstance uses
 * double-checked locking on a volatile field, so threads share one instance. Both
 * getDeviceSerialNumber overloads return an empty string, not an identifier, when the permission
 * check fails.
 */
package com.selrenix.valocloud.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.selrenix.valocloud.application.Constants;
import com.selrenix.valocloud.application.NexeticApplication;
import com.selrenix.valocloud.clean_arch_try.PermissionUtil;

public class DeviceUUIDFactory implements Constants {

    /**
     * It must be volatile so a thread that skips the lock still sees a fully built instance.
     */
    private static volatile DeviceUUIDFactory instance = null;

    private final String DEVICE_IMEI = "DEVICE_IMEI";
    private final String DEVICE_DISPLAY_NAME = "DEVICE_DISPLAY_NAME";

    public static DeviceUUIDFactory getInstance() {
        // Copying the field into a local means the common path reads the volatile field only once.
        DeviceUUIDFactory localInstance = instance;
        if (localInstance == null) {
            synchronized (DeviceUUIDFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DeviceUUIDFactory();
                }
            }
        }

        return localInstance;
    }

    /**
     * Checks permission through PermissionUtil and the application instance. It uses getImei on
     * Android O and later and getDeviceId below that.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceSerialNumber() {
        if(PermissionUtil.canReadPhoneState()) {
            TelephonyManager tManager = (TelephonyManager) NexeticApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tManager.getImei();
            }
            else {
                return tManager.getDeviceId();
            }
        }else {
            return "";
        }
    }

    /**
     * This overload checks READ_PHONE_STATE on the given context and always calls getDeviceId,
     * with no SDK version branch.
     */
    public String getDeviceSerialNumber(Context context){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tManager.getDeviceId();
        } else {
            return "";
        }
    }


    public String generateDeviceDisplayName(){
        String model = Build.MODEL;

        String manufacturer = Build.MANUFACTURER;
        // Upper-cases only the first letter: manufacturer "acme" with model "X1" gives "Acme X1".
        // An empty manufacturer string throws StringIndexOutOfBoundsException.
        manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);

        return manufacturer + " " + model;
    }

    /**
     * Writes to the same file and key that getDeviceDisplayName reads. apply updates memory at
     * once and saves to disk later.
     */
    private void storeDeviceDisplayName(Context context, String deviceDisplayName){
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_DEVICE", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(DEVICE_DISPLAY_NAME, deviceDisplayName)
                .apply();
    }

    public String getDeviceDisplayName(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_DEVICE", Context.MODE_PRIVATE);
        // Returns "" when no name has been stored.
        return sharedPreferences.getString(DEVICE_DISPLAY_NAME, "");
    }
}
