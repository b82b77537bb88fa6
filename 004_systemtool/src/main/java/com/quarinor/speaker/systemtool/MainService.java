/*
 * Long-running service that keeps the device's echo scene reported to the engine and reacts to
 * button presses, engine requests and MQTT messages from the system message center. It also
 * schedules a daily location-report broadcast. onCreate builds one HandlerThread first, because
 * its handler runs the settings and volume observers and the repeating scene report. The scene is
 * read from a global setting, re-read when a scene-changed start intent arrives, and resent every
 * three seconds until the engine acknowledges it. onDestroy undoes each registration and stops the
 * thread.
 */
package com.quarinor.speaker.systemtool;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.ParcelableUtil;
import android.os.StatFs;
import android.os.SysPrivateManager;
import android.os.SystemProperties;
import android.provider.Settings.Global;
import android.provider.Settings.System;
import android.util.Log;

import com.quarinor.speaker.systemtool.bt.BtMonitor;
import com.quarinor.speaker.systemtool.feedback.LogFileUploader;
import com.quarinor.speaker.systemtool.mqtt.MqttHandler;
import com.quarinor.speaker.systemtool.receivers.ReportLocationReceiver;
import com.quarinor.speaker.systemtool.receivers.SettingsObserver;
import com.quarinor.speaker.systemtool.receivers.VolumeMonitor;
import com.quarinor.speaker.systemtool.wifi.WifiMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class MainService extends Service {

  public static final String TAG = "MainService";
  public static final boolean DBG = true;
  private static final long ONE_MIN_MILLIS = 60 * 1000;
  private static final long ONE_DAY_MILLIS = 24 * 60 * ONE_MIN_MILLIS;
  /**
   * Set by makeCommandSavePath to the echo_test directory under external storage, ending with a
   * separator.
   */
  public String commandPath;
  // Handler to exec io operation
  private Handler mThreadHandler;
  private HandlerThread mHandlerThread;
  private MessageDispatchManager mMsgManager;
  private final MessageCenterReceiver mMsgReceiver = new MessageCenterReceiver();
  private ContentResolver mResolver;
  private SettingsObserver mSettingsObserver;
  private VolumeMonitor mVolumeMonitor;
  private BtMonitor mBtMonitor;
  //for wifi monitor
  private WifiMonitor mWifiMonitor;

  // Scene messages
  private int mCurrentScene;

  /**
   * Set together with mInterruptReportScene by the button handlers to the scene a press asks for:
   * 0 after a single click, and 5, 3 or 2 after a double, triple or long press.
   */
  private int mGoingToScene;
  private boolean mInterruptReportScene;
  private MqttHandler mMqttHandler;
  private PendingIntent pendingIntent;
  /**
   * Sends mCurrentScene, then reschedules itself three seconds later. Removing first keeps at most
   * one pending copy, so the report repeats until the engine's acknowledgement (engine message 4)
   * or onDestroy stops it.
   */
  private Runnable mReportSceneRunnable = new Runnable() {
    @Override
    public void run() {
      Log.d(TAG, "report current scene to unisound=" + mCurrentScene);
      ParcelableUtil parcelableUtil = ParcelableUtil.obtain(mCurrentScene);
      // info notify: setting scene
      mMsgManager.sendMessage(32768, 4, 0, parcelableUtil);
      mThreadHandler.removeCallbacks(this);
      mThreadHandler.postDelayed(this, 3000);
    }
  };

  /**
   * Copies the caller's intent, keeping its action and extras, and points it at this service, so
   * onStartCommand sees for example the scene-changed action.
   */
  public static void startService(Context context, Intent intent) {
    Intent serviceIntent = new Intent(intent);
    serviceIntent.setClass(context, MainService.class);
    context.startService(serviceIntent);
  }

  private void initHandlerThread() {
    mHandlerThread = new HandlerThread("system-tool");
    mHandlerThread.start();
    // Handler bound to the new thread's looper; observers and the scene report all run there, off
    // the main thread.
    mThreadHandler = new Handler(mHandlerThread.getLooper());

  }

  private void initMessageCenter() {

    // If the lookup returns null, no receiver is registered and no message-center events arrive.
    mMsgManager = (MessageDispatchManager) getSystemService("msgcenter");
    // The four type values are combined with bitwise OR into one mask, so one registration covers
    // all of them; notifyMsg then switches on the same values.
    if (mMsgManager != null) {
      // media player | button press | unisound engine | mqtt
      mMsgManager.registerMessageReceiver(mMsgReceiver,
          4 | 256 | 16384 | 2097152);
    }
  }

  private void initSettingsObserver() {
    if (mResolver == null) {
      mResolver = getContentResolver();
    }
    // Observes every key under the global settings table (descendants included), delivering
    // changes on the worker handler.
    mSettingsObserver = new SettingsObserver(mThreadHandler, this);
    mResolver.registerContentObserver(Global.CONTENT_URI, true,
        mSettingsObserver);
  }

  private void initVolumeMonitor() {
    if (mResolver == null) {
      mResolver = getContentResolver();
    }
    // Same pattern for the system settings table; both init methods create mResolver lazily, so
    // either may run first.
    mVolumeMonitor = new VolumeMonitor(mThreadHandler, this);
    mResolver.registerContentObserver(System.CONTENT_URI, true,
          mVolumeMonitor);
  }

  @Override
  public IBinder onBind(Intent arg0) {
    // Started-only service; binding is not supported.
    return null;
  }

  @Override
  public void onCreate() {
    Log.e(TAG, "onCreate.aa");
    // Must run first: the observers, the scene report and the Bluetooth monitor all take
    // mThreadHandler.
    initHandlerThread();
    initMessageCenter();
    initSettingsObserver();

    //add for volume monitor
    initVolumeMonitor();

    Log.e(TAG, "report READY situation on boot complete.");
    // Needs mResolver, set during the observer setup above; 0 is used when the setting is absent.
    mCurrentScene = Global.getInt(mResolver, Config.SETTINGS_GLOBAL_ECHO_SCENE,
        0);
    reportSystemScene();
    if (DBG) {
      Log.d(TAG, "onCreate: systemtool service oncreate");
    }

    //add monitor for bluetooth
    mBtMonitor = new BtMonitor(MainService.this, mThreadHandler);

    //set up for wifi manager
    mWifiMonitor = new WifiMonitor(MainService.this);

    mMqttHandler = new MqttHandler(this);

    Intent intent = new Intent(ReportLocationReceiver.ACTION_REPORT_LOCATION);
    // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, which
    // onDestroy passes to cancel.
    pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // RTC_WAKEUP alarm that first fires one minute after start and then every 24 × 60 × 60000 =
    // 86400000 ms, waking the device if it is asleep.
    manager.setRepeating(AlarmManager.RTC_WAKEUP, java.lang.System.currentTimeMillis() + ONE_MIN_MILLIS, ONE_DAY_MILLIS,
        pendingIntent);

    LogFileUploader.init(this);
  }

  @Override
  public void onDestroy() {
    // mResolver is non-null here because onCreate set it during the observer setup.
    mResolver.unregisterContentObserver(mSettingsObserver);
    mResolver.unregisterContentObserver(mVolumeMonitor);
    if (mMsgManager != null) {
      mMsgManager.unregisterMessageReceiver(mMsgReceiver);
    }
    if (mBtMonitor != null) {
      mBtMonitor.release();
    }
    if (mMqttHandler != null) {
      mMqttHandler.clear();
    }
    if (pendingIntent != null) {
      AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
      manager.cancel(pendingIntent);
    }
    LogFileUploader.clear();
    // also ends the scene reports that the thread's handler reposts
    mHandlerThread.quitSafely();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (DBG) {
      Log.d(TAG, "onStartCommand: systemtool service onstartCommand");
    }
    // Only the scene-changed action re-reads the setting and restarts the report cycle; other or
    // null intents just keep the service running.
    if (intent != null && Config.ACTION_SETTINGS_SCENE_CHANGED.equals(intent.getAction())) {
      mCurrentScene = Global.getInt(mResolver, Config.SETTINGS_GLOBAL_ECHO_SCENE, 0);
      reportSystemScene();
    }
    // Not sticky: if the process is killed, the system does not recreate the service until another
    // start request arrives.
    return START_NOT_STICKY;
  }

  private void reportSystemScene() {
    // Cancels any pending delayed run before posting an immediate one, so a new scene is sent at
    // once and the three-second cycle restarts without a duplicate.
    mThreadHandler.removeCallbacks(mReportSceneRunnable);
    mThreadHandler.post(mReportSceneRunnable);
  }

  private void reportWifiMac() {
    // MAC without colons, or an empty string when the address file cannot be read.
    String mac = getWifiMac();
    ParcelableUtil parcelableUtil = ParcelableUtil.obtain(mac);
    mMsgManager.sendMessage(32768, 1, 0, parcelableUtil);
  }

  private void aquireStatusRetrieved() {
    // Carries no payload; it is sent as soon as engine status message 8 arrives, before the status
    // is applied.
    mMsgManager.sendMessage(32768, 8, 0, null);
  }

  /**
   * This and the following helpers each send one fixed type and code with no payload.
   */
  private void startBluetoothPlay() {
    mMsgManager.sendMessage(64, 1, 0, null);
  }

  private void stopBluetoothPlay() {
    mMsgManager.sendMessage(64, 2, 0, null);
  }

  private void stopMusicPlay() {
    mMsgManager.sendMessage(4, 4, 0, null);
  }

  private void startNetConfig() {
    mMsgManager
        .sendMessage(262144, 1, 0, null);
  }

  private void stopNetConfig() {
    mMsgManager
        .sendMessage(262144, 2, 0, null);
  }

  private static String getWifiMac() {
    String mac = "";
    try {
      // Reads the first line of the wlan0 sysfs address file and drops the colons, so
      // aa:bb:cc:dd:ee:ff becomes aabbccddeeff; an IOException leaves the empty string.
      BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
      mac = reader.readLine();
      mac = mac.replace(":", "");
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return mac;
  }

  private static final String SWITCH_WIFI_SSID = "\"Phi_SwitchFctyMod_GIF87A\"";
  private static final String SWITCH_WIFI_PWD = "\"<switch-wifi-password>\"";
  /**
   * Turns Wi-Fi on if needed. Only when the fixed SSID shows up in a scan does it add a WPA-PSK
   * network for it with TKIP and CCMP ciphers and enable it with disableOthers set. It returns
   * false when the SSID is absent or addNetwork returns -1, and it blocks during the scan poll.
   */
  private boolean isConnectToSwitchWifi() {
    WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
    if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
      wm.setWifiEnabled(true);
    }
    if (isSSIDExist(wm)) {
      WifiConfiguration config = new WifiConfiguration();
      config.allowedKeyManagement.clear();
      config.allowedAuthAlgorithms.clear();
      config.allowedGroupCiphers.clear();
      config.allowedPairwiseCiphers.clear();
      config.allowedProtocols.clear();

      // WifiConfiguration expects the SSID and key wrapped in double quotes, hence the escaped
      // quotes in the constants.
      config.SSID = SWITCH_WIFI_SSID;
      config.preSharedKey = SWITCH_WIFI_PWD;
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      config.status = WifiConfiguration.Status.ENABLED;
      int id = wm.addNetwork(config);
      Log.d(TAG, "isCanConnectToSwitchWifi: id is " + id);
      if (id != -1) {
        // Returns whether the framework accepted the enable request; passing true also disables
        // the other configured networks.
        return wm.enableNetwork(id, true);
      }
    }
    return false;
  }

  private boolean isSSIDExist(WifiManager wm) {
    // The scan start result is only logged; polling goes ahead either way.
    boolean startresult = wm.startScan();
    Log.d(TAG, "isSSIDExist startresult " + startresult);
    int i = 30;
    List<ScanResult> scanlist = null;
    // poll the scan results up to 30 times, 500ms apart
    while (i-- > 0) {
      // Stops at the first non-empty list, so up to 30 × 500 ms = 15 s is spent waiting when
      // nothing is returned.
      scanlist = wm.getScanResults();
      if (scanlist != null && scanlist.size() > 0) {
        break;
      }
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (scanlist != null) {
      for (int n = 0; n < scanlist.size(); n++) {
        ScanResult scanret = scanlist.get(n);
        Log.d(TAG, "isSSIDExist: ssid is " + scanret.SSID);
        // Scan results report SSIDs without quotes, so the quotes are stripped from the constant
        // before comparing.
        if (scanret.SSID.equals(SWITCH_WIFI_SSID.replace("\"", ""))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Dispatches message-center callbacks by type and then by the what code; unknown codes fall
   * through and are ignored.
   */
  private class MessageCenterReceiver implements MessageReceiver {

    @Override
    public void notifyMsg(int type, int what, int arg2, Object obj) {
      switch (type) {
        // media player event
        case 4:
          switch (what) {
            case 1: {
              if (DBG) {
                Log.d(TAG, "Music play event. CurrentScene: " + mCurrentScene);

              }
              break;
            }
          }
          break;
        // button press event
        case 256:
          switch (what) {
            case 1: {
              if (DBG) {
                Log.d(TAG, "CLICK event. CurrentScene: " + mCurrentScene);
              }
              // A single click asks for scene 0 unless already there; the double, triple and
              // long-press cases follow the same pattern for scenes 5, 3 and 2, and 5 and 3 are
              // not requested while the scene is 2.
              if (mCurrentScene != 0) {
                  mInterruptReportScene = true;
                  mGoingToScene = 0;
              }
              break;
            }
            case 2: {
              if (DBG) {
                Log.d(TAG, "DOUBLE_CLICK event. CurrentScene: " + mCurrentScene);
              }
              if (mCurrentScene != 5
                  && mCurrentScene != 2) {
                  mInterruptReportScene = true;
                  mGoingToScene = 5;
              }
              break;
            }
            case 3: {
              if (DBG) {
                Log.d(TAG, "TRIPLE_CLICK event. CurrentScene: " + mCurrentScene);
              }
              if (mCurrentScene != 3
                  && mCurrentScene != 2) {
                  mInterruptReportScene = true;
                  mGoingToScene = 3;
              }
              break;
            }

            case 5: {
              if (DBG) {
                Log.d(TAG, "LONG_PRESS event received.Turn on wifi config mode. CurrentScene: "
                    + mCurrentScene);
              }
              if (mCurrentScene != 2) {
                  mInterruptReportScene = true;
                  mGoingToScene = 2;
              }
              break;
            }

            // seven clicks: join the factory switch wifi and change the system mode
            case 7: {
              // Runs on a new thread because the Wi-Fi scan poll can block for about 15 seconds.
              new Thread() {
                @Override
                public void run() {
                  Log.d(TAG, "notifyMsg: 7 click is called");
                  // If the network cannot be joined nothing else happens, so the mode is changed
                  // only after the enable request was accepted.
                  if (!isConnectToSwitchWifi()) {
                    Log.d(TAG, "notifyMsg: wifi is not found");
                    return;
                  }
                  SysPrivateManager ssm  = (SysPrivateManager)getSystemService("FXSystemPrivate");
                  // After mode 1 is set, sync flushes file-system buffers, Wi-Fi is disconnected
                  // and message 4096/255 is sent, in that order.
                  ssm.setSysMode(1);
                  CommandResult result = Utils.execCommand(new Object[]{"sync"}, false, true);
                  Log.d(TAG, "notifyMsg: result is " + result);
                  WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
                  boolean isDisconnect = wm.disconnect();
                  Log.d(TAG, "run: isDisconnect is " + isDisconnect);
                  mMsgManager.sendMessage(4096, 255, 0, null);
                }
              }.start();
              break;
            }
          }
          break;
        // unisound engine event
        case 16384:
          switch (what) {
            case 1: {
              // Engine message 1 is a request for the Wi-Fi MAC, answered through reportWifiMac.
              reportWifiMac();
              break;
            }
            case 4: {
              Log.d(TAG,"unisound has received state , stop reporting.");
              // Acknowledgement from the engine: dropping the pending run ends the three-second
              // scene report loop.
              mThreadHandler.removeCallbacks(mReportSceneRunnable);
              break;
            }
            case 5: {
              if (DBG) {
                Log.d(TAG, "unisound request , report rom version code." + SystemProperties.get("ro.build.version.incremental"));
              }
              break;
            }
            case 6: {
              if (DBG) {
                Log.d(TAG, "unisound request , execute OTA upgrading.");
              }
              break;
            }
            case 7: {
              if (DBG) {
                Log.d(TAG, "unisound request , ready to record feedback.");
              }
              // Starts the same log upload as the MQTT request_log topic.
              LogFileUploader.getInstance().upload();
              break;
            }
            case 8: {
              if (DBG) {
                Log
                    .d(TAG,
                        "Received status reported by unisound, update local settings and reply to unisound.");
              }
              // The reply goes out before the payload is checked, so an empty status is still
              // acknowledged.
              aquireStatusRetrieved();
              if (obj != null) {
                int scene = (int) ((ParcelableUtil) obj).getValue();
                // A non-zero scene is always stored, and 0 is stored only when the stored scene is
                // 5. For example, incoming 0 over stored 3 is ignored, incoming 0 over stored 5
                // becomes 0, and incoming 3 over anything becomes 3.
                if ((scene != 0 || Global.getInt(mResolver,
                        Config.SETTINGS_GLOBAL_ECHO_SCENE, 0) == 5)) {
                  Global.putInt(mResolver, Config.SETTINGS_GLOBAL_ECHO_SCENE, scene);
                  //every time scene changed,sync.
                  Utils.execCommand(new String[]{"sync"}, false, false);
                }
              } else {
                if (DBG) {
                  Log.d(TAG, "status reported by unisound is empty !!!");
                }
              }
              break;
            }
          }
          break;
        // mqtt message
        case 2097152:
          Log.d(TAG, "receice MessageDispatchManager.MSG_TYPE_MQTT, arg1="+what);
          switch (what) {
          case 0:
              // Only what code 0 is handled; its ParcelableUtil value is turned into the JSON
              // string passed to onReceiveMqttMsg.
              if (null != obj && obj instanceof ParcelableUtil) {
                String jsonStr = ((ParcelableUtil)obj).getValue().toString();
                onReceiveMqttMsg(jsonStr);
              }
            break;
            default:break;
          }
          break;
          default:
              break;

      }
    }
  }

  /**
   * Parses the message JSON and starts a log upload when its topic field equals
   * $events/broker/<deviceid>/request_log, with deviceid taken from the ro.deviceid property. For
   * example, device X1 matches $events/broker/X1/request_log. A missing or empty topic is ignored,
   * and any parse error is caught and logged.
   */
  private void onReceiveMqttMsg(String jsonStr) {
    Log.d(TAG, "onReceiveMqttMsg jsonStr=" + jsonStr);
    try {
      JSONObject json = new JSONObject(jsonStr);
      String topic = json.optString("topic");
      if (!android.text.TextUtils.isEmpty(topic)) {
        String deviceId = SystemProperties.get("ro.deviceid");
        String targetTopic = "$events/broker/" + deviceId + "/request_log";
        Log.d(TAG, "topic=" + topic + ", targetTopic=" + targetTopic);
        if (topic.equals(targetTopic)) {
          LogFileUploader.getInstance().upload();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "onReceiveMqttMsg Exception : " + e.getMessage());
    }
  }


  /**
   * Callback pair reporting the success or failure of a download.
   */
  interface DownloadLisener {

    public void onDownloadSuccess();

    public void onDownloadFailed();


  }


  /**
   * Returns false when external storage is not mounted. Otherwise it sets commandPath to <external
   * storage>/echo_test/ and returns true if that already is a directory, or else the result of
   * creating it with its parents.
   */
  private boolean makeCommandSavePath() {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Log.d(TAG, "makeCommandSavePath: sdcard is not amount");
      return false;
    }
    commandPath = Environment.getExternalStorageDirectory() + File.separator + "echo_test"
        + File.separator;
    File path = new File(commandPath);
    if (path.exists() && path.isDirectory()) {
      Log.d(TAG, "makeCommandSavePath: path is already exist");
      return true;
    }
    return path.mkdirs();
  }

  /**
   * Free space in bytes is available blocks times block size, a long product since blockSize is
   * long. It must be strictly greater than requiredSize, so an exact fit returns false.
   */
  private boolean isSpaceEnough(long requiredSize) {
    File sdcard = Environment.getExternalStorageDirectory();
    StatFs statFs = new StatFs(sdcard.getPath());
    long blockSize = statFs.getBlockSize();
    long availableSize = statFs.getAvailableBlocks() * blockSize;
    return availableSize > requiredSize;
  }
}
