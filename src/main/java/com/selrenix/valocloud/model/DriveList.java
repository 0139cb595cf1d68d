/*
 * Holds Drive items and prints them by joining each element's toString, adding the platform line
 * separator after each one only on API 19 and above.
 */
package com.selrenix.valocloud.model;

import android.os.Build;

import java.util.ArrayList;

public class DriveList extends ArrayList<Drive> {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(Drive i : this) {
            sb.append(i.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sb.append(System.lineSeparator());
            }

        }
        return sb.toString();
    }
}
