/*
 * Checks the production-test service in both system modes. With SysMode 1, boot disables the
 * device app, starts IJettyService, copies the aging audio into the app's files and sets the music
 * volume to 15; with the default mode it enables the device app, opens its main activity and
 * stops. Type 256 messages with arg1 3 and 5 are what the tests send for a triple click and a long
 * press, type 4096 messages are recorded as LED changes, and SysPrivateManager props carry the
 * aging state between runs.
 */
package com.quarinor.speaker.productiontest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.SysPrivateManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final String DEVICE = "com.quarinor.speaker.device";
    /**
     * The service that factory-mode boot starts and that leaving factory mode stops.
     */
    private static final ComponentName IJETTY =
            new ComponentName("com.quarinor.speaker.ijetty", "com.quarinor.speaker.ijetty.IJettyService");

    private Application app;
    private SysPrivateManager sys;
    private MessageDispatchManager center;
    private AudioManager audio;
    /**
     * Each type 4096 message recorded as "arg1/arg2", in arrival order.
     */
    private final List<String> leds = new ArrayList<>();
    /**
     * Every MediaPlayer created during the test, collected through ShadowMediaPlayer's create
     * listener, so a test can pick the one that is playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sys = (SysPrivateManager) app.getSystemService("FXSystemPrivate");
        center = (MessageDispatchManager) app.getSystemService("msgcenter");
        audio = (AudioManager) app.getSystemService(AudioManager.class);
        PackageInfo device = new PackageInfo();
        device.packageName = DEVICE;
        shadowOf(app.getPackageManager()).installPackage(device);
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare it;
        // this gives the copied aging file a 600 s length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getFilesDir() + "/aging_audio"),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the LED service, as the other side
        center.registerMessageReceiver((type, arg1, arg2, obj) -> leds.add(arg1 + "/" + arg2), 4096);
    }

    /** BOOT_COMPLETED through the manifest's receiver, then the host starts the service it asked for. */
    private ServiceController<MainService> boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver before the started service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
    }

    private int musicVolume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private int deviceState() {
        return app.getPackageManager().getApplicationEnabledSetting(DEVICE);
    }

    @Test
    public void factoryModeBootPreparesTheLine() throws Exception {
        // Tests that never call setSysMode get the normal-mode path.
        sys.setSysMode(1);
        boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, deviceState());
        assertEquals(IJETTY, shadowOf(app).getNextStartedService().getComponent());
        // The copy must match the raw resource byte for byte, read straight from the source tree.
        byte[] raw = Files.readAllBytes(Paths.get("src/main/res/raw/aging_audio"));
        assertArrayEquals(raw, Files.readAllBytes(new File(app.getFilesDir(), "aging_audio").toPath()));
        assertEquals(15, musicVolume());
    }

    @Test
    public void normalModeBootEnablesTheDeviceAppAndStops() {
        ServiceController<MainService> service = boot();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, deviceState());
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(DEVICE, DEVICE + ".ui.MainActivity"), activity.getComponent());
        // In normal mode the service stops itself after launching the activity and starts no other
        // service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tripleClickSpeaksTheMacTail() throws Exception {
        sys.setSysMode(1);
        boot();
        String mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/wlan0/address"))).trim();
        StringBuilder expected = new StringBuilder();
        // For a MAC ending "ab:cd" the tail is "ab:cd", dropping colons gives "abcd", and each
        // character gets a leading space: " a b c d".
        for (char c : mac.substring(mac.length() - 5).replace(":", "").toCharArray()) {
            expected.append(' ').append(c);
        }
        // The speech is checked right after sending, so the test relies on the service having
        // spoken by the time sendMessage returns.
        center.sendMessage(256, 3, 0, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(expected.toString(), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void longPressRunsTheAgingTestToItsEnd() throws Exception {
        sys.setSysMode(1);
        // With aging_duration "1" the run ends between 59 and 61 s of looper time, as the steps
        // below show.
        sys.writePropKey("aging_duration", "1");
        boot();
        leds.clear();
        center.sendMessage(256, 5, 0, null);
        // Starting aging sends these three LED messages in order, sets hasAgingTested to 0 and
        // lastAgingExitNormally to 1, and plays the aging audio looped at volume 4.
        assertEquals(List.of("200/0", "501/1", "500/1"), leds);
        assertEquals("0", sys.readPropKey("hasAgingTested"));
        assertEquals("1", sys.readPropKey("lastAgingExitNormally"));
        MediaPlayer player = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
        assertTrue(player.isLooping());
        assertEquals(4, musicVolume());

        leds.clear();
        // 59 s of looper time plus a short real sleep for any background work must still leave the
        // LEDs untouched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Thread.sleep(200);
        assertTrue(leds.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The test polls up to about 1 s for the volume to reach 15 before asserting.
        for (int i = 0; i < 50 && musicVolume() != 15; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("200/1", "501/0", "500/1"), leds);
        // A finished run leaves lastAgingExitNormally and resultOfLastAging at 0, records a time
        // stamp and stops the player.
        assertEquals("0", sys.readPropKey("lastAgingExitNormally"));
        assertEquals("0", sys.readPropKey("resultOfLastAging"));
        assertNotNull(sys.readPropKey("timeStampOfLastAging"));
        assertFalse(player.isPlaying());
        assertEquals(15, musicVolume());
    }

    @Test
    public void startAfterAnInterruptedAgingRecordsFailure() {
        sys.setSysMode(1);
        sys.writePropKey("lastAgingExitNormally", "1");
        boot();
        // lastAgingExitNormally 1 at boot marks a run that never finished: the service records
        // resultOfLastAging 1, clears the flag and sends this LED sequence.
        assertEquals(List.of("200/1", "501/1", "500/0"), leds);
        assertEquals("1", sys.readPropKey("resultOfLastAging"));
        assertEquals("0", sys.readPropKey("lastAgingExitNormally"));
    }

    @Test
    public void echoBinderEchoesAndFollowsTheTestCase() throws Exception {
        sys.setSysMode(1);
        ServiceController<MainService> service = boot();
        // onBind is called directly and the binder wrapped through the AIDL stub, so the calls
        // below stay in-process.
        IEchoTest echo = IEchoTest.Stub.asInterface(service.get().onBind(new Intent()));
        assertEquals("ping 1", echo.echoTest("ping 1"));
        assertEquals("回声", echo.echoTest("回声"));
        echo.testCaseUpdated("mic");
        // testCaseUpdated with "mic" sets the volume to 11; once micTestVolume is written,
        // volumeUpdated reads it and sets 7.
        assertEquals(11, musicVolume());
        sys.writePropKey("micTestVolume", "7");
        echo.volumeUpdated();
        assertEquals(7, musicVolume());
    }

    @Test
    public void leavingFactoryModeRestoresNormalMode() {
        sys.setSysMode(1);
        ServiceController<MainService> service = boot();
        shadowOf(app).clearStartedServices();
        // Mode 0 in this action's extra switches back: the device app is enabled, IJettyService
        // stopped, SysMode set to 0, and the service stops itself.
        service.withIntent(new Intent("com.quarinor.action.SETUP_PRODUCTION_TEST_MODE").putExtra("mode", 0))
                .startCommand(0, 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, deviceState());
        assertEquals(IJETTY, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(0, sys.getSysMode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void leavingFactoryModeMidAgingStopsItsAudio() {
        sys.setSysMode(1);
        ServiceController<MainService> service = boot();
        center.sendMessage(256, 5, 0, null);
        MediaPlayer player = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
        service.withIntent(new Intent("com.quarinor.action.SETUP_PRODUCTION_TEST_MODE").putExtra("mode", 0))
                .startCommand(0, 2);
        // After leaving factory mode and destroying the service, the player that aging started
        // must be in END, the state Robolectric gives a released player.
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void volumeSettingChangeRestoresTheTestCaseVolume() throws Exception {
        sys.setSysMode(1);
        boot();
        // Setting the stream and volume_music_spdif by hand makes the service put both back to 15;
        // the loop below waits up to about 1 s for it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Settings.System.putInt(app.getContentResolver(), "volume_music_spdif", 2);
        for (int i = 0; i < 50 && musicVolume() != 15; i++) {
            Thread.sleep(20);
        }
        assertEquals(15, musicVolume());
        assertEquals(15, Settings.System.getInt(app.getContentResolver(), "volume_music_spdif"));
    }
}
