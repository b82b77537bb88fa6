/*
 * Bridges the device's message-center service and remote MQTT and HTTP control for a speaker: a
 * registered receiver turns incoming message-center events into factory reset, volume, reboot and
 * sound-effect actions, and outbound reports go back through the same service as publish requests.
 * Topics and the device-deletion URL are built once in the constructor from the ro.deviceid
 * property. Sound-effect changes run on a private HandlerThread as a chain of worker messages: the
 * value is read and clamped, stored in a system property, the player is asked for its state, then
 * a playing player is paused and resumed and the new effect is published. A factory reset first
 * notifies the data counting module and waits up to three seconds on a shared lock for its ack. It
 * then deletes the device over HTTP and wipes user data only if the server reports success.
 */
package com.quarinor.speaker.systemtool.mqtt;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.ParcelableUtil;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.quarinor.speaker.systemtool.MqttBuildConfig;
import com.quarinor.speaker.systemtool.PropertiesHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttHandler {

    /**
     * System property that stores the active sound effect; it is read with a default of 0 and
     * written here only with the clamped value 0 or 1.
     */
    private static final String SOUND_EFFECT_PROPERTY = "persist.route0feture";
    private static final String SOUND_EFFECT_KEY = "sound_effect";
    private static final String PLAYER_STATE_STATE_KEY = "playerState";
    private static final String PLAYER_STATE_SORT_KEY = "playerSort";
    /**
     * Values of the playerState field in the player's ack; only PLAY and RESUME make the worker
     * pause and resume the player before reporting.
     */
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PLAY = 1;
    private static final int PLAYER_STATE_PAUSE = 2;
    private static final int PLAYER_STATE_RESUME = 3;
    private static final int PLAYER_STATE_STOP = 4;
    /**
     * Milliseconds between the pause and resume requests; the sleep runs on the worker thread, so
     * other worker messages wait behind it.
     */
    private static final int PLAYER_PAUSE_RESUME_DELAY = 500;
    private final String TAG = "MqttSubscriber";

    /**
     * Pieces of the broker-side topics; with a device id of ABC the factory reset topic becomes
     * $events/broker/ABC/factory_reset.
     */
    private final static String TOPIC_PREFIX = "$events";
    private final static String SERVER_PUBLISH = "/broker";
    private final static String CLIENT_PUBLISH = "/client";
    private static final int MSG_CENTER_TYPE_PLAYER = 0x4;
    private static final int MSG_CENTER_TYPE_PLAYER_ACK = 0x8;
    /**
     * The player state request and its ack use the same arg1 value: the request goes out with type
     * PLAYER and the answer comes back with type PLAYER_ACK, where the receiver matches it.
     */
    private static final int MSG_PLAYER_ARG1_STATE_REQ = 0x1000;
    private static final int MSG_PLAYER_ARG1_PLAYER_STATE_ACK = 0x1000;
    private static final int MSG_PLAYER_ARG1_PAUSE = 0x2;
    private static final int MSG_PLAYER_ARG1_RESUME = 0x3;
    private static final int MSG_PLAYER_ARG2_ID = 0x47434846;
    /**
     * arg1 on MQTT messages: 0 carries an event JSON with topic and body, 1 signals a connection
     * state change, with arg2 1 for connected and 0 for lost.
     */
    private static final int MSG_CENTER_TYPE_MQTT = 0x200000;
    private static final int MSG_MQTT_ARG1_PUBLISH = 0x1;
    private static final int MSG_MQTT_ARG1_SERVER_STATE = 0x1;
    private static final int MSG_MQTT_ARG1_NOTICY = 0x0;
    private static final int MSG_MQTT_ARG2_PUBLISH = 0x0;
    private static final int MSG_MQTT_ARG2_SERVER_CNT = 0x1;
    private static final int MSG_MQTT_ARG2_SERVER_DISCNT = 0x0;

    /**
     * Upper bound in milliseconds on the wait for the data counting ack before the unbind request
     * goes ahead.
     */
    private final long FACTORY_RESET_TIMEOUT = 3000;
    private final static int MSG_MQTT_ARG1_CONFIG_UPDATE = 0x1;
    private final static int MSG_MQTT_ARG2_CONFIG_UPDATE_ID = 0x47434847;
    private final static boolean DBG = true;

    /**
     * Static monitor shared by the factory-reset thread, which waits on it, and the ack thread,
     * which calls notifyAll; both must hold it, as Object.wait and notifyAll require.
     */
    private static Object sLock = new Object();

    /**
     * Outbound publishes are sent with type MQTT_ACK and the PUBLISH arg values, carrying a JSON
     * string with topic and body fields.
     */
    private final static int MSG_CENTER_TYPE_MQTT_ACK = 0x400000;
    private final static int MSG_CENTER_TYPE_HIVOICE = 0x4000;
    private final static int MSG_CENTER_TYPE_DATA_COUNT_ACK = 0x4000000;
    private final static int MSG_CENTER_ARG1_HIVOICE_EFFECT = 0x64;
    /**
     * Tags put in arg1 of a PREPARED worker message to say how to read its value: APP means an
     * MQTT event JSON whose body holds sound_effect, VOICE means the value is an Integer.
     */
    private final static int MSG_APP_EFFECT = 10001;
    private final static int MSG_VOICE_EFFECT = 10000;
    private MessageCenterReceiver mMsgReceiver;
    private String mClientId;

    private MessageDispatchManager mMsgManager;
    private String TOPIC_FACTORY_RESET;
    private String TOPIC_UNBINDED;
    private String TOPIC_VOLUME_CONTROL;
    private String TOPIC_REBOOT_REQUEST;
    private String URL_DELETE_DEVICE;
    private String TOPIC_SOUND_EFFECT_REQUEST;
    private OkHttpClient mClient;
    private Context mContext;

    /**
     * Worker message codes, handled in the order PREPARED, then SET, then UPDATE once the player
     * ack arrives.
     */
    private static final int WORK_MSG_SOUND_EFFECT_SET = 100;
    private static final int WORK_MSG_SOUND_EFFECT_UPDATE = 101;
    private static final int WORK_MSG_SOUND_EFFECT_PREPARED = 102;

    private HandlerThread mWorkThread = null;
    private MqttWorkHandler mWorkerHandler = null;
    /**
     * Set true when the connection-state message reports connected and false when it reports lost.
     */
    private boolean isMqttAvailable = false;

    /**
     * Registration here is what routes message-center events to the receiver, and the worker
     * handler created below is what the sound-effect paths post to.
     */
    public MqttHandler(Context context) {
        Log.i(TAG, "mqttHandler constructor.");
        mContext = context;
        mClient = new OkHttpClient();
        // Every topic and the delete URL below embed this id, so topics received later are
        // compared against these exact strings.
        mClientId = SystemProperties.get("ro.deviceid");
        Log.d(TAG, "deviceid=" + mClientId);

        String domain = getHttpDomain();
        TOPIC_UNBINDED = TOPIC_PREFIX + SERVER_PUBLISH + "/" + mClientId
            + "/unbinded" + "/+";
        TOPIC_FACTORY_RESET = TOPIC_PREFIX + SERVER_PUBLISH + "/" + mClientId
            + "/factory_reset";
        // Device-side topics have no $events prefix; for id ABC the volume topic is
        // device/ABC/volume/change/request.
        TOPIC_VOLUME_CONTROL = "device/" + mClientId + "/volume/change/request";
        TOPIC_REBOOT_REQUEST = "device/" + mClientId + "/reboot/request";
        // The domain depends on the environment setting read by getHttpDomain, so the URL is fixed
        // for the life of this object.
        URL_DELETE_DEVICE = domain + "/v1/user/family/0/room/0/device/"
            + mClientId;
        TOPIC_SOUND_EFFECT_REQUEST = "device/" + mClientId + "/sound_effect/change/request";

        mMsgManager = (MessageDispatchManager) mContext
                .getSystemService("msgcenter");
        mMsgReceiver = new MessageCenterReceiver();
        // The receiver is registered for the OR of four types, but notifyMsg switches on the
        // exact type value it is given.
        if (mMsgManager != null) {
            mMsgManager.registerMessageReceiver(mMsgReceiver,
                    MSG_CENTER_TYPE_MQTT | MSG_CENTER_TYPE_HIVOICE
                            | MSG_CENTER_TYPE_PLAYER_ACK | MSG_CENTER_TYPE_DATA_COUNT_ACK);
        }

        // Worker thread that serializes the sound-effect chain; its looper backs mWorkerHandler.
        mWorkThread = new HandlerThread("SystemTools:MqttHandlerWorker");
        if (mWorkThread != null) {
            mWorkThread.start();
            mWorkerHandler = new MqttWorkHandler(mWorkThread.getLooper());
        } else {
            Log.e(TAG, "MqttHandler construct HandlerThread failed!");
        }
    }

    public void clear() {
    }

    /**
     * Removes every configured network, calling saveConfiguration after each removal so the stored
     * list is rewritten step by step.
     */
    private void clearWifi() {
        WifiManager wifiManager = (WifiManager) mContext
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : list) {
            wifiManager.removeNetwork(config.networkId);
            wifiManager.saveConfiguration();
        }
    }

    private void countFactoryReset() {
        // Builds {"key": "reset", "data": {"timestamp":"<ms>"}} by hand; the timestamp is the
        // current epoch millis written as a JSON string, not a number.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"key\": \"");
        sb.append("reset");
        sb.append("\",");
        sb.append("\"data\": ");
        // data
        sb.append("{");
        sb.append("\"timestamp\":\"");
        sb.append(System.currentTimeMillis());
        sb.append("\"");
        sb.append("}");
        sb.append("}");

        Log.d(TAG, "notify statistic model.");
        ParcelableUtil val = ParcelableUtil.obtain(sb.toString());
        if (mMsgManager != null) {
            // notify the data counting module of the factory reset
            mMsgManager.sendMessage(0x2000000, 2, 0, val);
        }
    }

    /**
     * Maps the ota_enviro_model value from the local properties file to a server domain: null,
     * empty, 0 or any unrecognized value choose production, while 1, 2 and 3 choose the
     * development, SIT and local domains.
     */
    private String getHttpDomain() {
        String domain;
        String env = PropertiesHelper.readValue(
                MqttBuildConfig.getlocalFile(), "ota_enviro_model");
        if (env == null || env.isEmpty() || env.equals("0")) {
            domain = "https://home.vendor.example"; // 生产环境
        } else if (env.equals("1")) {
            domain = "https://dev.home.vendor.example"; // 开发环境
        } else if (env.equals("2")) {
            domain = "https://sithome.vendor.example"; // SIT环境
        } else if (env.equals("3")) {
            domain = "https://local.vendor.example"; // local环境
        } else {
            domain = "https://home.vendor.example"; // 默认生产环境
        }
        return domain;
    }

    /**
     * Publishes an empty-bodied message on device/<id>/reboot/finish; it is called only for the
     * first connection after boot, as decided in the connection-state handler.
     */
    private void reportMqttRebootComplete() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"topic\": \"");
        sb.append("device/");
        sb.append(mClientId);
        sb.append("/reboot/finish");
        sb.append("\",");
        sb.append("\"body\": \"\"");
        sb.append("}");

        ParcelableUtil val = ParcelableUtil.obtain(sb.toString());
        mMsgManager.sendMessage(MSG_CENTER_TYPE_MQTT_ACK, MSG_MQTT_ARG1_PUBLISH,
                MSG_MQTT_ARG2_PUBLISH, val);
    }

    /**
     * Sends pause, sleeps 500 ms, then sends resume, both tagged with the same arg2 id; an
     * interrupted sleep is logged and resume is still sent.
     */
    private void reqPlayerPauseResumeWithSleep() {
        if (mMsgManager != null) {
            mMsgManager.sendMessage(MSG_CENTER_TYPE_PLAYER,
                MSG_PLAYER_ARG1_PAUSE, MSG_PLAYER_ARG2_ID, null);
            try {
                Thread.sleep(PLAYER_PAUSE_RESUME_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMsgManager.sendMessage(MSG_CENTER_TYPE_PLAYER,
                    MSG_PLAYER_ARG1_RESUME, MSG_PLAYER_ARG2_ID, null);
        }
    }

    /**
     * Runs on mWorkThread; every sound-effect step after the message-center receiver goes through
     * here, so steps never overlap.
     */
    class MqttWorkHandler extends Handler {
        public MqttWorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case WORK_MSG_SOUND_EFFECT_PREPARED: {
                Log.d(TAG, "EFFECT_PREPARED:" + msg.obj);
                int req = 0;
                try {
                    ParcelableUtil value = (ParcelableUtil) msg.obj;
                    // For an app request the value is the whole MQTT event; its body field is
                    // itself a JSON string that is parsed again to read sound_effect.
                    if (msg.arg1 == MSG_APP_EFFECT) {
                        String strJson = (String) value.getValue();
                        JSONObject jsonObj = new JSONObject(strJson);
                        String bodyStr = jsonObj.getString("body");
                        JSONObject bodyObj = new JSONObject(bodyStr);
                        req = bodyObj.getInt(SOUND_EFFECT_KEY);
                    } else if (msg.arg1 == MSG_VOICE_EFFECT) {
                        // A voice request carries the effect as an Integer, unboxed directly.
                        req = (Integer)value.getValue();
                    }

                    // Clamps to the two supported effects: for example 5 becomes 1 and -3 becomes
                    // 0; an arg1 that is neither tag leaves req at 0.
                    if (req < 0) {
                        req = 0;
                    } else if (req > 1) {
                        req = 1;
                    }
                    int oldEffect = SystemProperties.getInt(SOUND_EFFECT_PROPERTY, 0);
                    Log.d(TAG, "EFFECT_PREPARED:newEffect="+req+",oldEffect="+oldEffect);

                    Message cmd = mWorkerHandler.obtainMessage();
                    cmd.arg1 = req;
                    cmd.arg2 = oldEffect;
                    // When nothing changes the property is left alone and the player is not
                    // touched, but the current value is still published so the app sees an answer.
                    if (req == oldEffect) {
                        updateEffectInfoToApp(req);
                        return;
                    }

                    // The property is written before the player is asked for its state, so the
                    // UPDATE step later reads the new value from it.
                    SystemProperties.set(SOUND_EFFECT_PROPERTY, Integer.toString(req));
                    cmd.what = MqttHandler.WORK_MSG_SOUND_EFFECT_SET;
                    mWorkerHandler.sendMessage(cmd);
                } catch (Exception e) {
                    // Any parse, cast or lookup failure ends this step with nothing stored or
                    // published.
                    e.printStackTrace();
                }
            } break;
            // Only asks the player for its state; the chain continues when the receiver gets the
            // PLAYER_ACK and posts UPDATE.
            case WORK_MSG_SOUND_EFFECT_SET: {
                Log.d(TAG, "EFFECT_SET:" + msg.obj);

                if (mMsgManager != null) {
                    mMsgManager.sendMessage(MSG_CENTER_TYPE_PLAYER, MSG_PLAYER_ARG1_STATE_REQ,
                        MSG_PLAYER_ARG2_ID, null);
                }
            } break;
            case WORK_MSG_SOUND_EFFECT_UPDATE: {
                Log.d(TAG, "EFFECT_UPDATE:" + msg.obj);
                // If the ack cannot be parsed playerState stays idle, so no pause and resume is
                // done, but the effect is still reported.
                int playerState = PLAYER_STATE_IDLE;
                try {
                    // The ack value is a ParcelableUtil wrapping a JSON string with a playerState
                    // field.
                    ParcelableUtil value = (ParcelableUtil) msg.obj;
                    String strJson = (String) value.getValue();
                    Log.d(TAG, "EFFECT_UPDATE:" + strJson);
                    JSONObject jsonObj = new JSONObject(strJson);
                    playerState = jsonObj.getInt(PLAYER_STATE_STATE_KEY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Pause then resume only when the player reports play (1) or resume (3); idle,
                // pause and stop states are reported without touching playback.
                if (playerState == PLAYER_STATE_PLAY
                    || playerState == PLAYER_STATE_RESUME) {
                    reqPlayerPauseResumeWithSleep();
                }

                // Reports the stored property rather than a passed value, since the message built
                // from the ack carries only the player state.
                int effect = SystemProperties.getInt(SOUND_EFFECT_PROPERTY, 0);
                updateEffectInfoToApp(effect);
            } break;
            default:
                break;
            }
        }
    }

    /**
     * Sends an HTTP DELETE for this device with the token as a bearer credential, asynchronously
     * through OkHttp; the callback runs on an OkHttp thread, not the caller's.
     */
    private void requestToUnbind(String tokenStr) {
        Log.d(TAG, "requestToUnbind .. DO factory reset if succeeded.");
        String authorization = "Bearer " + tokenStr;
        Request request = new Request.Builder()
                .header("Authorization", authorization)
                .delete()
                .url(URL_DELETE_DEVICE)
                .build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "unbindRequest FAILED!", e);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // Success needs both an HTTP 2xx reply and a JSON status field of 200; only then
                // is user data wiped, which reboots the device, and any other outcome is logged
                // with nothing reset.
                if (response.isSuccessful()) {
                    // string() consumes and closes the body, so this branch needs no separate
                    // close.
                    String body = response.body().string();
                    try {
                        JSONObject jsonBody = new JSONObject(body);
                        int status = jsonBody.getInt("status");
                        Log.d(TAG, "status=" + status);
                        if (status == 200) {
                            Log.i(TAG,
                                    "succeeded on unbinding device, go on and do factory reset.");
                            RecoverySystem.rebootWipeUserData(mContext);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "unbindRequest FAILED!");
                    response.close();
                }
            }
        });
    }

    /**
     * Receives every message-center message matching the registered mask and dispatches on exact
     * type, then on arg1.
     */
    private class MessageCenterReceiver implements MessageReceiver {
        @Override
        public void notifyMsg(int type, int arg1, int arg2, Object value) {
            switch (type) {
            case MSG_CENTER_TYPE_DATA_COUNT_ACK: {
                // ack from the data counting module
                switch (arg1) {
                // arg1 2 matches the arg1 used by countFactoryReset; a new thread takes sLock and
                // wakes the factory-reset waiter, which goes on to the unbind step after at most
                // three seconds whether woken here or by timeout.
                case 2:
                    new Thread() {
                        @Override
                        public void run() {
                            synchronized (sLock) {
                                Log.d(TAG,
                                        "ack from data counting module. Do reset whatever the result is.");
                                sLock.notifyAll();
                            }
                        }
                    }.start();
                    break;
                default:
                    break;
                }
            }
                break;
            case MSG_CENTER_TYPE_PLAYER_ACK: {
                switch (arg1) {
                // The ack is forwarded with its arg values and value unchanged; UPDATE reads only
                // the value.
                case MSG_PLAYER_ARG1_PLAYER_STATE_ACK: {
                    ParcelableUtil psVal = (ParcelableUtil) value;
                    Log.e(TAG, "PLAYER_ACK:obj=" + value+": value="+psVal.getValue());
                    if (mWorkerHandler != null) {
                        Message cmd = mWorkerHandler.obtainMessage(
                            WORK_MSG_SOUND_EFFECT_UPDATE, arg1, arg2, value);
                        mWorkerHandler.sendMessage(cmd);
                    } else {
                        Log.e(TAG, "msg PLAYER_ACK but workhandler not ready,ignore");
                    }
                } break;
                default:
                    break;
                }
                }
                break;
            case MSG_CENTER_TYPE_HIVOICE: {
                switch (arg1) {
                case MSG_CENTER_ARG1_HIVOICE_EFFECT: {
                    if (mWorkerHandler != null) {
                        // arg1 MSG_VOICE_EFFECT tells the worker the value holds an Integer.
                        Message cmd = mWorkerHandler.obtainMessage(
                            WORK_MSG_SOUND_EFFECT_PREPARED, MSG_VOICE_EFFECT, 0, value);
                        mWorkerHandler.sendMessage(cmd);
                    } else {
                        Log.e(TAG, "msg HIVOICE but workhandler not ready,ignore");
                    }
                } break;
                default:
                    break;
                }
                }
                break;
            case MSG_CENTER_TYPE_MQTT: {
                switch (arg1) {
                case MSG_MQTT_ARG1_NOTICY: {
                    // A null value or an empty event string is ignored silently.
                    if (value == null) {
                        return;
                    }

                    String eventJson = (String) ((ParcelableUtil) value)
                            .getValue();
                    Log.d(TAG, "eventJson=" + eventJson);
                    if (TextUtils.isEmpty(eventJson)) {
                        return;
                    }

                    try {
                        JSONObject eventObj = new JSONObject(eventJson);
                        // Both topic and body are required strings, so a missing field throws and
                        // the outer catch drops the whole event; a topic that matches none of the
                        // constructor's strings does nothing.
                        String topic = eventObj.getString("topic");
                        final String body = eventObj.getString("body");
                        if (TextUtils.isEmpty(topic)) {
                        } else if (topic.equals(TOPIC_FACTORY_RESET)) {
                            Log.i(TAG, "published event ==== FACTORY_RESET");
                            // The count message is sent before the waiter thread starts, so the
                            // ack may arrive at any point after this.
                            countFactoryReset();
                            // A separate thread does the wait so the receiver is not blocked for
                            // up to three seconds.
                            new Thread() {
                                @Override
                                public void run() {
                                    synchronized(sLock) {
                                        try {
                                            Log.d(TAG, "wait for response with 3 sec timeout.");
                                            sLock.wait(FACTORY_RESET_TIMEOUT);
                                        } catch (InterruptedException e) {
                                            Log.e(TAG,
                                                "Interrupted waiting for counting factory reset", e);
                                        }

                                        // The body is expected to be a JSON array of name and
                                        // value objects; the first entry named token supplies the
                                        // bearer token, and an unparsable body or no such entry
                                        // leaves the token empty and stops the reset.
                                        String token = "";
                                        try {
                                            JSONArray array = new JSONArray(body);
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject obj = array.getJSONObject(i);
                                                String name = obj.getString("name");
                                                if ("token".equals(name)) {
                                                    token = obj.getString("value");
                                                    break;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (!TextUtils.isEmpty(token)) {
                                            requestToUnbind(token);
                                        } else {
                                            Log.e(TAG, "EMPTY token !!!");
                                        }
                                    };
                                };
                            }.start();
                        } else if (topic.equals(TOPIC_VOLUME_CONTROL)) {
                            // Each volume is parsed in its own try, so a missing alarm_volume does
                            // not prevent music_volume from being applied, and the reverse holds
                            // too.
                            AudioManager am = (AudioManager) mContext
                                    .getApplicationContext().getSystemService(
                                            Context.AUDIO_SERVICE);
                            try {
                                JSONObject json = new JSONObject(body);
                                int alarm_volume = json.getInt("alarm_volume");
                                Log.d(TAG, "alarmVolume=" + alarm_volume);
                                if (am != null) {
                                    // The volume is passed to AudioManager as given for the alarm
                                    // stream, with no flags.
                                    am.setStreamVolume(
                                            AudioManager.STREAM_ALARM,
                                            alarm_volume, 0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject json = new JSONObject(body);
                                int music_volume = json.getInt("music_volume");
                                Log.d(TAG, "musicVolume=" + music_volume);
                                if (am != null) {
                                    am.setStreamVolume(
                                            AudioManager.STREAM_MUSIC,
                                            music_volume, 0);
                                    // The shadow state is published after the music volume is set
                                    // and again below, so a request with music_volume publishes
                                    // twice and one without it still publishes once.
                                    updateShadowInfo();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateShadowInfo();
                        } else if (topic.equals(TOPIC_REBOOT_REQUEST)) {
                            Log.d(TAG, "mqtt reboot request");
                            // Reboots immediately with reason mqtt; nothing is published first.
                            PowerManager powerManager = (PowerManager) mContext
                                    .getSystemService(Context.POWER_SERVICE);
                            powerManager.reboot("mqtt");
                        } else if (topic.equals(TOPIC_SOUND_EFFECT_REQUEST)) {
                            // Passes the whole event as value; arg1 MSG_APP_EFFECT tells the worker
                            // to parse the JSON body.
                            if (mWorkerHandler != null) {
                                Message cmd = mWorkerHandler.obtainMessage(
                                    WORK_MSG_SOUND_EFFECT_PREPARED, MSG_APP_EFFECT, 0, value);
                                mWorkerHandler.sendMessage(cmd);
                            } else {
                                Log.e(TAG, "topic sound effect but workhandler not ready,ignore");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                    break;
                case MSG_MQTT_ARG1_CONFIG_UPDATE: {
                    Log.d(TAG, "mqtt service state changed.");
                    // arg2 1 means connected and 0 means lost; other values only log.
                    if (arg2 == MSG_MQTT_ARG2_SERVER_CNT) {
                        Log.d(TAG, "mqtt connection established.");
                        isMqttAvailable = true;

                        try {
                            // Blocks the receiver's calling thread for one second before the first
                            // publish on the new connection.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Publishes the current state each time a connection is established.
                        updateShadowInfo();
                        String val = (String) ((ParcelableUtil) value)
                                .getValue();
                        // A value string equal to true, in any case, marks a reconnect; anything
                        // else is taken as the first connection since boot and triggers the
                        // reboot-finished report.
                        if (!val.equalsIgnoreCase("true")) {
                            Log.d(TAG,
                                    "the first mqtt establishment after reboot. Do reporting.");
                            reportMqttRebootComplete();
                        } else {
                            Log.d(TAG,
                                    "mqtt reconnect, Do not notify rebooting complete.");
                        }
                    } else if (arg2 == MSG_MQTT_ARG2_SERVER_DISCNT) {
                        Log.d(TAG, "mqtt connection lost.");
                        isMqttAvailable = false;
                    }
                }
                    break;
                default:
                    break;
                }
            }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Collects the current network name, stream volumes and stored sound effect and publishes them
     * as the device shadow on $phihome/shadow/echo_r1/<id>/common_config/update.
     */
    private void updateShadowInfo() {
        AudioManager am = (AudioManager) mContext.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // -1 is reported for both volumes when no AudioManager is available.
        int musicVolume = -1;
        int alarmVolume = -1;

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
                ssid = wifiInfo.getSSID();
            // Strips the quotes WifiInfo puts around UTF-8 SSIDs: "HomeNet" in quotes becomes
            // HomeNet, while a lone quote character or an unquoted name is left as is.
            if (ssid.length() > 1 && '"' == ssid.charAt(0)
                    && '"' == ssid.charAt(ssid.length() - 1)) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        if (am != null) {
            alarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        int soundEffect = SystemProperties.getInt(SOUND_EFFECT_PROPERTY, 0);
        try {
            JSONObject body = new JSONObject();
            JSONObject state = new JSONObject();
            JSONObject config = new JSONObject();
            config.put("ssid", ssid);
            config.put("alarm_volume", alarmVolume);
            config.put("music_volume", musicVolume);
            config.put(SOUND_EFFECT_KEY, soundEffect);
            state.put("config", config);
            body.put("state", state);
            StringBuilder sb = new StringBuilder();
            sb.append("$phihome/shadow/echo_r1/");
            sb.append(mClientId);
            sb.append("/common_config/update");
            JSONObject json = new JSONObject();
            json.put("topic", sb.toString());
            json.put("body", body);
            ParcelableUtil val = ParcelableUtil.obtain(json.toString());
            // Sent as an outbound publish; the message service gets the whole topic-and-body JSON
            // as one string.
            mMsgManager.sendMessage(MSG_CENTER_TYPE_MQTT_ACK,
                    MSG_MQTT_ARG1_PUBLISH, MSG_MQTT_ARG2_PUBLISH, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes only sound_effect on the same shadow topic used by updateShadowInfo, building the
     * JSON by hand; for newEffect 1 the body is {"state": {"config": {"sound_effect":1}}}.
     */
    private void updateEffectInfoToApp(int newEffect) {
        StringBuilder sbstate = new StringBuilder();
        sbstate.append("{\"state\": {\"config\": {");
        sbstate.append("\"sound_effect\":");
        sbstate.append(newEffect);
        sbstate.append("}");
        sbstate.append("}");
        sbstate.append("}");
        String state = sbstate.toString();

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"topic\": \"");
        sb.append("$phihome/shadow/echo_r1/");
        sb.append(mClientId);
        sb.append("/common_config/update");
        sb.append("\",");
        sb.append("\"body\": ");
        sb.append(state);
        sb.append("}");
        String eventJson = sb.toString();
        ParcelableUtil val = ParcelableUtil.obtain(eventJson);
        mMsgManager.sendMessage(
            MSG_CENTER_TYPE_MQTT_ACK,
            MSG_MQTT_ARG1_PUBLISH, MSG_MQTT_ARG2_PUBLISH, val);
        Log.d(TAG, "publish SoundEffect info=" + eventJson);
    }
}
