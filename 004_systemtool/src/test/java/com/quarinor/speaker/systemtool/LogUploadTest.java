/*
 * Runs log uploads against the cloud stub and inspects what arrives. Each of three triggers sends
 * a zip: message 1073741824, message (16384, 7), and an MQTT request_log event. Crash files are
 * deleted once uploaded, and kept when they are left out or when the upload fails. The query call
 * lists the uploaded file with its name, MD5, size, MAC and time. entries strips the numbered
 * suffix from zip entry names so that tests can match them by kind.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelableUtil;

import com.quarinor.speaker.stubs.CloudStub;
import com.quarinor.speaker.systemtool.feedback.LogFileBiz;
import com.quarinor.speaker.systemtool.feedback.LogFileInfo;
import com.quarinor.speaker.systemtool.feedback.RequestCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LogUploadTest extends SystemToolTestBase {
    /**
     * Base of the feedback host. refusedUploadLeavesNoTempFiles points the uploader at a path
     * under it and then sets it back.
     */
    private static final String FEEDBACK = "https://r1feedback.speaker.example";

    @Before
    public void startCloud() throws Exception {
        CloudStub.start();
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Cuts from the first underscore followed by a digit, so kernel_log_1.txt becomes
                // kernel_log; a name without that pattern stays whole.
                names.add(entry.getName().replaceAll("_\\d.*", ""));
            }
        }
        return names;
    }

    @Test
    public void eachTriggerUploadsTheCollectedLogs() throws Exception {
        // Crash files that the first upload should include and then delete.
        File anr = deviceFile("/data/anr/traces.txt", 300);
        File tombstone = deviceFile("/data/tombstones/tombstone_00", 500);
        bootMainService();
        int before = CloudStub.uploads().size();

        center.sendMessage(1073741824, 1, 1, null);
        CloudStub.Upload upload = awaitUpload(before + 1);
        List<String> parts = entries(upload.bytes);
        assertTrue(parts.toString(), parts.contains("kernel_log"));
        assertTrue(parts.toString(), parts.contains("anr"));
        assertTrue(parts.toString(), parts.contains("tombstones"));
        assertEquals(mac(), upload.mac);
        // The order number is today's date as yyyyMMdd in the default locale.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), upload.orderNumber);
        // Crash files are removed once they have been uploaded.
        assertTrue(!anr.exists() && !tombstone.exists());

        center.sendMessage(16384, 7, 0, null);
        // The crash files are gone, so the second upload holds only the kernel log.
        assertEquals(List.of("kernel_log"), entries(awaitUpload(before + 2).bytes));

        center.sendMessage(2097152, 0, 0, ParcelableUtil.obtain(
                "{\"topic\":\"$events/broker/" + DEVICE_ID + "/request_log\",\"body\":\"\"}"));
        awaitUpload(before + 3);
    }

    @Test
    public void crashFilesLeftOutOfTheUploadStay() throws Exception {
        // two traces over the 15 MB budget together: only the newer one fits in the upload
        byte[] noise = new byte[9 << 20];
        // Random bytes, so zipping cannot shrink them much and the files stay near 9 MB and 7 MB.
        new Random(1).nextBytes(noise);
        File older = deviceFile("/data/anr/traces_old.txt", "");
        Files.write(older.toPath(), noise);
        // A minute older, so the two traces differ clearly in modification time.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        File newer = deviceFile("/data/anr/traces_new.txt", "");
        Files.write(newer.toPath(), Arrays.copyOf(noise, 7 << 20));
        bootMainService();
        int before = CloudStub.uploads().size();
        center.sendMessage(1073741824, 1, 1, null);
        awaitUpload(before + 1);
        // The newer trace went into the upload and was deleted; the older one stays for a later
        // upload.
        assertFalse(newer.exists());
        assertTrue(older.exists());
    }

    @Test
    public void refusedUploadLeavesNoTempFiles() throws Exception {
        File anr = deviceFile("/data/anr/traces.txt", 300);
        bootMainService();
        int before = CloudStub.uploads().size();
        // The stub refuses this path, so the upload fails.
        LogFileBiz.setHostUrl(FEEDBACK + "/closed");
        try {
            center.sendMessage(1073741824, 1, 1, null);
            waitFor(() -> ShadowLog.getLogsForTag("LogFileUploader").stream()
                    .anyMatch(log -> log.msg.startsWith("Upload log files FAILED")), 20000);
            // A short pause lets any work after the failure log finish before the checks.
            Thread.sleep(200);
            // No temp files remain, nothing reached the stub, and the trace is kept for another
            // try.
            assertEquals(0, tempDir().list().length);
            assertEquals(before, CloudStub.uploads().size());
            assertTrue(anr.exists());
        } finally {
            // Restored in finally because the host URL is set through a static call and would
            // otherwise outlast this test.
            LogFileBiz.setHostUrl(FEEDBACK);
        }
    }

    @Test
    public void queryListsWhatWasUploaded() throws Exception {
        bootMainService();
        center.sendMessage(16384, 7, 0, null);
        CloudStub.Upload upload = awaitUpload(CloudStub.uploads().size() + 1);

        BlockingQueue<List<LogFileInfo>> answer = new LinkedBlockingQueue<>();
        // An order number in yyyyMMdd form fits in an int, so it is parsed as the query key.
        LogFileBiz.queryLogFileInfo(Integer.parseInt(upload.orderNumber), new RequestCallback<List<LogFileInfo>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(List<LogFileInfo> data) {
                answer.add(data);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // A failure yields an empty list, which makes the lookup below fail the test.
                answer.add(List.of());
            }
        });
        // Gives null if no answer arrives within 10 s.
        List<LogFileInfo> infos = answer.poll(10, TimeUnit.SECONDS);
        // The last entry is compared, so the newest upload is expected at the end of the list.
        LogFileInfo info = infos.get(infos.size() - 1);
        assertEquals(upload.fileName, info.getFileName());
        assertEquals(upload.fileMd5, info.getFileMd5());
        assertEquals(upload.bytes.length, info.getFileSize());
        assertEquals(mac(), info.getMac());
        assertTrue(info.getFileUrl().endsWith(upload.fileName));
        // The stub keeps the creation time in seconds, while the query returns a Date in
        // milliseconds.
        assertEquals(upload.createTime * 1000, info.getCreateTime().getTime());
    }
}
