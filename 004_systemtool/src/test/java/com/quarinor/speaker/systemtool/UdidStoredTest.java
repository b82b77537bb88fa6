/*
 * Stores UDID u-2 in system settings before init, then expects getUdid to return it and no 16384/2
 * query within 1.2 s.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.quarinor.speaker.systemtool.bt.ble.utils.DeviceInfoUtils;

import org.junit.Test;

/** A speaker that has its UDID stored; runs in a JVM of its own, as UdidHelper is a singleton. */
public class UdidStoredTest extends SystemToolTestBase {

    @Test
    public void storedUdidIsUsedWithoutQuery() throws Exception {
        Settings.System.putString(app.getContentResolver(), "phi_speaker_netctl_udid", "u-2");
        DeviceInfoUtils.init(app);
        assertEquals("u-2", DeviceInfoUtils.getUdid(1000));
        Thread.sleep(1200);
        assertTrue(sent(16384, 2).isEmpty());
    }
}
