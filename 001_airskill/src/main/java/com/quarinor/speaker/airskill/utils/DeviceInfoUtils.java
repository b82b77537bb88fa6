/*
 * Returns the device id from the ro.deviceid system property.
 */
package com.quarinor.speaker.airskill.utils;

import android.os.SystemProperties;

public class DeviceInfoUtils {

    public static String getDeviceId() {
        return SystemProperties.get("ro.deviceid");
    }
}
