/*
 * Drives the BLE tool service from the peer's side. A fake LE scan result makes the service
 * connect, and acceptConnection builds the peer's GATT server and wraps the service's callback.
 * peerSends notifies chunked command packages, and lastAnswer rebuilds the service's reply from
 * the recorded writes. The wrapper holds each write's callback in pendingWrite, and peerSends
 * releases these only after the whole package is delivered, so the service must wait for each
 * callback before it writes again. scanThreads counts the service's polling threads by their stack
 * frames.
 */
package com.quarinor.speaker.systemtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quarinor.speaker.systemtool.bt.ble.Config;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleToolServiceTest extends BleToolTestBase {
    /**
     * Every value the service wrote to the send characteristic, in order and including start
     * signals; lastAnswer reads back from the last start signal.
     */
    private final List<byte[]> sentToPeer = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback speaker;
    private BluetoothGattCharacteristic getCmd;
    /** The write whose callback is due; the link takes one write at a time and refuses others. */
    private Runnable pendingWrite;

    /** An advertisement whose manufacturer data carries the serial. */
    private static byte[] advertisement(String serial) {
        byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
        // A single AD structure: a length byte counting everything after it, the
        // manufacturer-specific type 0xff, two more bytes, then the ASCII serial. An 11-character
        // serial gives 15 bytes with length byte 14.
        byte[] record = new byte[sn.length + 4];
        record[0] = (byte) (sn.length + 3);
        record[1] = (byte) 0xff;
        record[2] = 0x34;
        record[3] = 0x12;
        System.arraycopy(sn, 0, record, 4, sn.length);
        return record;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid) {
        // All three properties are set, so the service may read, write and enable notifications on
        // either characteristic.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The peer's GATT server, seen from the speaker's connection; writes to it are recorded. */
    private void acceptConnection(BluetoothDevice peer) {
        BluetoothGattService service = new BluetoothGattService(Config.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        getCmd = characteristic(service, Config.CHARACTERISTIC_UUID_GET_CMD);
        // The value the service reads after connecting; the factory test checks that {0} was read.
        getCmd.setValue(new byte[] {0});
        characteristic(service, Config.CHARACTERISTIC_UUID_SEND_CMD);
        // The connection the service opened after the matching advertisement; the peer has no
        // other.
        gatt = shadowOf(peer).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // Kept so that the wrapper can forward to the service's own callback.
        speaker = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // While a callback is held, a further write is neither recorded nor answered.
                if (pendingWrite != null) {
                    return;
                }
                if (c.getUuid().equals(Config.CHARACTERISTIC_UUID_SEND_CMD)) {
                    // Only the send characteristic carries answers. The copy keeps the record from
                    // changing if the written array is reused.
                    sentToPeer.add(c.getValue().clone());
                }
                // The callback is held rather than delivered, so the service's next write comes
                // only when peerSends releases it.
                pendingWrite = () -> speaker.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                speaker.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                speaker.onServicesDiscovered(g, status);
            }
        });
        // The connection change reaches the service through the wrapper, which starts the
        // service's side of the session.
        shadowOf(peer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The peer notifies a command package in chunks: the start signal, then [chunks left, 19 bytes]. */
    private void peerSends(String hexPackage) {
        getCmd.setValue(Config.START_SIGNAL);
        speaker.onCharacteristicChanged(gatt, getCmd);
        byte[] data = hexPackage.getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < data.length; offset += 19) {
            int length = Math.min(19, data.length - offset);
            byte[] chunk = new byte[length + 1];
            int left = data.length - offset - length;
            // The first byte of each chunk is the number of chunks still to follow, rounded up. A
            // 20-character package gives chunks of 19 and 1 characters, with counts 1 and 0.
            chunk[0] = (byte) ((left + 18) / 19);
            System.arraycopy(data, offset, chunk, 1, length);
            getCmd.setValue(chunk);
            speaker.onCharacteristicChanged(gatt, getCmd);
        }
        // Releases the held callbacks one at a time. Each release may let the service write again,
        // which holds a new callback, so the loop runs until the service has nothing left to send.
        for (Runnable write; (write = pendingWrite) != null; ) {
            pendingWrite = null;
            write.run();
        }
    }

    /** What the speaker sent back last, joined from its chunks. */
    private String lastAnswer() {
        // Keeps the last start signal, so when several answers were sent only the latest one is
        // joined.
        int start = -1;
        for (int i = 0; i < sentToPeer.size(); i++) {
            if (Arrays.equals(sentToPeer.get(i), Config.START_SIGNAL)) {
                start = i;
            }
        }
        assertTrue("nothing sent", start >= 0);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int i = start + 1; i < sentToPeer.size(); i++) {
            byte[] chunk = sentToPeer.get(i);
            // Drops each chunk's count byte; the chunk whose count is 0 ends the answer.
            answer.write(chunk, 1, chunk.length - 1);
            if (chunk[0] == 0) {
                break;
            }
        }
        return answer.toString(StandardCharsets.UTF_8);
    }

    /** The live threads that run the service's scene polling. */
    private static long scanThreads() {
        // Matches the nested class name in any frame, so a thread counts whatever its own name is.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("BleToolService$ScanThread"))).count();
    }

    @Test
    public void aSecondStartAddsNoPollingAndDestroyEndsIt() throws Exception {
        ServiceController<?> service = services.get(0);
        // A second start command must add neither a polling thread nor a second observer on
        // Settings.Global, and destroy must end the thread and remove the observer.
        service.startCommand(0, 2);
        waitFor(() -> scanThreads() > 0, 2000);
        assertEquals(1, scanThreads());
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.Global.CONTENT_URI).size());
        service.destroy();
        waitFor(() -> scanThreads() == 0, 2000);
        assertEquals(0, scanThreads());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.Global.CONTENT_URI).isEmpty());
    }

    @Test
    public void factoryToolConnectsAndRunsItsCommands() throws Exception {
        // The package is installed so that the later command that enables it has something to act
        // on.
        PackageInfo device = new PackageInfo();
        device.packageName = "com.quarinor.speaker.device";
        shadowOf(app.getPackageManager()).installPackage(device);
        // The serial to match is the MAC without colons and without its first character, so 12 hex
        // digits give 11 characters, the same length as the stranger's serial.
        String serial = mac().replace(":", "").substring(1);
        awaitScanning(true, 5000);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();

        BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("11:22:33:44:55:01");
        // A serial that differs gets no connection, and the scan goes on.
        scan.onLeScan(stranger, -60, advertisement("99999999999"));
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        assertTrue(scanning());

        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("11:22:33:44:55:02");
        scan.onLeScan(peer, -40, advertisement(serial));
        // A matching serial stops the scan before the connection is made.
        assertFalse(scanning());
        acceptConnection(peer);
        assertArrayEquals(new byte[] {0}, shadowOf(gatt).getLatestReadBytes());

        // host IP
        peerSends("aa530100" + "0104" + "00");
        InetAddress ip = InetAddress.getByName(lastAnswer());
        assertNotNull(NetworkInterface.getByInetAddress(ip));
        assertFalse(ip.isLoopbackAddress());

        // set mode, value 2: factory mode through the ROM's service tool
        peerSends("aa530200" + "0401020102" + "00");
        assertEquals(1, sys.getSysMode());

        // a data package is read once, and the next command is still answered
        peerSends("aa560300" + "020102" + "00");

        // version: the getprop line
        peerSends("aa530300" + "0106" + "00");
        assertEquals("[ro.build.version.incremental]: [20261215.1]", lastAnswer());

        // host IP and version in one package: the second answer waits for the first
        sentToPeer.clear();
        peerSends("aa530300" + "0104" + "0106" + "00");
        // Two start signals mean two separate answers; lastAnswer returns the second one, the
        // version.
        assertEquals(2, sentToPeer.stream().filter(sent -> Arrays.equals(sent, Config.START_SIGNAL)).count());
        assertEquals("[ro.build.version.incremental]: [20261215.1]", lastAnswer());

        // enable the voice engine's package
        peerSends("aa530400" + "0405020101" + "00");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getApplicationEnabledSetting("com.quarinor.speaker.device"));
    }
}
