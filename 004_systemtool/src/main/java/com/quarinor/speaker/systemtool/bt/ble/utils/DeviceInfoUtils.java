/*
 * Gathers device identity values. Some are fixed strings, others read system properties, and the
 * UDID comes from the UdidHelper singleton, blocking until it arrives or a timeout passes. init()
 * must run before clear(), which uses the message center that init creates.
 */
package com.quarinor.speaker.systemtool.bt.ble.utils;

import android.content.ContextWrapper;
import android.os.SystemProperties;

import com.quarinor.speaker.systemtool.bt.ble.common.Constants;

public class DeviceInfoUtils {
    
    public static String getDeviceType() {
        return "quarinor_echo";
    }

    public static String getDeviceId() {
        return SystemProperties.get("ro.deviceid");
    }

    public static String getModel() {
        return "R1";
    }

    public static String getHardwareVersion() {
        return "V3.0.0";
    }

    public static String getRomVersion() {
        // Puts a fixed 1.0.0. prefix before the incremental build value; for example, 42 gives
        // 1.0.0.42.
        return "1.0.0." + 
                SystemProperties.get("ro.build.version.incremental");
    }

    public static String getBluetoothAddr() {
        return SystemProperties.get("persist.service.bdroid.bdaddr");
    }

    public static String getUdid() {
        // Waits up to 20000 ms and may return null or empty.
        return UdidHelper.getInstance().getUdid(Constants.RETRIVE_DATA_TIMEOUT_MILLS);
    }

    public static String getUdid(long timeoutMills) {
        return UdidHelper.getInstance().getUdid(timeoutMills);
    }
    
    public static void clear() {
        UdidHelper.getInstance().clear();
    }
    
    public static void init(ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            throw new IllegalArgumentException("contextWrapper cannot be null.");
        }
        UdidHelper.getInstance().init(contextWrapper);
    }
}
