/*
 * Starts MainService for every broadcast it receives, passing the received intent along.
 */
package com.quarinor.speaker.productiontest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Auto start MainService on boot completed
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MainService.startService(context, intent);
	}

}
