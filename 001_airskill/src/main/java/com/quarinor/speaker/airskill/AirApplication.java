/*
 * Sets up logging when the process starts, then starts AirService so that the skill message
 * handling begins with the application; onTerminate only writes a log line.
 */
package com.quarinor.speaker.airskill;

import android.app.Application;
import android.content.Intent;

import com.quarinor.speaker.airskill.log.KLog;

public class AirApplication extends Application {

    private static final String TAG = "AirApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        KLog.init(this);
        KLog.d(TAG, "onCreate");
        startService(new Intent(this, AirService.class));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        KLog.d(TAG, "onTerminate");
    }
}
