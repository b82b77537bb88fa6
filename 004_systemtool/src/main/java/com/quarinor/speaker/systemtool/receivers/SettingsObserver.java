/*
 * Watches content URIs through the given handler and, when the global echo_scene_for_interrupt
 * setting changes, starts MainService with an intent carrying Config.ACTION_SETTINGS_SCENE_CHANGED
 * so the service can react to the new value.
 */
package com.quarinor.speaker.systemtool.receivers;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.quarinor.speaker.systemtool.Config;
import com.quarinor.speaker.systemtool.MainService;

public class SettingsObserver extends ContentObserver {

    private static final String TAG = "SettingsObserver";
    private static final boolean DBG = true;
    private static final String URI_ECHO_SCENE = "content://settings/global/echo_scene_for_interrupt";

    private Context mContext;

    public SettingsObserver(Handler handler, Context context) {
        super(handler);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (DBG) {
            Log.d(TAG, "onChange. selfChange : " + selfChange + " , uri : " + uri + ", Thread="
                    + Thread.currentThread().getName());
        }
        // The URI is compared as an exact string, so changes reported for any other URI are only
        // logged.
        if (URI_ECHO_SCENE.equals(uri.toString())) {
            MainService.startService(mContext, new Intent(Config.ACTION_SETTINGS_SCENE_CHANGED));
        }
    }
}
