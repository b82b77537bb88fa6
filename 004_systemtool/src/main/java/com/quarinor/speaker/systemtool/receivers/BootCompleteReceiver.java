/*
 * Handles the broadcast it is registered for by writing 0 into a global setting, running the shell
 * command sync through Utils.execCommand, and then starting MainService, StorageMonitorService and
 * BleToolService in that order, each given the received intent.
 */
package com.quarinor.speaker.systemtool.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.quarinor.speaker.systemtool.Config;
import com.quarinor.speaker.systemtool.MainService;
import com.quarinor.speaker.systemtool.Utils;
import com.quarinor.speaker.systemtool.bt.ble.BleToolService;
import com.quarinor.speaker.systemtool.storage.StorageMonitorService;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // No action check is made, so every intent delivered here triggers the same reset, sync
        // and three service starts.
        Log.d(TAG, "boot complete received.");
        // 开机完成，重置打断场景标志
        Settings.Global.putInt(context.getContentResolver(), Config.SETTINGS_GLOBAL_ECHO_SCENE, 0);
        Utils.execCommand(new String[] {"sync"}, false, false);
        MainService.startService(context, intent);
        StorageMonitorService.startService(context, intent);
        BleToolService.startService(context, intent);
    }
}
