package com.quarinor.speaker.productiontest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class Config {
	private static final String TAG = "Config";
	private static final boolean DBG = true;

	public static final String PACKAGE_NAME_NETCONTROL = "com.quarinor.netctl";
	public static final String PACKAGE_NAME_OTA = "com.quarinor.speaker.otaservice";
	public static final String PACKAGE_NAME_UNISOUND = "com.quarinor.speaker.device";

	public static final int SYSTEM_MODE_NORMAL = 0;
	public static final int SYSTEM_MODE_FACTORY_TEST = 1;
	public static final int SYSTEM_MODE_FACTORY_AGING_TEST = 2;

	/**
	 * Tries up to 5 times, 200 ms apart, until the state reads COMPONENT_ENABLED_STATE_DISABLED.
	 * Flag 0 lets the system kill the app. An unknown package throws IllegalArgumentException,
	 * which ends the loop and is only printed.
	 */
	public static void ensureApplicationDisabled(Context context, String pkg) {
		try {
			PackageManager pm = context.getPackageManager();
			int count = 5;
			while (count > 0
					&& PackageManager.COMPONENT_ENABLED_STATE_DISABLED != pm.getApplicationEnabledSetting(pkg)) {
				if (DBG) Log.d(TAG, "disable application, pkg=  " + pkg);
				count--;
				pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same retry loop, aiming for COMPONENT_ENABLED_STATE_ENABLED. Every attempt also launches the
	 * PACKAGE_NAME_UNISOUND MainActivity, whatever pkg is. NEW_TASK is needed because context need
	 * not be an activity.
	 */
	public static void ensureApplicationEnabled(Context context, String pkg) {
		try {
			PackageManager pm = context.getPackageManager();
			int count = 5;
			while (count > 0
					&& PackageManager.COMPONENT_ENABLED_STATE_ENABLED != pm.getApplicationEnabledSetting(pkg)) {
				if (DBG) Log.d(TAG, "enable application, pkg=  " + pkg);
				count--;
				pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setComponent(new ComponentName(
						Config.PACKAGE_NAME_UNISOUND,
						"com.quarinor.speaker.device.ui.MainActivity"));
				context.startActivity(intent);
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
