/*
 * Bridges the system dispatcher and local message ids in both directions. findMsgTypes turns local
 * ids into the dispatcher categories to register for. notifyMsg then decodes each incoming
 * category and sub-code back into a local id and hands it to the listener on the main thread. Some
 * incoming messages, such as a device id query, are answered directly through the same dispatcher.
 */
package com.quarinor.speaker.systemtool.bt.ble.msg;

import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.ParcelableUtil;
import android.util.Log;

import com.quarinor.speaker.systemtool.bt.ble.utils.DeviceInfoUtils;
import com.quarinor.speaker.systemtool.bt.ble.utils.ThreadUtils;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class MessageReceiverImpl implements MessageReceiver {
	private static final String TAG = "MessageReceiverImpl";
	
	/**
	 * Each of these three tables groups local ids that share one dispatcher category in
	 * findMsgTypes and notifyMsg: 262144, 32768 and 256, in that order.
	 */
	private static int[] MSG_TYPE_MATCH_ARR = { MsgConstants.MSG_RECV_TURN_ON_WIFI_CONFIG, 
	                                            MsgConstants.MSG_RECV_TURN_OFF_WIFI_CONFIG };
	
	private static int[] MSG_TYPE_HIVOICE_ACK_ARR = { MsgConstants.MSG_RECV_UDID_RETRIVED };
	
	private static int[] MSG_TYPE_INPUT_KEY_ARR = { MsgConstants.MSG_RECV_SINGLE_CLICK,
									                MsgConstants.MSG_RECV_DOUBLE_CLICK,
									                MsgConstants.MSG_RECV_TRIPLE_CLICK,
									                MsgConstants.MSG_RECV_LONG_PRESS };
	
	private MessageDispatchManager mMsgManager;
	
	private MsgReceiveListener mMsgReceiveListener;

	 public MessageReceiverImpl(MessageDispatchManager msgManager) {
	        this(msgManager, null);
	    }
	
	public MessageReceiverImpl(MessageDispatchManager msgManager, MsgReceiveListener msgReceiveListener) {
	    if (msgManager == null) {
	        throw new IllegalArgumentException("MessageDispatchManager cannot be null.");
	    }
		mMsgManager = msgManager;
		mMsgReceiveListener = msgReceiveListener;
	}
	
	/**
	 * Returns the distinct categories for the given ids, sorted ascending. Ids found in no table
	 * are skipped, and null or empty input gives an empty array. Example: {1, 2, 4} maps to
	 * 262144, 262144 and 256, so the result is [256, 262144].
	 */
	public static int[] findMsgTypes(int[] subMsgTypeArr) {
	    int[] msgTypeArr;
        if (subMsgTypeArr == null || subMsgTypeArr.length == 0) {
            msgTypeArr = new int[0];
        } else {
            Set<Integer> validMsgTypesSet = new TreeSet<Integer>(new Comparator<Integer> (){

                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return lhs - rhs;
                }
                
            });
            for (int i = 0; i < subMsgTypeArr.length; ++i) {
                int msgType = subMsgTypeArr[i];
                if (arrContains(MSG_TYPE_MATCH_ARR, msgType)) {
                    validMsgTypesSet.add(262144);
                } else if (arrContains(MSG_TYPE_HIVOICE_ACK_ARR, msgType)) {
                    validMsgTypesSet.add(32768);
                } else if (arrContains(MSG_TYPE_INPUT_KEY_ARR, msgType)) {
                    validMsgTypesSet.add(256);
                }
            }
            msgTypeArr = new int[validMsgTypesSet.size()];
            int i = 0;
            for (int msgType:validMsgTypesSet) {
                if (i >= msgTypeArr.length) {
                    break;
                }
                msgTypeArr[i] = msgType;
                ++i;
            }
        }
        return msgTypeArr;
	}
	
	   
    private static boolean arrContains(int[] integerArr, int key) {
        for (int i = 0; i < integerArr.length; ++i) {
            if (integerArr[i] == key) {
                return true;
            }
        }
        return false;
    }


	/**
	 * 通知外部公共接口，接收到消息
	 *
	 * @param what
	 * @param obj
	 */
	private void notifyMsgReceived(final int what, final Object obj) {
	    // With no listener the message is dropped. Otherwise the callback runs inline when already
	    // on the main thread, or is posted there.
	    if (mMsgReceiveListener == null) {
	        return;
	    }
	    ThreadUtils.runInMain(new Runnable() {

            @Override
            public void run() {
                mMsgReceiveListener.onMsgReceived(what, obj);
            }
            
        });
	}

	/**
	 * 播放TTS
	 *
	 * @param ttsContent
	 */
	private void playTTS(String ttsContent) {
		// Sends the text wrapped in a ParcelableUtil on category 131072, sub-code 1.
		ParcelableUtil ttsParcel = ParcelableUtil.obtain(ttsContent);
		mMsgManager.sendMessage(131072, 1, 0, ttsParcel);
	}

	/**
	 * 应答唤醒模块，上报deviceId
	 */
	private void reportDeviceId() {
		// Answers on category 32768, sub-code 1, with the ro.deviceid property value.
		String deviceId = DeviceInfoUtils.getDeviceId();
		Log.d(TAG, "reply to Unisound. DeviceId=" + deviceId);
		ParcelableUtil deviceIdParcel = ParcelableUtil.obtain(deviceId);
		mMsgManager.sendMessage(32768, 1, 0, deviceIdParcel);
	}

	@Override
	public void notifyMsg(int which, int what, int arg0, Object obj) {
		Log.d(TAG, "notifyMsg() what=" + which + ", arg1=" + what + ", arg2=" + arg0 + ", obj=" + obj);
		// which is the dispatcher category and what is its sub-code; pairs not handled below are
		// ignored.
		switch (which) {
		case 256:
			int messageType;
			// Key sub-codes 1, 2, 3 and 5 map to the click and long-press ids; any other, such as
			// 4, yields -1 and no callback.
			switch (what) {
			case 1:
				// 单击
				messageType = MsgConstants.MSG_RECV_SINGLE_CLICK;
				break;
			case 2:
				// 双击
				messageType = MsgConstants.MSG_RECV_DOUBLE_CLICK;
				break;
			case 3:
				// 三击
				messageType = MsgConstants.MSG_RECV_TRIPLE_CLICK;
				break;
			case 5:
				// 长按
				messageType = MsgConstants.MSG_RECV_LONG_PRESS;
				break;
			default:
				// 无效按键
				messageType = -1;
				break;
			}
			if (messageType != -1) {
				notifyMsgReceived(messageType, null);
			}
			break;
		case 262144:
			// 当收到此广播接收，表示要开启/关闭配置网络
			// 此处省略播放TTS的操作
			messageType = -1;
			switch (what) {
			case 1:
			    messageType = MsgConstants.MSG_RECV_TURN_ON_WIFI_CONFIG;
				break;
			case 2:
			    messageType = MsgConstants.MSG_RECV_TURN_OFF_WIFI_CONFIG;
				break;
			}
			if (messageType != -1) {
                notifyMsgReceived(messageType, null);
            }
			break;
		// Only sub-code 2 is forwarded, as the UDID string. A null obj or value becomes an empty
		// string, so the listener never gets null here.
		case 32768:
            // 应答消息值
            String value;
            switch (what) {
            case 2: // 唤醒模块
                value = (obj == null || ((ParcelableUtil) obj).getValue() == null) ? "" : ((ParcelableUtil) obj).getValue().toString();
                notifyMsgReceived(MsgConstants.MSG_RECV_UDID_RETRIVED, value);
                break;
            }
            break;
		// Sub-code 1 is a device id query, answered at once via reportDeviceId; no listener call
		// follows.
		case 16384:
			switch (what) {
			case 1: // 唤醒模块查询deviceId
				reportDeviceId();
				break;
			}
			break;


		}
	}

}
