/*
 * Lists device platforms, each paired with a lowercase entity string, and maps a device type
 * string to a drawable icon. getIconByDeviceType compares the input case-insensitively against
 * those strings in a fixed order. Any unmatched or null type, including "mobile", falls through to
 * the plain mobile icon.
 */
package com.selrenix.valocloud.enums;

import com.selrenix.valocloud.R;

public enum DeviceType {

    osx("osx"),
    android_mobile("android_mobile"),
    android_tablet("android_tablet"),
    windows("windows"),
    ios_mobile("ios_mobile"),
    ios_tablet("ios_tablet"),
    mobile("mobile");

    String entityType;

    DeviceType(String entity) {
        if (entity.length() == 0) {
            this.entityType = "android_mobile";
        } else {
            this.entityType = entity;
        }
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * isBig outranks isCurrent, and only the Android types look at isCurrent; for example
     * ("ANDROID_TABLET", true, false) gives the current-tablet icon, while ("android_tablet",
     * true, true) gives the tablet warning icon.
     */
    public static int getIconByDeviceType(String deviceType, boolean isCurrent, boolean isBig) {
        if (DeviceType.osx.getEntityType().equalsIgnoreCase(deviceType) ||
                DeviceType.windows.getEntityType().equalsIgnoreCase(deviceType)) {
            // Desktop platforms ignore both flags and always get the desktop icon.
            return R.drawable.image_device_desktop;
        } else if (DeviceType.ios_mobile.getEntityType().equalsIgnoreCase(deviceType)) {
            return isBig ? R.drawable.image_device_mobile_warning : R.drawable.image_device_mobile;

        } else if (DeviceType.ios_tablet.getEntityType().equalsIgnoreCase(deviceType)) {
            return isBig ? R.drawable.image_device_tablet_warning : R.drawable.image_device_tablet;

        } else if (DeviceType.android_mobile.getEntityType().equalsIgnoreCase(deviceType)) {
            return isBig ? R.drawable.image_device_mobile_warning :
                    isCurrent ? R.drawable.image_device_mobile_current : R.drawable.image_device_mobile;

        } else if (DeviceType.android_tablet.getEntityType().equalsIgnoreCase(deviceType)) {
            return isBig ? R.drawable.image_device_tablet_warning :
                    isCurrent ? R.drawable.image_device_tablet_current : R.drawable.image_device_tablet;
        }
        return R.drawable.image_device_mobile;
    }
}
