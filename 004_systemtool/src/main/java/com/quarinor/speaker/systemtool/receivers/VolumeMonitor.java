/*
 * Observes settings URIs and, when the music volume setting changes, publishes a configuration
 * update: it reads the current Wi-Fi SSID and the alarm and music stream volumes, builds a JSON
 * body by hand, wraps it with a shadow-update topic that includes the ro.deviceid system property,
 * and sends the string through the msgcenter system service. The message manager is looked up once
 * in the constructor and reused for every change.
 */
package com.quarinor.speaker.systemtool.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.SystemProperties;
import android.util.Log;

import org.json.JSONObject;

public class VolumeMonitor extends ContentObserver {
    private static final String TAG = "VolumeMonitor";
    private static final boolean DBG = true;
    /**
     * Only this exact URI string triggers a publish; any other notification is just logged.
     */
    private static final String URI_MUSIC_VOLUME = "content://settings/system/volume_music_spdif";

    private Context mContext;
    private MessageDispatchManager mMsgManager;

    public VolumeMonitor(Handler handler, Context context) {
        super(handler);
        mContext = context;
        mMsgManager = (MessageDispatchManager) mContext.getSystemService("msgcenter");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (DBG) {
            Log.d(TAG, "onChange. selfChange : " + selfChange + " , uri : " + uri + ", Thread="
                    + Thread.currentThread().getName());
        }
        if (URI_MUSIC_VOLUME.equals(uri.toString())) { //music volume changed
            Log.d(TAG, "music volume changed. Update corresponding mqtt shadow.");
            updateShadowInfo();
        }
    }

    /**
     * Reads fresh values on every call rather than anything cached, so each publish reflects the
     * state at the moment of the change.
     */
    private void updateShadowInfo() {
        AudioManager audioManager = (AudioManager) mContext.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // These defaults are what gets published when a service is missing: an empty SSID if the
        // Wi-Fi manager or its connection info is unavailable, and -1 for both volumes if the
        // audio manager is.
        String ssid = "";
        int alarmVolume = -1;
        int musicVolume = -1;
        StringBuilder sb = new StringBuilder();

        if (wifiManager != null) {
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            if (wifiinfo != null) {
                ssid = wifiinfo.getSSID();
            }
        }

        if (audioManager != null) {
            alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // getSSID normally returns the name in double quotes; those are taken off and the name
        // quoted as JSON. Example body: {"state": {"config":
        // {"ssid":"x","alarm_volume":5,"music_volume":7}}}.
        String state = sb.append("{\"state\": {\"config\": {\"ssid\":")
                .append(JSONObject.quote(ssid.replaceAll("^\"(.*)\"$", "$1")))
                .append(",")
                .append("\"alarm_volume\":").append(alarmVolume)
                .append(",").append("\"music_volume\":").append(musicVolume)
                .append("}").append("}").append("}").toString();
        String id = SystemProperties.get("ro.deviceid");
        // Example: with ro.deviceid 42 the message is {"topic":
        // "$phihome/shadow/echo_r1/42/common_config/update","body": {...}} with the state object
        // above as the body.
        String fmtStr = new StringBuilder().append("{\"topic\": \"$phihome/shadow/echo_r1/").append(id)
                .append("/common_config/update")
                .append("\",").append("\"body\": ").append(state).append("}").toString();

        ParcelableUtil content = ParcelableUtil.obtain(fmtStr);
        mMsgManager.sendMessage(4194304, 1, 0, content);
        Log.d(TAG, "publish shadow info=" + fmtStr);
    }
}
