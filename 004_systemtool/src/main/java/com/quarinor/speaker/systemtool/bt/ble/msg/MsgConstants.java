/*
 * Local message ids. Values 1 to 7 are events delivered to a MsgReceiveListener, and 8 to 10 are
 * requests passed to MessageCenter.sendMessage, which maps them to dispatcher codes.
 */
package com.quarinor.speaker.systemtool.bt.ble.msg;

public class MsgConstants {

	
    public static final int MSG_RECV_TURN_ON_WIFI_CONFIG = 0x01;

    public static final int MSG_RECV_TURN_OFF_WIFI_CONFIG = 0x02;

    public static final int MSG_RECV_UDID_RETRIVED = 0x03;

    public static final int MSG_RECV_SINGLE_CLICK = 0x04;

    public static final int MSG_RECV_DOUBLE_CLICK = 0x05;

    public static final int MSG_RECV_TRIPLE_CLICK = 0x06;

    public static final int MSG_RECV_LONG_PRESS   = 0x07;

    public static final int MSG_SEND_TURN_ON_WIFI_CONFIG_LED = 0X08;
    
    public static final int MSG_SEND_TURN_OFF_WIFI_CONFIG_LED = 0X09;

    public static final int MSG_SEND_QUERY_UDID = 0X0a;

}
