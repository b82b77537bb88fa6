/*
 * Receives local message ids on the main thread from MessageReceiverImpl.
 */
package com.quarinor.speaker.systemtool.bt.ble.msg;

/**
 * 接收Msg后，回调
 *
 */
public interface MsgReceiveListener {
    
    void onMsgReceived(int msgType, Object msgObj);

}
