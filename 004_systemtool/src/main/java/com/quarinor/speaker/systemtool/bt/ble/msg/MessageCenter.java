/*
 * Wraps the system message dispatcher fetched from the context. A center built with message ids
 * registers one MessageReceiverImpl for the dispatcher categories those ids map to, and that
 * receiver relays incoming events to the listener. A center built without ids only sends.
 * sendMessage turns local request ids into dispatcher codes, and clear() removes the registered
 * receiver, if there is one.
 */
package com.quarinor.speaker.systemtool.bt.ble.msg;

import android.content.ContextWrapper;
import android.os.MessageDispatchManager;

public class MessageCenter {
    
    private static final String TAG = "MessageCenter";

    private MessageDispatchManager mMsgManager;
    
    private MessageReceiverImpl mMessageReceiverImpl;
    

    /**
     * 响应所有定义消息发送者,可以发送所有的消息
     * @param contextWrapper
     */
    public MessageCenter(ContextWrapper contextWrapper) {
        this(contextWrapper, null);
    }
    
    /**
     * 只处理指定的消息接收者
     * @param contextWrapper
     * @param msgTypeArr
     */
    public MessageCenter(ContextWrapper contextWrapper, int[] msgTypeArr) {
        this(contextWrapper, msgTypeArr, null);
    }
    
    /**
     * 可以传递消息对应的recevierListener,作为接收消息后的回调
     * @param contextWrapper
     * @param msgTypeArr
     * @param listener
     */
    public MessageCenter(ContextWrapper contextWrapper, int[] msgTypeArr, MsgReceiveListener listener) {
        if (contextWrapper == null) {
            throw new IllegalArgumentException("contextWrapper cannot be null.");
        }

        // The dispatcher is looked up under the service name "msgcenter", and every later send or
        // registration goes through it.
        mMsgManager = (MessageDispatchManager) contextWrapper.getSystemService("msgcenter");
        
        // 如果客户端没有明确声明接收消息,那么表明是client自己发送消息，而不是借助消息对应的reciver处理
        if (msgTypeArr != null && msgTypeArr.length > 0) {
            mMessageReceiverImpl = new MessageReceiverImpl(mMsgManager, listener);
            int[] msgTypes = MessageReceiverImpl.findMsgTypes(msgTypeArr);
            // The categories are ORed into one mask. For example, ids {1, 4} give categories {256,
            // 262144} and a mask of 262400.
            int msgWhat = 0;
            for (int msgType:msgTypes) {
                msgWhat |= msgType;
            }
            mMsgManager.registerMessageReceiver(mMessageReceiverImpl, msgWhat);
        }
    }
    
    public void clear() {
        if (mMessageReceiverImpl != null) { 
            mMsgManager.unregisterMessageReceiver(mMessageReceiverImpl);
        }
    }
    
    /**
     * Maps ids 8, 9 and 10 to fixed dispatcher codes; any other id is dropped without error.
     */
    public void sendMessage(int msgId) {
        switch (msgId) {
        case MsgConstants.MSG_SEND_TURN_ON_WIFI_CONFIG_LED:
            mMsgManager.sendMessage(4096, 202, 0, null);
            break;
        case MsgConstants.MSG_SEND_TURN_OFF_WIFI_CONFIG_LED:
            mMsgManager.sendMessage(4096, 202, 1, null);
            break;
        case MsgConstants.MSG_SEND_QUERY_UDID:
            mMsgManager.sendMessage(16384, 2, 0, null);
            break;
        default:
            break;
        }
    }


}
