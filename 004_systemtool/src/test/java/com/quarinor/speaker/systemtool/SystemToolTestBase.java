/*
 * Boots the speaker under Robolectric and records every message-center message. setUpSpeaker
 * subscribes before each test, and stopServices destroys the started services and deletes the file
 * trees the test wrote. Between them, tests write files at absolute device paths on the JVM's file
 * system and collect the services the boot broadcast asks for. They also start those services,
 * move the main looper's clock and poll for messages or cloud uploads. The polls use real sleeps
 * because service work runs on other threads too.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.SysPrivateManager;

import com.quarinor.speaker.stubs.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The speaker booted as the device boots it, with the test in the part of the speaker's other
 * apps: every message on the message center is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SystemToolTestBase {
    static final String DEVICE_ID = "R1-0042";

    /** One message as it went over the message center. */
    static final class Msg {
        final int type;
        final int arg1;
        final int arg2;
        final Object value;

        Msg(int type, int arg1, int arg2, Object obj) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            // Unwraps the payload so tests see the plain value, for example the String that
            // StorageMonitorTest parses as JSON.
            this.value = obj instanceof ParcelableUtil ? ((ParcelableUtil) obj).getValue() : obj;
        }
    }

    Application app;
    MessageDispatchManager center;
    SysPrivateManager sys;
    /**
     * Copy-on-write because the stub center calls receivers on the sender's thread, which may be a
     * service worker while the test is reading.
     */
    final List<Msg> messages = new CopyOnWriteArrayList<>();
    /**
     * Every service that start() built, so teardown can destroy it.
     */
    final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUpSpeaker() {
        ShadowSystemProperties.override("ro.deviceid", DEVICE_ID);
        app = RuntimeEnvironment.getApplication();
        center = (MessageDispatchManager) app.getSystemService("msgcenter");
        sys = (SysPrivateManager) app.getSystemService("FXSystemPrivate");
        // The mask ~0 has every bit set, so with the stub's (mask & type) != 0 test every nonzero
        // type is recorded; type 0 never is.
        center.registerMessageReceiver((type, arg1, arg2, obj) -> messages.add(new Msg(type, arg1, arg2, obj)), ~0);
    }

    /**
     * The topmost path each deviceFile call had to create, so teardown removes only what the test
     * added.
     */
    private final List<File> createdOnDevice = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (File created : createdOnDevice) {
            deleteTree(created);
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles gives null
     * for a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Writes a file of that many bytes on the speaker's storage, removed after the test. */
    File deviceFile(String path, int length) throws IOException {
        // Each "x" is one byte, so the file is exactly length bytes long; for example, 9000 gives
        // the length=9000 seen in the report.
        return deviceFile(path, "x".repeat(length));
    }

    /** Writes a file on the speaker's storage (/data, /sdcard), removed after the test. */
    File deviceFile(String path, String text) throws IOException {
        File file = new File(path);
        File top = file;
        // Climbs to the highest missing ancestor. For /data/app/big.apk with /data present and
        // /data/app absent, top ends at /data/app; if the parent already exists, top is the file
        // itself.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        // This keeps a path that is written twice from being listed twice.
        if (!createdOnDevice.contains(top)) {
            createdOnDevice.add(top);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** BOOT_COMPLETED through the manifest; returns the services it asked to start. */
    List<Intent> bootBroadcast() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Sending only queues the broadcast; idling the main looper delivers it to manifest
        // receivers. Robolectric records the startService calls they make instead of running the
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Each call consumes a queued intent, so a later bootBroadcast sees only new requests.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** The host's part of starting a service that was asked for. */
    <T extends android.app.Service> T start(Class<T> service, Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on the test thread.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** Boots and starts MainService as the boot broadcast asked. */
    MainService bootMainService() {
        // Only the first MainService intent is used, and the other requested services are not
        // started.
        for (Intent intent : bootBroadcast()) {
            if (intent.getComponent().getClassName().equals(MainService.class.getName())) {
                return start(MainService.class, intent);
            }
        }
        throw new AssertionError("MainService not started");
    }

    /**
     * Matches on type and arg1 only, ignoring arg2, and returns a snapshot in arrival order.
     */
    List<Msg> sent(int type, int arg1) {
        List<Msg> found = new ArrayList<>();
        for (Msg msg : messages) {
            if (msg.type == type && msg.arg1 == arg1) {
                found.add(msg);
            }
        }
        return found;
    }

    /** Waits up to the timeout, running the main looper, until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Returns quietly on timeout, so callers assert afterwards. Idling between checks runs
        // work that other threads posted to the main looper.
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits up to the timeout, running the main looper, for the count of such messages. */
    List<Msg> await(int type, int arg1, int count, long timeoutMillis) throws InterruptedException {
        // The recount must be exact, so a message beyond count that arrives before it also fails
        // the test.
        waitFor(() -> sent(type, arg1).size() >= count, timeoutMillis);
        List<Msg> found = sent(type, arg1);
        assertEquals("messages " + type + "/" + arg1, count, found.size());
        return found;
    }

    /** Advances the speaker's clock, giving its worker threads a moment to follow. */
    void advance(Duration duration) throws InterruptedException {
        // idleFor moves the looper's clock and runs what falls due. The sleep gives real-time
        // worker threads a chance to act, and the second idle runs what they posted back.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mac() throws Exception {
        // Reads that path on the JVM's own file system and trims the trailing newline.
        return new String(Files.readAllBytes(Paths.get("/sys/class/net/wlan0/address"))).trim();
    }

    /** The log collector's temp folder. */
    File tempDir() {
        return new File(Environment.getExternalStorageDirectory(), "system_tool_upload_log_temp");
    }

    /** Waits for the upload count and for the collector to have removed its temp files. */
    CloudStub.Upload awaitUpload(int count) throws InterruptedException {
        // Both parts must hold within 20 s; the result is the newest upload, at index count - 1.
        waitFor(() -> CloudStub.uploads().size() >= count && tempDir().list().length == 0, 20000);
        assertEquals(count, CloudStub.uploads().size());
        assertEquals(0, tempDir().list().length);
        return CloudStub.uploads().get(count - 1);
    }
}
