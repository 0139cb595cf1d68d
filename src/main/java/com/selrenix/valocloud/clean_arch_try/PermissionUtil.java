/*
 * Checks, through the application instance, whether READ_PHONE_STATE is granted. It returns true
 * only for PERMISSION_GRANTED and never requests the permission.
 */
package com.selrenix.valocloud.clean_arch_try;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.selrenix.valocloud.application.NexeticApplication;

public class PermissionUtil {
    public static boolean canReadPhoneState() {
        return ContextCompat.checkSelfPermission(NexeticApplication.getInstance(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
