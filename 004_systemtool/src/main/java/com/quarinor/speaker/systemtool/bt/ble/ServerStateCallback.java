/*
 * Reports state changes as one of the integer codes below, with the sender as source and any
 * accompanying text in data.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public interface ServerStateCallback {
    int STATE_DISCOVER_DEV = 0;
    int STATE_SERVER_CONNECTED = 1;
    int STATE_SERVER_DISCONNECTED = 2;
    int STATE_CONNECTED_STATE_CHANGE = 3;
    int STATE_CONNECT_FAIL = 4;
    int STATE_SCAN_TIMEOUT = 5;
    int STATE_REC_DATE = 6;
    void onServerStateCallback(Object source, int state, String data);
}
