/*
 * Application whose onCreate starts the exception reporter service, so the service starts as soon
 * as the app process is created.
 */
package com.quarinor.speaker.exceptionreporter;

import android.app.Application;
import android.content.Intent;

/**
 * MyApplication
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Intent it = new Intent(this, ExReporterService.class);
        startService(it);
    }
}
