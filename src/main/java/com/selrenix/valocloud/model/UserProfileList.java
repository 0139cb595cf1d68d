/*
 * A list of UserProfile objects whose toString concatenates each profile's own toString, in list
 * order.
 */
package com.selrenix.valocloud.model;

import android.os.Build;

import java.util.ArrayList;

public class UserProfileList extends ArrayList<UserProfile> {

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (UserProfile userProfile : this) {
            stringBuilder.append(userProfile.toString());
            // System.lineSeparator exists only from API 19 onward. On older versions the entries
            // run together with no separator.
            if (Build.VERSION.SDK_INT >= 19)
                stringBuilder.append(System.lineSeparator());
        }
        return stringBuilder.toString();
    }
}
