/*
 * Obtains the device UDID once per process through a singleton. init() keeps the application
 * context, registers a listener for the UDID reply and starts a background loop. That loop reads
 * the value saved in system settings and, while it is empty, sends a query every second. The
 * listener stores each reply in mUdid and saves non-empty ones, which ends the loop. getUdid()
 * only polls mUdid until it is set or time runs out.
 */
package com.quarinor.speaker.systemtool.bt.ble.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quarinor.speaker.systemtool.bt.ble.msg.MessageCenter;
import com.quarinor.speaker.systemtool.bt.ble.msg.MsgConstants;
import com.quarinor.speaker.systemtool.bt.ble.msg.MsgReceiveListener;

/**
 * UDID获取逻辑: 1.获取系统服务中保存的UDID，如果有则返回
 * 2.发送msg给唤醒模块，获取UDID后转发给Client
 * 3.存储到本地
 * 4.执行第2步直到获取UDID
 */
class UdidHelper {
    private static final String TAG = "UdidHelper";

    private static final String SYSTEM_SETTINGS_UDID_NAME = "phi_speaker_netctl_udid";

    /**
     * Volatile because it is written by the query thread and the main-thread listener, and read by
     * getUdid() callers on any thread.
     */
    private volatile String mUdid;

    private Context mContext;

    private static UdidHelper mInstance = null;
    
    private MessageCenter mMsgCenter;

    private UdidHelper() {
    }

    public static UdidHelper getInstance() {
        if (mInstance == null) {
            synchronized (UdidHelper.class) {
                if (mInstance == null) {
                    mInstance = new UdidHelper();
                }
            }
        }
        return mInstance;
    }

    private String getUdidFromLocal() {
        return Settings.System.getString(mContext.getContentResolver(), SYSTEM_SETTINGS_UDID_NAME);
    }

    private void saveUdidToLocal(String udid) {
        Log.d(TAG, "save udid to local, value=" + udid);
        Settings.System.putString(mContext.getContentResolver(), SYSTEM_SETTINGS_UDID_NAME, udid);
    }

    /**
     * 主动查询
     */
    private class UdidQueryRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "begin to read udid from local");
            // A UDID saved by an earlier run makes the loop below skip every query.
            mUdid = getUdidFromLocal();
            Log.d(TAG, "read udid from local, value=" + mUdid);
            while (TextUtils.isEmpty(mUdid)) {
                Log.d(TAG, "send msg for querying udid from unisound.");
                mMsgCenter.sendMessage(MsgConstants.MSG_SEND_QUERY_UDID);
                try {
                    Thread.sleep(1000);// 没有获取到udid，每秒重新查询
                } catch (InterruptedException e) {
                    Log.e(TAG, "error:" + e);
                }
            }
        }
    }
    
    public void clear() {
        mMsgCenter.clear();
    }

    public String getUdid(final long timeoutMills) {
        long startTimeMills = System.currentTimeMillis();
        // Polls every 10 ms. On timeout it returns whatever mUdid holds, possibly null or empty;
        // with 20000 ms it gives up after about 20 seconds.
        while (TextUtils.isEmpty(mUdid) && System.currentTimeMillis() - startTimeMills < timeoutMills) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e(TAG, "error:" + e);
            } // 每隔10毫秒切回CPU调度,尽快响应value值变化
        }
        return mUdid;
    }

    public void init(ContextWrapper contextWrapper) {
        mContext = contextWrapper.getApplicationContext();
        MsgReceiveListener listener = new MsgReceiveListener() {

            @Override
            public void onMsgReceived(int msgType, Object msgParam) {
                switch (msgType) {
                case MsgConstants.MSG_RECV_UDID_RETRIVED:
                    // A missing payload arrives as an empty string, which is not saved and keeps
                    // the query loop running.
                    mUdid = (String) msgParam;
                    Log.d(TAG, "get udid from unisond, udid=" + mUdid);
                    if (!TextUtils.isEmpty(mUdid)) {
                        saveUdidToLocal(mUdid);
                    }
                    break;
                }
            }
        };
        // The receiver is registered before the query thread starts, so even the reply to the
        // first query has a listener.
        mMsgCenter = new MessageCenter(contextWrapper, new int[]{MsgConstants.MSG_RECV_UDID_RETRIVED}, listener);
        ThreadUtils.execute(new UdidQueryRunnable());
    }
}
