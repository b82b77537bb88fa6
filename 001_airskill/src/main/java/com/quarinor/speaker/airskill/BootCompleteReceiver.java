/*
 * Receives a broadcast and does nothing with it, since onReceive has an empty body.
 */
package com.quarinor.speaker.airskill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
