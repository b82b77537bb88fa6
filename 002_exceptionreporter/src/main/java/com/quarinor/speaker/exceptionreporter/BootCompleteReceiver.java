/*
 * Broadcast receiver whose onReceive body is empty, so any broadcast delivered to it returns at
 * once with no effect.
 */
package com.quarinor.speaker.exceptionreporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot Complete Receiver
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
