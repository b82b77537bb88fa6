/*
 * Shared constants: a log tag, activity request codes 66 to 70, intent extra keys, and shared
 * preference file and key names. Each request code is distinct, so each result can be told apart
 * from the others.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public interface Const {
    String LOG_TAG = "d2f14a3";

    int REQUEST_CODE_ENABLE_BLUETOOTH = 66;
    int REQUEST_CODE_SETTING_BLUETOOTH = 67;
    int REQUEST_CODE_EDIT = 68;
    int REQUEST_CODE_SELECT_REPEAT = 69;
    int REQUEST_CODE_SELECT_RINGTONE = 70;

    String EXTRA_WIFI_INFO = "info";
    String EXTRA_WIFI_LIST = "list";
    String EXTRA_INDEX = "index";
    String EXTRA_REMINDER = "reminder";
    String EXTRA_REPEAT = "repeat";
    String EXTRA_RINGTONE = "ringtone";
    String EXTRA_AUTO_CONNECT = "auto_connect";
    String SP_COMMON = "com.quarinor.speaker.sample.common";
    String SP_WIFI_PASSWORD = "com.quarinor.speaker.confignet.wifi.password";
    String SP_KEY_CONNECTED_WIFI = "confignet.connectedssid";
    String SP_KEY_VIDEO_GUIDE_PLAY_POSITION = "videoguide.playposition";
    String SP_KEY_VIDEO_GUIDE_SAVE_TIMESTAMP = "videoguide.savetimestamp";

}
