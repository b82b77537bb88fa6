/*
 * Stands in for BluetoothA2dpSink under Robolectric. Construction does nothing, and
 * getConnectedDevices returns whatever a test has put in the static list.
 */
package com.quarinor.speaker.systemtool;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The speaker's A2DP sink profile, which Robolectric has no shadow for: its connected devices. */
@Implements(value = BluetoothA2dpSink.class, isInAndroidSdk = false)
public class ShadowA2dpSink {
    /**
     * The list is static and returned as is, so every instance and test in the JVM shares it, and
     * nothing here clears it.
     */
    static List<BluetoothDevice> connected = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, BluetoothAdapter adapter) {
    }

    @Implementation
    protected List<BluetoothDevice> getConnectedDevices() {
        return connected;
    }
}
