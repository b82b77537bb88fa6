/*
 * Wraps android.util.Log so debug output can be switched at run time: d prints only while sDebug
 * is true, and w always prints.
 */
package com.quarinor.speaker.systemtool.bt.ble.log;

import com.quarinor.speaker.systemtool.bt.ble.Const;

/**
 * The BLE tool's log over android.util.Log. Debug lines print only while the flag is on: the
 * log tag Const.LOG_TAG set loggable at DEBUG, read again by checkFlag().
 */
public class Log {
    /**
     * Read once when the class loads; a later change to the tag's log level takes effect only
     * after checkFlag, and volatile makes the new value visible to every thread.
     */
    private static volatile boolean sDebug = isDebugLoggable();

    private static boolean isDebugLoggable() {
        return android.util.Log.isLoggable(Const.LOG_TAG, android.util.Log.DEBUG);
    }

    public static void checkFlag() {
        sDebug = isDebugLoggable();
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
