/*
 * Keeps the device's Bluetooth scan mode in step with the system mode. The constructor registers a
 * receiver for adapter state broadcasts, reads the current state and asks the adapter to turn on.
 * Each later STATE_ON broadcast makes the adapter discoverable when Utils.isSystemInNormalMode
 * reports false, and hidden otherwise. mCurrentState is refreshed after every state broadcast. The
 * receiver stays registered for the object's whole life, so release must be called to unregister
 * it.
 */
package com.quarinor.speaker.systemtool.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.MessageDispatchManager;
import android.util.Log;

import com.quarinor.speaker.systemtool.Utils;

/**
 * 监听本设备蓝牙模块开关的改变：蓝牙开启时，在配网模式下设为可搜索，在正常模式下设为不可搜索。
 */
public class BtMonitor {
  public static final String TAG = "BtMonitor";
  public static final boolean DBG = true;

  private static final long PAIRING_TIMEOUT_MILLIS = 90 * 1000;

  /**
   * Fixed at construction by whether a default adapter exists; when false, disable, enable and
   * updateState do nothing.
   */
  private final boolean isBtSupported;

  private BluetoothAdapter mAdapter;
  private MessageDispatchManager mMsgManager;
  private Context mContext;

  private int mCurrentState;

  private Handler mThreadHandler;

  public BtMonitor(Context context, Handler handler) {

    this.mContext = context;
    mThreadHandler = handler;
    mMsgManager = (MessageDispatchManager) mContext.getSystemService("msgcenter");
    // The receiver is registered before enable is called, so the STATE_ON broadcast that enable
    // leads to is not missed.
    initBtStateReceiver();
    mAdapter = BluetoothAdapter.getDefaultAdapter();
    isBtSupported = mAdapter != null;
    if (!isBtSupported) {
      Log.e(TAG, "bt is not supported!!", new Error());
    }
    updateState();
    // Enabling is asynchronous; the scan mode is only set later, when the STATE_ON broadcast
    // arrives.
    enable();
  }


  private void initBtStateReceiver() {
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    mContext.registerReceiver(mBtStateReceiver, filter);
  }

  private void updateState() {
    if (!isBtSupported) {
      return;
    }
    mCurrentState = mAdapter.getState();
  }

  /**
   * Returns false without touching the adapter when Bluetooth is unsupported; otherwise returns
   * the adapter's answer to the request.
   */
  public boolean disable() {
    return isBtSupported && mAdapter.disable();
  }

  public boolean enable() {
    return isBtSupported && mAdapter.enable();
  }

  public void makeDiscoverable() {
    if (DBG) {
      Log.d(TAG, "make bt device DISCOVERABLE ");
    }

    mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
  }

  public boolean makeHidden() {

    if (DBG)
      Log.d(TAG, "disconnect all bt devices and make bluetooth device hidden.");
    // SCAN_MODE_NONE leaves the adapter neither discoverable nor connectable; result is true only
    // for a SUCCESS status.
    boolean result = mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE) == BluetoothStatusCodes.SUCCESS;

    if (DBG)
      Log.d(TAG, "bt devices after disconnecting=" + mAdapter.getBondedDevices().size());
    return result;
  }

  public void release() {
    mContext.unregisterReceiver(mBtStateReceiver);
  }

  private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        Log.d(TAG, "Bluetooth state changed..");
        // A missing extra yields BluetoothAdapter.ERROR, which matches neither branch, so only the
        // stored state is refreshed.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
          Log.d(TAG, "bt turned on.");
          if (!Utils.isSystemInNormalMode(mContext)) {
            BtMonitor.this.makeDiscoverable();
          } else {
            BtMonitor.this.makeHidden();
          }
        } else if (state == BluetoothAdapter.STATE_OFF) {
          Log.d(TAG, "bt turned off.");
        }

        // Runs for every state, including the intermediate turning-on and turning-off ones, so
        // mCurrentState follows the adapter.
        BtMonitor.this.updateState();
      }
    }

  };


  private Runnable mAssociatingTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      Log.d(TAG, "90s timeout, make bt unreachable.");
      mThreadHandler.removeCallbacks(this);
      BtMonitor.this.makeHidden();
    }
  };


}
