/*
 * Bridges the platform message dispatcher and an HTTP request client. A receiver registered for
 * one message type hands each incoming string payload to the request client. Whatever content the
 * client reports back on failure, success or timeout is sent out as another message type, and a
 * statistic is recorded for each outcome. A single instance is created lazily, clear does nothing
 * until init has run, and each init call replaces any earlier receiver.
 */
package com.quarinor.speaker.airskill;

import android.content.Context;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.ParcelableUtil;

import com.quarinor.speaker.airskill.http.AirHttpRequestV2;
import com.quarinor.speaker.airskill.http.AirRequestListener;
import com.quarinor.speaker.airskill.http.IAirHttpRequest;
import com.quarinor.speaker.airskill.log.KLog;
import com.quarinor.speaker.airskill.statistics.Statistics;

public class AirMessageManager {
    private static final String TAG = "AirMessageManager";

    private MessageDispatchManager mMessageDispatchManager;
    private AirMessageReceiver mAirMessageReceiver;
    private IAirHttpRequest mAirHttpRequest = AirHttpRequestV2.getInstance();
    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile AirMessageManager mInstance;

    private AirMessageManager(Context context) {
        mMessageDispatchManager = (MessageDispatchManager) context.getSystemService("msgcenter");
    }

    public static void init(Context context) {
        if (mInstance == null) {
            synchronized (AirMessageManager.class) {
                if (mInstance == null) {
                    mInstance = new AirMessageManager(context);
                }
            }
        }
        // Runs on every call, not only the first, so a repeated init registers a fresh receiver.
        mInstance.initInner();
    }

    public static void clear() {
        if (mInstance == null) {
            return;
        }
        mInstance.clearInner();
    }

    private void clearInner() {
        try {
            if (mMessageDispatchManager != null && mAirMessageReceiver != null) {
                KLog.d(TAG, "unregister MessageReceiver for " + " MSG_TYPE_SKILL");
                mMessageDispatchManager.unregisterMessageReceiver(mAirMessageReceiver);
                // Reset only after a successful unregister; if unregistering throws, the field
                // keeps the old receiver.
                mAirMessageReceiver = null;
            }
        } catch (Exception e) {
            // unregistering is best effort
        }
    }

    private void initInner() {
        // Clearing first leaves at most one receiver of this manager registered, so a second init
        // does not make each message handled twice.
        clearInner();
        KLog.d(TAG, "register MessageReceiver for " + " MSG_TYPE_SKILL");
        mAirMessageReceiver = new AirMessageReceiver();
        // 8388608: skill message type
        mMessageDispatchManager.registerMessageReceiver(mAirMessageReceiver, 8388608);
    }

    private class AirMessageReceiver implements MessageReceiver {
        @Override
        public void notifyMsg(int msgType, int arg1, int arg2, Object object) {
            // Payloads that are not ParcelableUtil are dropped without a reply, and the wrapped
            // value must be a String for the cast below to succeed.
            if (object != null && (object instanceof ParcelableUtil)) {
                ParcelableUtil parcelableUtil = (ParcelableUtil) object;
                KLog.d(TAG, "receive msg content = " + parcelableUtil.getValue());
                String content = (String) parcelableUtil.getValue();

                mAirHttpRequest.request(content, new AirRequestListener() {
                    @Override
                    public void onFailed(int code, String content) {
                        KLog.d(TAG, "onFailed");
                        sendResponse(content);
                        Statistics.onFailed(code);
                    }

                    @Override
                    public void onSuccess(String content) {
                        KLog.d(TAG, "onSuccess");
                        sendResponse(content);
                        Statistics.onSuccess();
                    }

                    @Override
                    public void onTimeout(String content) {
                        KLog.d(TAG, "onTimeout");
                        sendResponse(content);
                        Statistics.onTimeout();
                    }
                });
            }
        }
    }

    private void sendResponse(String content) {
        KLog.d(TAG, "send response, content = " + content);
        // 16777216: skill result message type
        mMessageDispatchManager.sendMessage(16777216, 0,
                0, ParcelableUtil.obtain(content));
    }
}
