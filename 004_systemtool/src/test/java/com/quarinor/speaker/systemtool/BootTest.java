/*
 * Replays the boot broadcast and checks its effects. The scene setting is reset to 0, three
 * services are asked for in a fixed order, and MainService sets a daily location-report alarm and
 * creates the log uploader. The scene (32768, 4) is then reported at each 3 s step until the
 * acknowledgement (16384, 4) arrives.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.ParcelableUtil;
import android.provider.Settings;

import com.quarinor.speaker.systemtool.bt.ble.BleToolService;
import com.quarinor.speaker.systemtool.feedback.LogFileUploader;
import com.quarinor.speaker.systemtool.storage.StorageMonitorService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BootTest extends SystemToolTestBase {

    @Test
    public void bootStartsTheServicesAndReportsTheSceneUntilAcknowledged() throws Exception {
        // Set to 4 before the boot, so that the reset to 0 can be seen.
        Settings.Global.putInt(app.getContentResolver(), Config.SETTINGS_GLOBAL_ECHO_SCENE, 4);
        List<Intent> started = bootBroadcast();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Config.SETTINGS_GLOBAL_ECHO_SCENE));
        List<String> names = new ArrayList<>();
        for (Intent intent : started) {
            names.add(intent.getComponent().getClassName());
        }
        assertEquals(List.of(MainService.class.getName(), StorageMonitorService.class.getName(),
                BleToolService.class.getName()), names);

        // Started by hand with the first intent the broadcast produced.
        start(MainService.class, started.get(0));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("com.quarinor.speaker.systemtool.reportlocation",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        assertNotNull(LogFileUploader.getInstance());

        List<Msg> reports = await(32768, 4, 1, 5000);
        // The first report carries the reset scene, 0.
        assertEquals(0, reports.get(0).value);
        // Each 3 s step adds one report, bringing the count to 2 and then 3.
        advance(Duration.ofSeconds(3));
        await(32768, 4, 2, 5000);
        advance(Duration.ofSeconds(3));
        await(32768, 4, 3, 5000);

        // unisound has the scene: the reports stop
        center.sendMessage(16384, 4, 0, null);
        // Nine seconds would hold three more reports at the 3 s pace, yet the count stays at 3.
        advance(Duration.ofSeconds(9));
        assertEquals(3, sent(32768, 4).size());
    }
}
