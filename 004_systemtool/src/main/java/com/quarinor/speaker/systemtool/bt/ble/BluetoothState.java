/*
 * Three Bluetooth availability values: not present, disabled or enabled.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public enum BluetoothState {
    NOT_EXIST,
    DISABLE,
    ENABLE
}
