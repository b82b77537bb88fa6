/*
 * Runs a BLE central that scans, connects and exchanges text messages over GATT characteristics,
 * reporting events to subclass hooks. init picks the adapter. startScanning and connect each post
 * a timeout runnable on the MainHandler singleton, which is cancelled when a hook ends the scan or
 * services are discovered. sendData queues a UTF-8 message per characteristic and writes
 * Config.START_SIGNAL; onCharacteristicWrite then sends the queued bytes one packet per completed
 * write. Incoming notifications are reassembled per characteristic in onCharacteristicChanged and
 * handed to onReceiveData.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quarinor.speaker.systemtool.bt.ble.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * BLE客户端。<br>
 */
public abstract class BleClient extends BluetoothGattCallback implements LeScanCallback {
	private static String TAG = "fxbtfactorytool BleClient";
	private Context context;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private Runnable scanTimeoutAction;
	private Runnable connectTimeoutAction;
	/**
	 * Reassembly buffers keyed by characteristic UUID; an entry exists only between a START_SIGNAL
	 * and the packet whose header byte is 0.
	 */
	private HashMap<UUID, ByteArrayOutputStream> outputStreams = new HashMap<UUID, ByteArrayOutputStream>();
	/**
	 * Outgoing messages per characteristic UUID, oldest first; the head stream is the one being
	 * sent and is removed once its last byte is read. Guarded by synchronizing on this map.
	 */
	private HashMap<UUID, LinkedList<ByteArrayInputStream>> inputStreams = new HashMap<UUID, LinkedList<ByteArrayInputStream>>();

	/**
	 * 释放蓝牙连接。
	 */
	public void close() {
		// A non-null scanTimeoutAction means a scan is running, so it is stopped as well.
		if (scanTimeoutAction != null) {
			Singletons.get(MainHandler.class).removeCallbacks(scanTimeoutAction);
			stopScanning();
		}
		if (connectTimeoutAction != null) {
			Singletons.get(MainHandler.class).removeCallbacks(connectTimeoutAction);
		}
		if (gatt != null) {
			Log.d(TAG, "close gatt.");
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * 连接蓝牙设备。<br>
	 * 执行后将发起一个蓝牙设备连接请求，成功与否时以{@link #onConnectionStateChange(ConnectionState)} 回调为准。
	 * 
	 * @param device
	 * @param timeout 连接超时时长。
	 * @return 只返回客户端是否处于正常运行状态，而不是发起连接是否成功。
	 */
	public boolean connect(final BluetoothDevice device, long timeout) {
		if (adapter == null || device == null || timeout <= 0) {
			return false;
		}
		if (connectTimeoutAction != null) {
			Singletons.get(MainHandler.class).removeCallbacks(connectTimeoutAction);
		}
		// Half-received or unsent messages from an earlier link are dropped so they cannot mix
		// with the new connection's traffic.
		outputStreams.clear();
		inputStreams.clear();
		Log.d(TAG, "Trying to create a new connection.");
		gatt = new BleConnectionCompat(context).connectGatt(device, false, this);
		connectTimeoutAction = new Runnable() {
			@Override
			public void run() {
				// A runnable that was replaced by a later connect, or cleared by
				// onServicesDiscovered, is no longer current and does nothing.
				if (connectTimeoutAction == this) {
					connectTimeoutAction = null;
					Log.d(TAG, "BLE connect timeout.");
					onConnectionTimeout();
				}
			}
		};
		// The timeout covers both connecting and service discovery, since only
		// onServicesDiscovered cancels it.
		Singletons.get(MainHandler.class).postDelayed(connectTimeoutAction, timeout);
		return true;
	}

	/**
	 * 断开蓝牙连接。
	 */
	public void disconnect() {
		if (adapter == null || gatt == null) {
			Log.d(TAG, "disconnect fail on BluetoothAdapter not initialized");
			return;
		}
		Log.d(TAG, "disconnect gatt.");
		gatt.disconnect();
	}

	/**
	 * 获取蓝牙状态。
	 */
	public BluetoothState getState() {
		if (adapter != null) {
			if (adapter.isEnabled()) {
				return BluetoothState.ENABLE;
			} else {
				return BluetoothState.DISABLE;
			}
		}
		// Also the result when init has not been called yet.
		return BluetoothState.NOT_EXIST;
	}

	/**
	 * 初始化蓝牙适配器。
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// Without the BLE feature adapter stays null, and connect, disconnect and getState then
		// treat the client as unusable.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
		}
		if (adapter == null) {
			Log.d(TAG, "BLE is unsupported.");
		}
	}

	/**
	 * 收到不属于分包传输的特征值变化时调用。
	 * 
	 * @param characteristic
	 *            值发生变化的特征。
	 */
	protected abstract void onValueChanged(BluetoothGattCharacteristic characteristic);

	/**
	 * 连接失败
	 */
	protected abstract void onConnectionFail();

	/**
	 * 蓝牙连接状态变化时调用。
	 * 
	 * @param connected
	 *            新的连接状态。
	 */
	protected abstract void onConnectionStateChange(ConnectionState connected);

	/**
	 * 蓝牙连接超时。
	 */
	protected abstract void onConnectionTimeout();

	/**
	 * 发现可连接的设备。
	 * 
	 * @param device
	 *            发现到的设备。
	 * @param rssi
	 *            信号强度。
	 * @param scanRecord
	 *            广播数据。
	 * @return 为true时客户端将结束蓝牙搜索，为false时则将搜索进行到超时。
	 */
	protected abstract boolean onDiscoverDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

	/**
	 * 服务发现完成。
	 * 
	 * @param services
	 *            已发现的服务列表。
	 */
	protected abstract void onDiscoverServices(List<BluetoothGattService> services);

	protected abstract void onReceiveData(UUID uuid, String data);

	/**
	 * 蓝牙搜索状态变化时调用。
	 * 
	 * @param scanning
	 *            是否正在搜索。
	 */
	protected abstract void onScanStateChange(boolean scanning);

	/**
	 * 蓝牙搜索超时。
	 */
	protected abstract void onScanTimeout();

	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		synchronized (this) {
			// Results that arrive after the scan stopped or timed out are ignored, because
			// stopScanning clears scanTimeoutAction.
			if (scanTimeoutAction != null) {
				Log.d(TAG, "discover device: " + device.getName() + " addr: " + device.getAddress() + " scanRecord:" + Arrays.toString(scanRecord));
				// A true result ends the scan early; the timeout is cancelled so onScanTimeout is
				// not called.
				if (onDiscoverDevice(device, rssi, scanRecord)) {
					Singletons.get(MainHandler.class).removeCallbacks(scanTimeoutAction);
					scanTimeoutAction = null;
					stopScanning();
				}
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			UUID uuid = characteristic.getUuid();
			synchronized (inputStreams) {
				LinkedList<ByteArrayInputStream> streams = inputStreams.get(uuid);
				if (streams != null) {
					ByteArrayInputStream inputStream = streams.peek();
					// A completed write whose header byte is 0 was a message's last packet, and
					// its stream has already been polled; if another message is queued,
					// START_SIGNAL opens it.
					if (inputStream != null && characteristic.getValue()[0] == 0) {
						// the last chunk of a message went out: open the next queued one
						characteristic.setValue(Config.START_SIGNAL);
						gatt.writeCharacteristic(characteristic);
					} else if (inputStream != null) {
						int length = inputStream.available();
						// Each packet is one header byte plus up to 19 payload bytes, so at most
						// 20 bytes.
						length = length > 19 ? 20 : length + 1;
						byte[] bytes = new byte[length];
						inputStream.read(bytes, 1, bytes.length - 1);
						int remainLength = inputStream.available();
						// The header is the number of 19-byte packets still to come, rounded up.
						// For a 45-byte message, 19 bytes are sent with 26 left and header 2, then
						// 19 with 7 left and header 1, then 7 with 0 left and header 0, and the
						// stream is polled.
						byte sendCount = (byte) (remainLength / 19 + (remainLength % 19 > 0 ? 1 : 0));
						// sendCount is cut to a byte, so at 256 or more remaining packets it can
						// wrap to 0. 0x80 then marks the packet as not last, so 0 stays reserved
						// for the final packet.
						bytes[0] = sendCount == 0 && remainLength != 0 ? (byte) 0x80 : sendCount;
						if (remainLength == 0) {
							streams.poll();
						}
						characteristic.setValue(bytes);
						if (!gatt.writeCharacteristic(characteristic)) {
							Log.d(TAG, "write operation fail.");
							// The next packet is only ever sent from this callback, so a refused
							// write ends the chain for this message.
							onConnectionFail();
						}
					}
				}
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		switch (newState) {
		case BluetoothProfile.STATE_CONNECTED:
			Log.d(TAG, "bt connection state: connected.");
			onConnectionStateChange(ConnectionState.Connected);
			// 连接成功后会进行服务搜索，这是必需的步骤，搜索完成并得到相应的 BluetoothGattService ，才能根据具体服务的
			// UUID 获取到支持的 BluetoothGattCharacteristic 的集合，才能操作 BluetoothGattCharacteristic 。
			Log.d(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			Log.d(TAG, "bt connection state: disconnected.");
			onConnectionStateChange(ConnectionState.Disconnected);
			// close releases the GATT object after a disconnect, so another link needs a new
			// connect call.
			close();
			break;
		case BluetoothProfile.STATE_CONNECTING:
			onConnectionStateChange(ConnectionState.Connecting);
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			onConnectionStateChange(ConnectionState.Disconnecting);
			break;
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Callbacks from a GATT object other than the current one, such as one left from an
		// earlier connection, are dropped.
		if (gatt != this.gatt) {
			return;
		}
		byte[] bytes = characteristic.getValue();
		UUID key = characteristic.getUuid();
		Log.d(TAG, "receive " + key.toString().substring(0, 3) + " : " + Arrays.toString(bytes));
		if (Arrays.equals(bytes, Config.START_SIGNAL)) {
			// START_SIGNAL begins a fresh buffer, discarding any partial message on that
			// characteristic.
			outputStreams.put(key, new ByteArrayOutputStream());
		} else if (outputStreams.containsKey(key)) {
			ByteArrayOutputStream output = outputStreams.get(key);
			// Byte 0 is the header, so only the bytes after it are payload.
			output.write(bytes, 1, bytes.length - 1);
			// Header 0 marks the last packet; the buffered bytes are decoded as UTF-8 and the
			// buffer is removed.
			if (bytes[0] == 0) {// 结束处理
				String data = null;
				try {
					data = output.toString("UTF-8");
					Log.d(TAG, "receive data: " + data);
					onReceiveData(key, data);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				outputStreams.remove(key);
			}
		} else {
			// Values on a characteristic with no open buffer are not part of a chunked message.
			onValueChanged(characteristic);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Services are reported at most once per connect and only before the timeout fires,
			// since both the timeout and this path clear connectTimeoutAction.
			if (connectTimeoutAction != null) {
				Singletons.get(MainHandler.class).removeCallbacks(connectTimeoutAction);
				connectTimeoutAction = null;
				List<BluetoothGattService> results = gatt.getServices();
				Log.d(TAG, "discover  services:" + results.size());
				onDiscoverServices(results);
			}
		} else {
			Log.d(TAG, "discover services fail: " + status);
		}
	}

	/**
	 * 发送数据。
	 * 
	 * @param serviceUUID
	 * @param characteristicUUID
	 * @param data
	 */
	public void sendData(UUID serviceUUID, UUID characteristicUUID, String data) {
		if (gatt == null) {
			Log.d(TAG, "gatt is null.");
			return;
		}
		BluetoothGattService service = gatt.getService(serviceUUID);
		if (service == null) {
			Log.d(TAG, "get service fail: " + serviceUUID);
			onConnectionFail();
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
		if (characteristic == null) {
			Log.d(TAG, "get characteristic fail: " + characteristicUUID);
			onConnectionFail();
			return;
		}
		// Notifications are enabled before any read or write so the peer's replies arrive through
		// onCharacteristicChanged.
		gatt.setCharacteristicNotification(characteristic, true);
		// Null data means read the characteristic instead of sending.
		if (data == null) {
			Log.d(TAG, "trying to read characteristic: ." + characteristic.getUuid());
			gatt.readCharacteristic(characteristic);
			Log.d(TAG, "read characteristic ." + characteristic.getValue() + "");
		} else {
			Log.d(TAG, "sending data" + characteristicUUID.toString().substring(0, 3) + " : " + data);
			try {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
				// The message is queued and START_SIGNAL written under the lock that
				// onCharacteristicWrite takes, so that callback never sees a half-updated queue.
				synchronized (inputStreams) {
					LinkedList<ByteArrayInputStream> streams = inputStreams.get(characteristicUUID);
					if (streams == null) {
						streams = new LinkedList<ByteArrayInputStream>();
						inputStreams.put(characteristicUUID, streams);
					}
					streams.offer(inputStream);
					characteristic.setValue(Config.START_SIGNAL);
					gatt.writeCharacteristic(characteristic);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开始搜索可连接的设备。
	 * 
	 * @param timeout
	 *            搜索时长。
	 */
	public void startScanning(long timeout, UUID... uuids) {
		// Does nothing while a scan is already running; init must have found an adapter.
		if (scanTimeoutAction == null) {
			scanTimeoutAction = new Runnable() {
				@Override
				public void run() {
					if (scanTimeoutAction == this) {
						Log.d(TAG, "BLE scaning timeout.");
						stopScanning();
						onScanTimeout();
					}
				}
			};
			// No UUIDs gives an unfiltered scan; otherwise only devices advertising one of those
			// service UUIDs are reported.
			if (uuids == null || uuids.length == 0) {
				adapter.startLeScan(this);
			} else {
				adapter.startLeScan(uuids, this);
			}
			Singletons.get(MainHandler.class).postDelayed(scanTimeoutAction, timeout);
			Log.d(TAG, "start BLE scanning...");
			onScanStateChange(true);
		}
	}

	/**
	 * 停止搜索。
	 */
	public void stopScanning() {
		// Clearing scanTimeoutAction first turns a pending timeout runnable and later onLeScan
		// calls into no-ops.
		scanTimeoutAction = null;
		adapter.stopLeScan(this);
		Log.d(TAG, "stop BLE scanning.");
		onScanStateChange(false);
	}
}
