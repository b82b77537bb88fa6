/*
 * Sets up a speaker with Bluetooth LE, an enabled adapter and one dongle connected through a
 * shadowed A2DP sink proxy. It then sends the boot broadcast and starts only the BLE tool service
 * from the intents that broadcast produced. Subclasses follow the service's LE scan through
 * scanning and awaitScanning, which read the adapter shadow's registered scan callbacks.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quarinor.speaker.systemtool.bt.ble.BleToolService;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * The speaker in scene 3 with the factory tool's dongle connected as A2DP sink, and the BLE tool
 * service started as the boot starts it.
 */
@Config(shadows = ShadowA2dpSink.class)
public abstract class BleToolTestBase extends SystemToolTestBase {
    BluetoothAdapter adapter;

    @Before
    public void startBleTool() throws Exception {
        // Without the LE feature and an enabled adapter there would be no scan to observe.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dongle = ShadowBluetoothDevice.newInstance("00:AA:BB:CC:DD:EE");
        shadowOf(dongle).setName("quarinor_R1_ble_tool");
        // The proxy for profile 10 reports this dongle as its connected device.
        ShadowA2dpSink.connected = List.of(dongle);
        shadowOf(adapter).setProfileConnectionState(10, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(10, ReflectionHelpers.callConstructor(BluetoothA2dpSink.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter)));
        List<Intent> started = bootBroadcast();
        // the factory line puts the speaker into scene 3
        Settings.Global.putInt(app.getContentResolver(), "echo_scene_for_interrupt", 3);
        for (Intent intent : started) {
            // The other services the boot asked for are not started in these tests.
            if (intent.getComponent().getClassName().equals(BleToolService.class.getName())) {
                start(BleToolService.class, intent);
            }
        }
    }

    boolean scanning() {
        // A scan counts as running while any LE scan callback is registered.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    /** Runs the main looper until the scan state is as expected, or the time is out. */
    void awaitScanning(boolean expected, long timeoutMillis) throws InterruptedException {
        // The assertion after the wait makes a timeout fail with the expected state in its
        // message.
        waitFor(() -> scanning() == expected, timeoutMillis);
        assertTrue("scanning " + expected, scanning() == expected);
    }
}
