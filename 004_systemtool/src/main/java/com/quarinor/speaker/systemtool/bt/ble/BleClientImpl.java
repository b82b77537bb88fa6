/*
 * Concrete BLE client that forwards BleClient events to one registered ServerStateCallback, each
 * tagged with a STATE_ constant. Discovered devices are reported with a serial string parsed from
 * the manufacturer-specific field of their advertisement. Scanning always runs until its timeout.
 * regDisDevCallback must be called before scanning or connecting, because most hooks call the
 * stored callback directly.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.quarinor.speaker.systemtool.bt.ble.log.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

public class BleClientImpl extends BleClient {
	private static String TAG = "fxbtfactorytool BleClientImpl";
	private Context context;

	private ServerStateCallback mServerStateCallback = null;

	@Override
	public void init(Context context) {
		super.init(context);
		this.context = context;
	}

	/**
	 * 解析广播数据，返回厂商自定义字段中的设备SN。
	 */
	private String getDevSn(byte[] scanRecord) {
		String devSn = null;
		// Walks the advertisement as AD structures: a length byte that counts the type byte plus
		// data, then the type byte, then the data. For example, bytes 5, 0xff, 0x34, 0x12, 'A',
		// 'B' give id 0x1234 read little-endian and serial "AB".
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
		// The loop ends once 2 or fewer bytes remain.
		while (buffer.remaining() > 2) {
			int length = buffer.get() & 0xff;
			Log.d(TAG, "length:" + length);
			// Length 0 marks trailing padding, and a length beyond what remains would overrun;
			// either stops parsing and returns any serial found so far.
			if (length == 0 || length > buffer.remaining()) {
				break;
			}
			byte type = buffer.get();
			Log.d(TAG, "type:" + type);
			// From here length counts only the data bytes still to consume in this structure.
			length -= 1;
			switch (type) {
			case 0x01: // Flags
				if (length >= 1) {
					buffer.get(); // flag
					length -= 1;
				}
				break;
			case 0x02: // Partial list of 16-bit UUIDs
			case 0x03: // Complete list of 16-bit UUIDs
			case 0x14: // List of 16-bit Service Solicitation UUIDs
				while (length >= 2) {
					buffer.getShort();
					length -= 2;
				}
				break;
			case 0x04: // Partial list of 32 bit service UUIDs
			case 0x05: // Complete list of 32 bit service UUIDs
				while (length >= 4) {
					buffer.getInt();
					length -= 4;
				}
				break;
			case 0x06: // Partial list of 128-bit UUIDs
			case 0x07: // Complete list of 128-bit UUIDs
			case 0x15: // List of 128-bit Service Solicitation UUIDs
				while (length >= 16) {
					buffer.getLong();
					buffer.getLong();
					length -= 16;
				}
				break;
			case 0x08: // Short local device name
			case 0x09: // Complete local device name
				byte sb[] = new byte[length];
				buffer.get(sb, 0, length);
				length = 0;
				break;
			case 0x0a: // TX Power Level
				break;
			case 0x10: // Device ID
				break;
			case 0x0d: // Class of Device
				break;
			case 0x0e: // Simple Pairing Hash C
				break;
			case 0x0f: // Simple Pairing Randomizer R
				break;
			case 0x11: // Security Manager Out of Band Flags
				break;
			case 0x12: // Peripheral Connection Interval Range
				break;
			case 0x13:
				break;
			case 0x16: // Service Data - 16-bit UUID
				break;
			case 0x17: // Public Target Address
				break;
			case (byte) 0xff:// Manufacturer Specific
				if (length < 2) {
					break;
				}
				short id = buffer.getShort();
				Log.d(TAG, "id:" + id);
				length -= 2;
				byte devSnBS[] = new byte[length];
				buffer.get(devSnBS, 0, length);
				// The rest of the field is decoded with the platform default charset; a later
				// manufacturer field replaces an earlier one.
				devSn = new String(devSnBS);
				Log.d(TAG, devSn);
				length = 0;
				break;
			default:
				break;
			}
			// Types without a case, or data a case left unread, are skipped by moving the position
			// past the remaining bytes.
			if (length > 0) {
				buffer.position(buffer.position() + length);
			}
		}
		return devSn;
	}

	public void regDisDevCallback(ServerStateCallback cb) {
		mServerStateCallback = cb;
	}

	@Override
	protected void onConnectionFail() {
		Log.d(TAG, "onConnectionFail");
		mServerStateCallback.onServerStateCallback(null, ServerStateCallback.STATE_CONNECT_FAIL, null);
	}

	@Override
	protected void onConnectionStateChange(ConnectionState connected) {
		Log.d(TAG, "onConnectionStateChange");
		mServerStateCallback.onServerStateCallback(connected, ServerStateCallback.STATE_CONNECTED_STATE_CHANGE, null);
	}

	@Override
	protected void onConnectionTimeout() {
		Log.d(TAG, "onConnectionTimeout");
	}

	@Override
	protected boolean onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		String devSN = getDevSn(scanRecord);
		Log.d(TAG, "onDiscoverDevice");
		Log.d(TAG, "device:" + device.getName() + "rssi:" + rssi + "addr:" + device.getAddress() + " SN:" + devSN);
		mServerStateCallback.onServerStateCallback(device, ServerStateCallback.STATE_DISCOVER_DEV, devSN);
		// Returning false keeps the scan running until its timeout, so every advertisement
		// received is reported.
		return false;
	}

	@Override
	protected void onDiscoverServices(List<BluetoothGattService> services) {
		Log.d(TAG, "discover  services." + services.size());
		mServerStateCallback.onServerStateCallback(services, ServerStateCallback.STATE_SERVER_CONNECTED, null);
	}

	@Override
	protected void onReceiveData(UUID uuid, String data) {
		Log.d(TAG, "onReceiveData");
		mServerStateCallback.onServerStateCallback(uuid, ServerStateCallback.STATE_REC_DATE, data);
	}

	@Override
	protected void onScanStateChange(boolean scanning) {
		Log.d(TAG, "onScanStateChange");
	}

	@Override
	protected void onScanTimeout() {
		Log.d(TAG, "onScanTimeout");
		mServerStateCallback.onServerStateCallback(null, ServerStateCallback.STATE_SCAN_TIMEOUT, null);
	}

	@Override
	protected void onValueChanged(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "onValueChanged");
	}
}
