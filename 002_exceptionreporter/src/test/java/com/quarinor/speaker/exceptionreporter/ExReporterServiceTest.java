/*
 * Boots the exception reporter as the device would and stands in for the services around it on the
 * message center. Each report sent in is expected back as a wrapped statistic event, and after a
 * delay the reporter should send one log-upload request per report. The receiver sorts incoming
 * messages into the reports list or the uploadRequests counter by type and args.
 */
package com.quarinor.speaker.exceptionreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExReporterServiceTest {
    /**
     * Written by the receiver callback; the test checks them right after report without idling, so
     * it relies on the messages reaching the receiver by then.
     */
    private final List<JSONObject> reports = new ArrayList<>();
    private int uploadRequests;
    private MessageDispatchManager center;

    /** The process start as on the speaker: the manifest's Application starts the service. */
    @Before
    public void boot() {
        ShadowSystemProperties.override("ro.deviceid", "R1-0042");
        ShadowSystemProperties.override("ro.build.version.incremental", "1.2.3");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The boot broadcast is sent before the started-service list is read; the service is then
        // created and started by hand.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExReporterService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ExReporterService.class, started).create().startCommand(0, 1);

        // data statistics and systemtool, as the other side
        center = (MessageDispatchManager) app.getSystemService("msgcenter");
        center.registerMessageReceiver((type, arg1, arg2, obj) -> {
            // Type 33554432 with args 6 and 0 carries a report as JSON text; an object that is not
            // JSON fails the test.
            if (type == 33554432 && arg1 == 6 && arg2 == 0) {
                try {
                    reports.add(new JSONObject((String) ((ParcelableUtil) obj).getValue()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            } else if (type == 1073741824 && arg1 == 1 && arg2 == 1) {
                uploadRequests++;
            }
        }, 33554432 | 1073741824);
    }

    private void report(String json) {
        // Reports go in as type 1073741824 with args 1 and 0, so they differ from the counted
        // messages only in arg2.
        center.sendMessage(1073741824, 1, 0, ParcelableUtil.obtain(json));
    }

    @Test
    public void eachReportIsForwardedThenLogsAreRequested() throws Exception {
        // The expected MAC is read from the sysfs file of the machine running the test, so that
        // file has to exist there.
        String mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/wlan0/address"))).trim();
        report("{\"date\":1700000000000,\"type\":\"crash\",\"pid\":321,\"process_name\":\"com.a\",\"reason\":\"npe\"}");
        report("{\"date\":1700000005000,\"type\":\"anr\",\"pid\":7,\"process_name\":\"com.b\"}");

        assertEquals(2, reports.size());
        JSONObject first = reports.get(0);
        assertEquals("r1_exception", first.getString("key"));
        JSONObject data = first.getJSONObject("data");
        assertEquals(1700000000000L, data.getLong("date"));
        assertEquals(mac, data.getString("mac"));
        assertEquals("R1-0042", data.getString("device_id"));
        assertEquals("1.2.3", data.getString("rom_version"));
        assertEquals("crash", data.getString("type"));
        assertEquals(321, data.getInt("pid"));
        assertEquals("com.a", data.getString("process_name"));
        assertEquals("npe", data.getString("reason"));
        data = reports.get(1).getJSONObject("data");
        assertEquals("anr", data.getString("type"));
        assertEquals(7, data.getInt("pid"));
        // A report without a reason is forwarded with reason as the empty string.
        assertEquals("", data.getString("reason"));

        // Two reports give no request within 4.9 s of looper time but two by 5.1 s, which puts the
        // delay near five seconds and means one request per report, not one for the batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, uploadRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, uploadRequests);
    }

    @Test
    public void reportWithoutTypeSendsNothing() {
        // Neither a report lacking type nor a payload that is not JSON is forwarded, and no
        // request follows even after ten seconds of looper time.
        report("{\"date\":1700000000000,\"pid\":321}");
        report("not json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, reports.size());
        assertEquals(0, uploadRequests);
    }
}
