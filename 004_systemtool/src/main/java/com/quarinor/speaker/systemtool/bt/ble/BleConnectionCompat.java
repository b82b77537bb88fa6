/*
 * Wraps BluetoothDevice.connectGatt so every GATT connection from the stored context asks for the
 * LE transport rather than leaving the choice to the stack. The four-argument connectGatt needs
 * API level 23 or later.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Connects to a BLE peer over the LE transport.
 */
public class BleConnectionCompat {
    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
