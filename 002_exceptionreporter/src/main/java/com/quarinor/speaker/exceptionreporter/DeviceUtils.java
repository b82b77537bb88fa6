/*
 * Static helpers that read device identity: the device ID and incremental build version from
 * Android system properties, and the wlan0 MAC address from sysfs. Each method stands alone and
 * keeps no state between calls.
 */
package com.quarinor.speaker.exceptionreporter;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device Utils
 */
public class DeviceUtils {
    public static String getDeviceId() {
        return SystemProperties.get("ro.deviceid");
    }

    public static String getRomVersion() {
        return SystemProperties.get("ro.build.version.incremental");
    }

    public static String getMacStr() {
        BufferedReader bufferedReader = null;
        // Returned unchanged when the file is missing, cannot be read or holds only blank lines,
        // so callers get an empty string rather than null.
        String mac = "";
        try {
            bufferedReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            String str;
            // first non-empty line holds the MAC address
            while (true) {
                str = bufferedReader.readLine();
                // A blank line is skipped; the loop ends at the first non-blank line or at end of
                // file, where readLine gives null and isEmpty treats it as empty.
                if (!TextUtils.isEmpty(str)) {
                    mac = str.trim();
                    break;
                }
                if (str == null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mac;
    }
}
