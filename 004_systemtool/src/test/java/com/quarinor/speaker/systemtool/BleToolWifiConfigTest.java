/*
 * Checks that the Wi-Fi configuration message 262144 with arg 1 stops the running LE scan and
 * keeps it off through a later round, and that arg 2 lets the scan resume.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

public class BleToolWifiConfigTest extends BleToolTestBase {

    @Test
    public void wifiConfigPausesTheScanUntilItEnds() throws Exception {
        awaitScanning(true, 5000);
        center.sendMessage(262144, 1, 0, null);
        assertFalse(scanning());
        // the next round, ten seconds on, does not scan while Wi-Fi is being configured
        for (long end = System.currentTimeMillis() + 10500; System.currentTimeMillis() < end; ) {
            // The 10.5 s loop covers the round due at ten seconds, with half a second to spare.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            assertFalse(scanning());
        }
        center.sendMessage(262144, 2, 0, null);
        // Eleven seconds allow one full round after the end message.
        awaitScanning(true, 11000);
    }
}
