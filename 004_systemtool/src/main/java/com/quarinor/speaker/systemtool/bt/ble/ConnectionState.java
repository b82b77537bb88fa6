/*
 * Four link states, two settled and two in transition; BleToolService treats only Disconnected as
 * losing the link.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public enum ConnectionState {
    Connected,
    Disconnected,
    Connecting,
    Disconnecting
}
