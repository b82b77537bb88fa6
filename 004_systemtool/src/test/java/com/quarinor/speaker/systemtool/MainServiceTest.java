/*
 * Tests how MainService handles messages, settings and broadcasts after boot. It covers scene
 * updates and their repeated reports, the MAC query, and the seven-click switch into factory mode
 * through a dedicated Wi-Fi network. It also covers the shadow published when a volume changes,
 * Bluetooth discoverability by system mode, and whether boot turns Wi-Fi on. Each test boots the
 * service, drives it with center messages or Android state changes, and checks the messages sent
 * or the device state changed.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelableUtil;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;

public class MainServiceTest extends SystemToolTestBase {

    private int scene() {
        // Gives -1 when the scene has not been set.
        return Settings.Global.getInt(app.getContentResolver(), Config.SETTINGS_GLOBAL_ECHO_SCENE, -1);
    }

    private ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void sceneFromUnisoundIsStoredAndReportedUntilAcknowledged() throws Exception {
        MainService service = bootMainService();
        // Acknowledging stops the boot's scene reports, and clearing drops them, so the counts
        // below start from 0.
        center.sendMessage(16384, 4, 0, null);
        messages.clear();

        // Scene 3 is answered with (32768, 8) and stored in the setting.
        center.sendMessage(16384, 8, 0, ParcelableUtil.obtain(3));
        await(32768, 8, 1, 1000);
        assertEquals(3, scene());
        // SettingsObserver asks for MainService with the scene-changed action; the host starts it
        waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        Intent changed = shadowOf(app).getNextStartedService();
        assertEquals(Config.ACTION_SETTINGS_SCENE_CHANGED, changed.getAction());
        // Delivered by hand to the booted instance, with start id 2.
        service.onStartCommand(changed, 0, 2);
        // The reports now carry the stored scene, 3, again at each 3 s step.
        assertEquals(3, await(32768, 4, 1, 5000).get(0).value);
        advance(Duration.ofSeconds(3));
        assertEquals(3, await(32768, 4, 2, 5000).get(1).value);
        center.sendMessage(16384, 4, 0, null);
        // After the acknowledgement, six seconds would hold two more reports, yet the count stays
        // at 2.
        advance(Duration.ofSeconds(6));
        assertEquals(2, sent(32768, 4).size());

        // scene 0 is taken only while the setting is 5
        center.sendMessage(16384, 8, 0, ParcelableUtil.obtain(0));
        // The message is answered even though the scene stays 3.
        await(32768, 8, 2, 1000);
        assertEquals(3, scene());
        Settings.Global.putInt(app.getContentResolver(), Config.SETTINGS_GLOBAL_ECHO_SCENE, 5);
        center.sendMessage(16384, 8, 0, ParcelableUtil.obtain(0));
        // With the setting at 5, the 0 is stored before the next line runs.
        assertEquals(0, scene());
    }

    @Test
    public void macQueryIsAnsweredWithoutColons() throws Exception {
        bootMainService();
        center.sendMessage(16384, 1, 0, null);
        // The answer is the MAC with its colons removed.
        assertEquals(mac().replace(":", ""), await(32768, 1, 1, 1000).get(0).value);
    }

    @Test
    public void sevenClicksJoinTheFactorySwitchWifi() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Booting in mode 1 keeps boot from turning Wi-Fi on, as factoryModeBootLeavesWifiAlone
        // shows; setting mode 0 afterwards lets the switch to 1 be seen.
        sys.setSysMode(1);
        bootMainService();
        sys.setSysMode(0);
        // Only the second network name is the factory switch network.
        shadowOf(wifi).setScanResults(List.of(scanResult("home"), scanResult("Phi_SwitchFctyMod_GIF87A")));
        center.sendMessage(256, 7, 0, null);
        // The (4096, 255) message signals that the switch happened.
        await(4096, 255, 1, 5000);
        assertEquals(1, sys.getSysMode());
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        // The saved configuration holds the SSID in quotes, as WifiConfiguration stores SSIDs.
        assertEquals("\"Phi_SwitchFctyMod_GIF87A\"", shadowOf(wifi).getWifiConfiguration(id).SSID);
    }

    @Test
    public void sevenClicksWithoutTheSwitchWifiChangeNothing() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        bootMainService();
        shadowOf(wifi).setScanResults(List.of(scanResult("home")));
        center.sendMessage(256, 7, 0, null);
        // A fixed 500 ms wait, since there is no message to await when none should come.
        Thread.sleep(500);
        assertTrue(sent(4096, 255).isEmpty());
        assertEquals(0, sys.getSysMode());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void volumeChangePublishesTheShadow() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        bootMainService();
        // Writing this system setting is the change that makes the service publish the shadow.
        Settings.System.putInt(app.getContentResolver(), "volume_music_spdif", 9);
        // The published JSON has a topic and a body whose state.config holds the SSID and the
        // alarm and music volumes.
        JSONObject shadow = new JSONObject((String) await(4194304, 1, 1, 5000).get(0).value);
        assertEquals("$phihome/shadow/echo_r1/" + DEVICE_ID + "/common_config/update", shadow.getString("topic"));
        JSONObject config = shadow.getJSONObject("body").getJSONObject("state").getJSONObject("config");
        assertEquals("home", config.getString("ssid"));
        assertEquals(3, config.getInt("alarm_volume"));
        assertEquals(9, config.getInt("music_volume"));

        // Wi-Fi disconnected: the shadow is still JSON
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        Settings.System.putInt(app.getContentResolver(), "volume_music_spdif", 8);
        shadow = new JSONObject((String) await(4194304, 1, 2, 5000).get(1).value);
        config = shadow.getJSONObject("body").getJSONObject("state").getJSONObject("config");
        assertEquals(WifiManager.UNKNOWN_SSID, config.getString("ssid"));
    }

    @Test
    public void bluetoothOnIsDiscoverableOnlyOutsideNormalMode() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        sys.setSysMode(1);
        bootMainService();
        // The same broadcast is sent twice; only the system mode differs between them.
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        app.sendBroadcast(on);
        // Idling runs the receiver on the main looper before the scan mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        sys.setSysMode(0);
        app.sendBroadcast(on);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_NONE, adapter.getScanMode());
    }

    @Test
    public void normalModeBootTurnsStationWifiOn() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        bootMainService();
        // Wi-Fi may come on after boot returns, hence the wait of up to 3 s.
        waitFor(wifi::isWifiEnabled, 3000);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void factoryModeBootLeavesWifiAlone() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        sys.setSysMode(1);
        bootMainService();
        // After 300 ms, Wi-Fi must still be off in mode 1.
        Thread.sleep(300);
        assertFalse(wifi.isWifiEnabled());
    }
}
