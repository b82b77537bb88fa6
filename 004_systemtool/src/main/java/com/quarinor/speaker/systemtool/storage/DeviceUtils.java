/*
 * Reads the wireless interface hardware address from /sys/class/net/wlan0/address and returns the
 * first non-empty line, trimmed.
 */
package com.quarinor.speaker.systemtool.storage;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    // 获取无线网卡物理地址
    public static String getMacStr() {
        BufferedReader reader = null;
        String wifiAddr = "";
        try {
            reader = new BufferedReader(
                    new FileReader("/sys/class/net/wlan0/address"));
            String line;
            // Blank lines are skipped; reaching end of file or any exception leaves the empty
            // string as the result, so callers never get null.
            for (; ; ) {
                line = reader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    wifiAddr = line.trim();
                    break;
                }
                if (line == null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiAddr;
    }
}
