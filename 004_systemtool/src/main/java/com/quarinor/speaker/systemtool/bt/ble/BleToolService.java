/*
 * Runs a started service that, while the global echo scene setting is 3 and a device with the tool
 * name is connected over the A2DP sink profile, scans over BLE for a peer named after the last 11
 * characters of the wlan0 MAC, connects to it, and polls it for commands. ScanThread decides every
 * 5 or 10 seconds what to do and posts SCAN_MSG or CMD_MSG to handler, which drives BleClientImpl.
 * BleClientImpl reports back through onServerStateCallback, which updates the mDevConnectState and
 * mIsScaningState flags that the thread reads. MessageCenter events can pause all of it while
 * Wi-Fi config is on.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.app.Service;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quarinor.speaker.systemtool.bt.ble.log.Log;
import com.quarinor.speaker.systemtool.bt.ble.msg.MessageCenter;
import com.quarinor.speaker.systemtool.bt.ble.msg.MsgConstants;
import com.quarinor.speaker.systemtool.bt.ble.msg.MsgReceiveListener;
import com.quarinor.speaker.systemtool.receivers.SettingsObserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class BleToolService extends Service implements ServerStateCallback {

    private BleClientImpl mBleClientImpl = null;
    private PackageParser mPackageParser = null;
    /**
     * Shared between ScanThread, handler and the callbacks. The connected flag takes the result of
     * connect() and is cleared on failure or disconnect. The scanning flag is set when a scan
     * starts and cleared when the scan is stopped or times out.
     */
    private boolean mDevConnectState = false, mIsScaningState = false;
    private boolean mWifiInConfigState = false;
    /**
     * Set only when the scene turns to 3 with the tool device connected, and cleared on any change
     * to another scene.
     */
    private boolean mBleToolActivate = false;
    /**
     * Default serial used for name matching until getLocalSN replaces it from the MAC.
     */
    private String mDevSN = "65432101234";
    private static String TAG = "fxbtfactorytool BleToolService";
    private static final String SETTINGS_GLOBAL_ECHO_SCENE = "echo_scene_for_interrupt";
    /**
     * Last scene the thread acted on. It stays unchanged when scene 3 appears without the tool
     * device, so the check repeats on the next pass.
     */
    private int mRecordScene = 0;
    private BluetoothA2dpSink mBluetoothA2dpSink = null;
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ContentResolver mResolver;
    /**
     * Devices already reported in the current scan, kept to skip repeats; it is cleared before
     * each new scan.
     */
    private List<BluetoothDevice> mDevRecord = null;
    /**
     * Values in milliseconds: the thread's sleep while disconnected, the BLE scan length, the
     * connect timeout, and the thread's sleep while connected.
     */
    private int SCAN_PERIOD = 10000, SCAN_TIMEOUT = 5000, CONNECT_TIMEOUT = 5000, CMD_PERIOD = 5000;
    private SettingsObserver mSettingsObserver;
    private MessageCenter mMsgCenter;
    private Thread mScanThread;
    private static final int SCAN_MSG = 1;
    private static final int CMD_MSG = 2;

    // Polls the echo scene setting; scene 3 with the tool device connected activates the BLE tool.
    public class ScanThread implements Runnable {
        public void run(){
            while(true){
                try {
                    int scene = android.provider.Settings.Global.getInt(mResolver,
                                                                        SETTINGS_GLOBAL_ECHO_SCENE, 0);
                    // Worked case: mRecordScene is 0 and the scene becomes 3 with the tool device
                    // connected, so this pass activates the tool and stores 3. If the device is
                    // absent, 0 is kept and the check runs again 10 s later. A later scene of 1
                    // takes the else branch.
                    if (mRecordScene == scene || scene == 3) {
                        if (mRecordScene != scene && scene == 3) {
                            boolean dev_connected = checkSpecialDevCntState("quarinor_R1_ble_tool");
                            if (dev_connected) {
                                mBleToolActivate = true;
                                mWifiInConfigState = false;
                                mRecordScene = scene;
                            }
                        }
                    } else {
                        if (mDevConnectState) {
                            mBleClientImpl.disconnect();
                            mDevConnectState = false;
                        }
                        if (mIsScaningState) {
                            mBleClientImpl.stopScanning();
                            mIsScaningState = false;
                        }
                        mBleToolActivate = false;
                        mRecordScene = scene;
                    }
                    // While disconnected, an active tool requests a scan every SCAN_PERIOD; while
                    // connected, it requests a command poll every CMD_PERIOD.
                    if (!mDevConnectState) {
                        if (mBleToolActivate && (!mWifiInConfigState)) {
                            Message msg = new Message();
                            msg.what = SCAN_MSG;
                            handler.sendMessage(msg);
                        } else if (mRecordScene == 3) {
                            Log.d(TAG,
                                  "tool not activate or wifi in config state!!" + " avtivate:"
                                          + mBleToolActivate + " wifi:" + mWifiInConfigState);
                        }
                        // The sleep is inside the try; the interrupt from onDestroy ends the loop.
                        Thread.sleep(SCAN_PERIOD);
                    } else {
                        if (mBleToolActivate && (!mWifiInConfigState)) {
                            Message msg = new Message();
                            msg.what = CMD_MSG;
                            handler.sendMessage(msg);
                            Log.d(TAG,"device in connected state !!");
                        } else if (mRecordScene == 3) {
                            Log.d(TAG,
                                  "tool not activate or wifi in config state!!" + " avtivate:"
                                          + mBleToolActivate + " wifi:" + mWifiInConfigState);
                        }
                        Thread.sleep(CMD_PERIOD);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    /**
     * Built with the no-argument constructor while the service is constructed, so it runs on the
     * main looper. The BleClientImpl calls below therefore happen there, not on ScanThread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_MSG:
                    if (mBleClientImpl != null) {
                        Log.d(TAG, "start scan !!");
                        // Clearing lets devices seen in an earlier scan be reported and matched
                        // again.
                        mDevRecord.clear();
                        mBleClientImpl.startScanning(SCAN_TIMEOUT, Config.SERVICE_UUID);
                        mIsScaningState = true;
                    }
                    break;
                case CMD_MSG:
                    Log.d(TAG, "check remote cmd data !!");
                    // Requests commands with no payload on the get-command characteristic; data
                    // that comes back as STATE_REC_DATE goes to mPackageParser.
                    mBleClientImpl
                            .sendData(Config.SERVICE_UUID, Config.CHARACTERISTIC_UUID_GET_CMD, null);
                    break;
                default:
                    break;
            }
        }
    };

    // Profile id 10 is the A2DP sink profile on this platform.
    private BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == 10) {
                        Log.d(TAG, "a2dp sink profile connected");
                        mBluetoothA2dpSink = (BluetoothA2dpSink) proxy;
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == 10) {
                        mBluetoothA2dpSink = null;
                    }
                }
            };

    /**
     * Matches an advertised name against mDevSN, ignoring case; a null name never matches.
     */
    private boolean checkDeviceNeed(String device_name) {

        if (device_name.equalsIgnoreCase(mDevSN)) {
            return true;
        }
        return false;

    }

    /**
     * True only if the adapter reports profile 10 connected, the sink proxy is already bound, and
     * a connected device has exactly this name. Before onServiceConnected the proxy is null, so
     * the result is false.
     */
    private boolean checkSpecialDevCntState(String device_name) {
        boolean dev_connected = false;
        int connection_state =
                mBluetoothAdapter.getProfileConnectionState(10);
        Log.d(TAG, "connection state: " + connection_state);
        if (connection_state == BluetoothA2dpSink.STATE_CONNECTED) {
            if (mBluetoothA2dpSink != null) {
                List<BluetoothDevice> connectedDevices = mBluetoothA2dpSink.getConnectedDevices();
                Log.d(TAG, "connected no= " + connectedDevices.size());
                for (BluetoothDevice ble : connectedDevices) {
                    Log.d(TAG, "connected name= " + ble.getName());
                    if (device_name.equals(ble.getName())) {
                        dev_connected = true;
                    }
                }
            }
        }
        return dev_connected;
    }

    /**
     * Example: MAC 00:11:22:33:44:55 becomes 001122334455 (12 characters), so mDevSN is
     * 01122334455. With 11 characters or fewer, including the empty string returned when the read
     * fails, the default is kept.
     */
    private void getLocalSN() {
        String mac = getWifiMac();
        if (mac.length() > 11) {
            mDevSN = mac.substring(mac.length() - 11);
        } else {
            Log.w(TAG, "illegal mac address!!");
        }
        Log.d(TAG, "mDevSN: " + mDevSN);
    }

    /**
     * Reads the first line of the wlan0 sysfs address file and drops the colons; returns an empty
     * string when the read throws.
     */
    private String getWifiMac() {
        String mac = "";
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            mac = br.readLine();
            mac = mac.replace(":", "");
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "local MAC:" + mac);
        return mac;
    }

    /**
     * Subscribes to the triple click and the Wi-Fi config on and off ids. While the config flag is
     * set, ScanThread neither scans nor polls until the off id clears it.
     */
    private void initMessageCenter() {
        MsgReceiveListener listener = new MsgReceiveListener() {
            @Override
            public void onMsgReceived(int msg, Object content) {
                Log.d(TAG, "onMsgReceived msg=" + msg + ", data=" + content);
                switch (msg) {
                    case MsgConstants.MSG_RECV_TRIPLE_CLICK:
                        Log.w(TAG, "Ble tool enable!!");
                        Log.checkFlag();
                        break;
                    case MsgConstants.MSG_RECV_TURN_ON_WIFI_CONFIG:
                        mWifiInConfigState = true;
                        if (mBleClientImpl != null) {
                            if (mDevConnectState) {
                                mBleClientImpl.disconnect();
                            }
                            if (mIsScaningState) {
                                mBleClientImpl.stopScanning();
                            }
                        }
                        Log.w(TAG, "wifi set config state on!!");
                        break;
                    case MsgConstants.MSG_RECV_TURN_OFF_WIFI_CONFIG:
                        mWifiInConfigState = false;
                        Log.w(TAG, "wifi set config state off!!");
                        break;
                    default:
                        break;
                }
            }
        };

        mMsgCenter = new MessageCenter(this, new int[]{
                MsgConstants.MSG_RECV_TRIPLE_CLICK, MsgConstants.MSG_RECV_TURN_ON_WIFI_CONFIG,
                MsgConstants.MSG_RECV_TURN_OFF_WIFI_CONFIG
        }, listener);
    }

    /**
     * Watches all global settings, descendants included, with handler passed to the observer. It
     * also sets mResolver, which ScanThread reads.
     */
    private void initSettingsObserver() {
        mResolver = getContentResolver();
        mSettingsObserver = new SettingsObserver(handler, this);
        mResolver.registerContentObserver(
                android.provider.Settings.Global.CONTENT_URI, true, mSettingsObserver);
    }

    /**
     * Sends on the send-command characteristic only when connected; otherwise the string is logged
     * and dropped.
     */
    public void sendString(String str){
        if(mDevConnectState){
            mBleClientImpl.sendData(Config.SERVICE_UUID,
                    Config.CHARACTERISTIC_UUID_SEND_CMD, str);
        } else {
            Log.d(TAG, "device not connected " + str);
        }
    }

    /**
     * Copies the intent so the caller's object is not changed, then makes it explicit for this
     * service.
     */
    public static void startService(Context ctx, Intent intent) {
        intent = new Intent(intent);
        intent.setClass(ctx, BleToolService.class);
        ctx.startService(intent);
    }

    /**
     * Binding is not supported; the service is used only through startService.
     */
    @Override public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Order matters: the client is set up and this callback registered before any scan, mDevRecord
     * exists before discoveries arrive, and the serial is read before names are matched. The sink
     * proxy arrives later, through mProfileListener.
     */
    @Override public void onCreate() {
        Log.d(TAG, "onCreate BleToolService");
        super.onCreate();
        mBleClientImpl = new BleClientImpl();
        mBleClientImpl.init(this);
        mBleClientImpl.regDisDevCallback(this);
        mPackageParser = new PackageParser(this);
        mDevRecord = new java.util.ArrayList<BluetoothDevice>();
        getLocalSN();
        initMessageCenter();
        mBluetoothAdapter.getProfileProxy(this, mProfileListener, 10);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand BleToolService");
        // Only the first start command registers the observer, then starts the polling thread,
        // which reads the scene through the observer's resolver.
        if (mScanThread == null) {
            initSettingsObserver();
            mScanThread = new Thread(new ScanThread());
            mScanThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        System.out.println("onDestroy invoke");
        // The observer is unregistered only in this branch because it is registered only when the
        // thread is started.
        if (mScanThread != null) {
            mScanThread.interrupt();
            mResolver.unregisterContentObserver(mSettingsObserver);
        }
        mMsgCenter.clear();
        super.onDestroy();
    }

    /**
     * A discovered device comes with obj the device and str its name; received data comes in str.
     * A failed connection, or a state change to Disconnected, clears the connected flag; a scan
     * timeout clears the scanning flag.
     */
    @Override public void onServerStateCallback(Object obj, int state, String str) {
        BluetoothDevice bd_dev = null;
        switch (state) {
            case STATE_DISCOVER_DEV:
                bd_dev = (BluetoothDevice) obj;
                Log.d(TAG, "device:" + bd_dev.getName() + "state:" + state + " addr:"
                        + bd_dev.getAddress());
                // Repeat reports within one scan are ignored, so a device is matched only on its
                // first report.
                if (mDevRecord.contains(bd_dev)) {
                    Log.d(TAG, "device alread in!");
                    return;
                }
                mDevRecord.add(bd_dev);
                // A name equal to mDevSN stops the scan, waits 500 ms, then connects with a 5000
                // ms timeout; the connected flag takes the value connect() returns.
                if (checkDeviceNeed(str)) {
                    mBleClientImpl.stopScanning();
                    mIsScaningState = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mDevConnectState = mBleClientImpl.connect(bd_dev, CONNECT_TIMEOUT);
                }
                break;
            case STATE_REC_DATE:
                Log.d(TAG, "receive data:" + str);
                // Hands the raw string to PackageParser together with this service.
                mPackageParser.parserPackage(this,str);
                break;
            case STATE_CONNECT_FAIL:
                mDevConnectState = false;
                break;
            case STATE_CONNECTED_STATE_CHANGE:
                Log.d(TAG, "connect state change to " + obj);
                // Only Disconnected clears the flag; Connecting and Disconnecting leave it as it
                // was.
                ConnectionState con_state = (ConnectionState) obj;
                if (con_state == ConnectionState.Disconnected) {
                    mDevConnectState = false;
                }
                break;
            case STATE_SERVER_CONNECTED:
                Log.d(TAG, "service connected !!");
                // Once the service is connected, the scan is stopped and, after 500 ms, a first
                // command request goes out at once instead of waiting for the next CMD_PERIOD
                // poll.
                mBleClientImpl.stopScanning();
                mIsScaningState = false;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "get first cmd !!");
                mBleClientImpl
                        .sendData(Config.SERVICE_UUID, Config.CHARACTERISTIC_UUID_GET_CMD, null);
                break;
            case STATE_SCAN_TIMEOUT:
                mIsScaningState = false;
                break;
        }
    }

}
