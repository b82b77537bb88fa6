/*
 * Runs a service that listens on the message dispatch system service, turns each matching
 * exception message into a JSON report carrying device identity, forwards that report, then sends
 * a follow-up message five seconds later. onCreate must run first, since it fetches the manager
 * and registers the receiver that both the callback and the delayed task rely on. onDestroy
 * unregisters it again.
 */
package com.quarinor.speaker.exceptionreporter;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.util.Log;

import org.json.JSONObject;

/**
 * Exception Reporter Service
 */
public class ExReporterService extends Service {
    private static final String TAG = "ExReporterService";
    private MessageDispatchManager mMessageDispatchManager;
    /**
     * Created with the service, registered in onCreate and nulled in onDestroy so it is
     * unregistered once at most.
     */
    private MessageDispatchManager.MessageReceiver mMessageReceiver = new MyMessageReceiver();
    /**
     * Static, so every instance shares one main-looper handler and delayed sends run on the main
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    private class MyMessageReceiver implements MessageDispatchManager.MessageReceiver {
        @Override
        public void notifyMsg(int msg_type, int arg1, int arg2, Object data) {
            Log.d(TAG, "Receive msg_type = MSG_TYPE_MISC, arg1 = " + arg1 + ", arg2 = " + arg2);
            // Only arg1 1 with arg2 0 is handled; msg_type is logged but never checked.
            if (arg1 == 1 && arg2 == 0) {
                if (data != null && data instanceof ParcelableUtil) {
                    ParcelableUtil pu = (ParcelableUtil) data;
                    try {
                        // The payload must be a JSON string; date and type are required, because
                        // getLong and getString throw when they are absent, while pid,
                        // process_name and reason fall back to 0 or an empty string.
                        JSONObject jsonObject = new JSONObject((String) pu.getValue());
                        JSONObject jsonReport = new JSONObject();
                        jsonReport.put("key", "r1_exception");
                        JSONObject jsonData = new JSONObject();
                        long date = jsonObject.getLong("date");
                        jsonData.put("date", date);
                        jsonData.put("mac", DeviceUtils.getMacStr());
                        jsonData.put("device_id", DeviceUtils.getDeviceId());
                        jsonData.put("rom_version", DeviceUtils.getRomVersion());
                        String type = jsonObject.getString("type");
                        jsonData.put("type", type);
                        int pid = jsonObject.optInt("pid");
                        jsonData.put("pid", pid);
                        String processName = jsonObject.optString("process_name");
                        jsonData.put("process_name", processName);
                        String reason = jsonObject.optString("reason");
                        jsonData.put("reason", reason);
                        jsonReport.put("data", jsonData);
                        Log.d(TAG, "send to data statistics, content = " + jsonReport.toString());
                        // forward the report to data statistics
                        mMessageDispatchManager.sendMessage(33554432,
                                6, 0, ParcelableUtil.obtain(jsonReport.toString()));

                        // Reached only after the report is sent, so a failed parse or send
                        // schedules no follow-up.
                        notifyUploadLogFiles();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        mMessageDispatchManager = (MessageDispatchManager) getSystemService("msgcenter");
        // Registers under the same value 1073741824 that notifyUploadLogFiles later sends on.
        mMessageDispatchManager.registerMessageReceiver(mMessageReceiver, 1073741824);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        try {
            // Together with the null assignment, this keeps a repeated onDestroy from
            // unregistering twice; any exception is swallowed.
            if (mMessageDispatchManager != null && mMessageReceiver != null) {
                mMessageDispatchManager.unregisterMessageReceiver(mMessageReceiver);
                mMessageReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each call posts its own send of arg1 1, arg2 1 and no data after 5000 ms, so three reports
     * in quick succession give three sends.
     */
    private void notifyUploadLogFiles() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMessageDispatchManager.sendMessage(1073741824, 1, 1, null);
            }
        }, 5000);
    }
}
