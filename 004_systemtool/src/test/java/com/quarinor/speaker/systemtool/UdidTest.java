/*
 * After init, waits for two 16384/2 queries, answers with a 32768/2 message carrying u-1, and
 * expects it stored and returned with no more queries.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;

import android.os.ParcelableUtil;
import android.provider.Settings;

import com.quarinor.speaker.systemtool.bt.ble.utils.DeviceInfoUtils;

import org.junit.Test;

public class UdidTest extends SystemToolTestBase {

    @Test
    public void udidIsQueriedEachSecondUntilUnisoundAnswers() throws Exception {
        DeviceInfoUtils.init(app);
        await(16384, 2, 2, 2500);
        // The stub center runs receivers on the sending thread, so the answer has been handled
        // when this returns, and the next lines can check it at once.
        center.sendMessage(32768, 2, 0, ParcelableUtil.obtain("u-1"));
        assertEquals("u-1", Settings.System.getString(app.getContentResolver(), "phi_speaker_netctl_udid"));
        assertEquals("u-1", DeviceInfoUtils.getUdid(1000));
        int queries = sent(16384, 2).size();
        Thread.sleep(1500);
        assertEquals(queries, sent(16384, 2).size());
    }
}
