/*
 * Handler bound to the main looper, whatever thread constructs it.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {
    public MainHandler() {
        super(Looper.getMainLooper());
    }
}
