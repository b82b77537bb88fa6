/*
 * Boots the storage monitor with fixed StatFs figures for /data and /sdcard and small files at
 * device paths. It checks the daily JSON report on the message center, and checks that crash files
 * are uploaded or held back as /sdcard/storage_config.txt says.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quarinor.speaker.stubs.CloudStub;
import com.quarinor.speaker.systemtool.storage.StorageMonitorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

public class StorageMonitorTest extends SystemToolTestBase {

    @Before
    public void registerStorage() {
        // 4096-byte blocks: /data 1000 M with 900 M used, /sdcard 2000 M with 500 M used
        ShadowStatFs.registerStats("/data", 256000, 25600, 25600);
        ShadowStatFs.registerStats("/sdcard", 512000, 384000, 384000);
    }

    /**
     * Of the services the boot broadcast asked for, only these two are started, each with the
     * intent it was asked with.
     */
    private void startMonitor() {
        for (Intent intent : bootBroadcast()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(StorageMonitorService.class.getName())) {
                start(StorageMonitorService.class, intent);
            } else if (name.equals(MainService.class.getName())) {
                start(MainService.class, intent);
            }
        }
    }

    @Test
    public void checkReportsOnceADayWithTheLargestFiles() throws Exception {
        deviceFile("/data/app/big.apk", 9000);
        deviceFile("/sdcard/Music/song.mp3", 7000);
        startMonitor();
        // The first check is due two minutes after start: nothing at 119 s, the report at 120 s.
        advance(Duration.ofSeconds(119));
        assertTrue(sent(33554432, 6).isEmpty());
        advance(Duration.ofSeconds(1));
        JSONObject report = new JSONObject((String) await(33554432, 6, 1, 5000).get(0).value);
        assertEquals("r1_storage", report.getString("key"));
        JSONObject data = report.getJSONObject("data");
        assertEquals(mac(), data.getString("mac"));
        // The units are 1048576 bytes: 256000 blocks of 4096 bytes make 1048576000 bytes, which is
        // 1000.0.
        assertEquals(1000.0, data.getDouble("data_total_size"), 0.01);
        assertEquals(900.0, data.getDouble("data_used_size"), 0.01);
        assertEquals(2000.0, data.getDouble("sd_total_size"), 0.01);
        assertEquals(500.0, data.getDouble("sd_used_size"), 0.01);
        assertTrue(data.getBoolean("used_alarm"));
        // Largest first, 9000 before 7000; only the start is checked, so other files found there
        // may follow.
        assertTrue(data.getString("largest_files"),
                data.getString("largest_files").startsWith("[file=/data/app/big.apk,length=9000] [file=/sdcard/Music/song.mp3,length=7000]"));
        assertTrue(data.getString("largest_dirs"), data.getString("largest_dirs").contains("[dir=/data/app,size=9000]"));

        // the next check, the same day with no change: no report
        advance(Duration.ofHours(1));
        // Extra real time lets a late report from a worker thread arrive before the count.
        Thread.sleep(300);
        assertEquals(1, sent(33554432, 6).size());
    }

    @Test
    public void crashFilesAreSentForUploadWhenCleaning() throws Exception {
        CloudStub.start();
        // The server and its upload list are static for the JVM, so earlier uploads are counted
        // first and exactly one more is awaited.
        int before = CloudStub.uploads().size();
        deviceFile("/sdcard/storage_config.txt", "clean_enable=true\n");
        deviceFile("/data/anr/traces.txt", 100);
        startMonitor();
        advance(Duration.ofMinutes(2));
        await(1073741824, 1, 1, 5000);
        awaitUpload(before + 1);
    }

    @Test
    public void configFileTurnsCleaningOff() throws Exception {
        // The file has a comment line and spaces around the equals sign, so the test expects both
        // to be read.
        deviceFile("/sdcard/storage_config.txt", "# no cleaning\nclean_enable = false\n");
        deviceFile("/data/anr/traces.txt", 100);
        startMonitor();
        advance(Duration.ofMinutes(2));
        // The report shows that the check ran; the sleep leaves time for a late 1073741824/1
        // message before asserting there is none.
        await(33554432, 6, 1, 5000);
        Thread.sleep(300);
        assertTrue(sent(1073741824, 1).isEmpty());
    }
}
