/*
 * Unbound background service that ties the skill message registration to its own lifetime:
 * onCreate registers through AirMessageManager.init with the application context, and onDestroy
 * unregisters through clear.
 */
package com.quarinor.speaker.airskill;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarinor.speaker.airskill.log.KLog;

public class AirService extends Service {
    private static final String TAG = "AirService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        KLog.d(TAG, "onCreate()");
        AirMessageManager.init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KLog.d(TAG, "onDestroy()");
        AirMessageManager.clear();
    }
}
