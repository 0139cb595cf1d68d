/*
 * Reports whether the app holds a given runtime permission by comparing
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED.
 */
package com.selrenix.valocloud.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsChecker {

    public static boolean checkForPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
