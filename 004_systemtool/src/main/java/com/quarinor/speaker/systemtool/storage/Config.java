/*
 * Holds storage-monitor settings as string pairs in one static map: a static block seeds defaults,
 * load() overrides or adds entries from a text file on external storage, and typed getters parse
 * the stored string on every call. Callers see file values only after load() has run; before that,
 * or when the file is absent, the defaults apply.
 */
package com.quarinor.speaker.systemtool.storage;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * <item name="storage_check_interval">3600000</item>
 * <item name="storage_changed">50</item>
 * <item name="storage_alarm">0.8</item>
 * <item name="clean_used">0.7</item>
 * <item name="clean_interval">15</item>
 * <item name="clean_enable">true</item>
 */
public class Config {

    public static final String ITEM_STORAGE_CHECK_INTERVAL = "storage_check_interval";
    public static final String ITEM_STORAGE_CHANGED = "storage_changed";
    public static final String ITEM_STORAGE_ALARM = "storage_alarm";
    public static final String ITEM_CLEAN_USED = "clean_used";
    public static final String ITEM_CLEAN_INTERVAL = "clean_interval";
    public static final String ITEM_CLEAN_ENABLE = "clean_enable";

    private static final String CONFIG_FILE_PATH = "/sdcard/storage_config.txt";

    /**
     * Values are kept as strings; a key read through the wrong getter, or never set, yields that
     * getter's fallback.
     */
    private static Map<String, String> configItemMap = new HashMap<String, String>();

    static {
        configItemMap.put(ITEM_STORAGE_CHECK_INTERVAL, "3600000");
        configItemMap.put(ITEM_STORAGE_CHANGED, "50");
        configItemMap.put(ITEM_STORAGE_ALARM, "0.8");
        configItemMap.put(ITEM_CLEAN_USED, "0.7");
        configItemMap.put(ITEM_CLEAN_INTERVAL, "15");
        configItemMap.put(ITEM_CLEAN_ENABLE, "true");
    }

    /**
     * Only the exact lowercase string true gives true; TRUE, 1, a missing key or any other value
     * give false.
     */
    public static boolean getBoolean(String key) {
        boolean rlt = false;
        String value = configItemMap.get(key);
        if ("true".equals(value)) {
            rlt = true;
        }
        return rlt;
    }

    /**
     * A missing key makes the parse throw, which is caught, so missing and malformed values both
     * return 0; getInt and getLong follow the same rule.
     */
    public static float getFloat(String key) {
        try {
            return Float.parseFloat(configItemMap.get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0f;
    }

    public static int getInt(String key) {
        try {
            return Integer.parseInt(configItemMap.get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long getLong(String key) {
        try {
            return Long.parseLong(configItemMap.get(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Returns null for a key that neither the defaults nor the file defined.
     */
    public static String getString(String key) {
        return configItemMap.get(key);
    }

    public static void load() {
        File configFile = new File(CONFIG_FILE_PATH);
        if (configFile.exists() && !configFile.isDirectory()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(configFile)));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (TextUtils.isEmpty(line) || line.charAt(0) == '#') {
                        continue;
                    }
                    // Only lines that split into exactly two parts count: clean_used = 0.6 stores
                    // clean_used as 0.6, while a=b=c or a value-less key= is ignored, since split
                    // drops the trailing empty part. Keys not among the defaults are added too.
                    String[] itemKV = line.split("=");
                    if (itemKV != null && itemKV.length == 2) {
                        final String itemKey = itemKV[0].trim();
                        final String itemValue = itemKV[1].trim();
                        configItemMap.put(itemKey, itemValue);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }
}
