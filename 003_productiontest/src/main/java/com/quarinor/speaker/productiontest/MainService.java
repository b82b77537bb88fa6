/*
 * Runs the production test: on creation it reads the system mode from SysPrivateManager, and in
 * normal mode it re-enables the Config package and stops itself; otherwise it disables that
 * package, starts the WifiP2P setup and the IJetty service, and builds the media player, aging
 * controller, volume monitor and TTS engine. Keyboard messages from the message center drive the
 * rest: a triple click speaks the last MAC digits, and a long press in factory-test mode starts
 * the aging controller. A SETUP_PRODUCTION_TEST_MODE intent asking for normal mode undoes the
 * factory setup, stores the new mode and stops the service. Bound clients get a binder for the
 * native echo test and for test-case and volume-table updates, which are forwarded to
 * VolumeMonitor like the controller's own callback.
 */
package com.quarinor.speaker.productiontest;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.RemoteException;
import android.os.SysPrivateManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.quarinor.speaker.productiontest.wifi.WifiP2P;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 产线测试主服务：工厂模式下打开wifi热点并启动IJetty服务，处理按键事件（三击播报MAC地址，长按开始老化测试）。
 */
public class MainService extends Service implements TestCaseChangedListener {
    private static final String TAG = "ProTestService";
    /**
     * Gates only the debug logs; the error logs for unexpected modes are always written.
     */
    private static final boolean DBG = true;

    /**
     * onStartCommand acts only on this action, and only when its "mode" extra asks for normal
     * mode.
     */
    private static final String ACTION_SETUP_PRODUCTION_TEST_MODE = "com.quarinor.action.SETUP_PRODUCTION_TEST_MODE";
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    private TextToSpeech mTextToSpeech;
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private static final long AGING_TIMEOUT_MILLS = 1 * 60 * 60 * 1000;
    /**
     * Empty until onCreate sets it to the app's files directory plus "/aging_audio", so
     * prepareAgingAudio and playAudio must only run after that assignment.
     */
    private static String FILE_PATH_AGING_TEST_AUDIO = "";
    // 切换老化模式时记录时间和状态的文件
    private static final String FILE_PATH_SWITCHING_AGING_MODE_NOTE = "/mnt/sdcard/switchaging.note";
    private MessageDispatchManager mMsgManager;
    private final MessageCenterReceiver mMsgReceiver = new MessageCenterReceiver();
    private SysPrivateManager mSysManager;
    /**
     * -1 matches neither normal nor factory-test mode, so key handling does nothing mode-specific
     * until sysModeStrategy stores the real mode.
     */
    private int mCurrentSysMode = -1; // force init

    private AgingTestController mAgingController;
    private VolumeMonitor mVolumeMonitor;

    static {
        // Loads the native library behind exec when the class is first loaded, before any binder
        // call can reach it.
        System.loadLibrary("echo_test");
    }

    public MainService() {

    }

    /**
     * Paired with enablePackages: factory setup disables the Config package and a return to normal
     * mode enables it again.
     */
    private void disablePackages() {
        Config.ensureApplicationDisabled(this, Config.PACKAGE_NAME_UNISOUND);
    }

    private void enablePackages() {
        Config.ensureApplicationEnabled(this, Config.PACKAGE_NAME_UNISOUND);
    }

    /**
     * Returns the first line of the wlan0 sysfs address file, or "" if opening or reading it
     * throws an IOException.
     */
    private static String getWifiMac() {
        String macSerial = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            macSerial = br.readLine();
            br.close();
        } catch (IOException ioe) {
            if (DBG) {
                ioe.printStackTrace();
            }
        }
        return macSerial;
    }

    private void initTts() {
        // Initialisation is asynchronous: onInit selects Chinese with a rate of 1.0 only if the
        // engine supports it, and otherwise only logs, so later speak calls still go through with
        // whatever language the engine has.
        mTextToSpeech = new TextToSpeech(MainService.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = mTextToSpeech.setLanguage(Locale.CHINA);
                    if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE) {
                        mTextToSpeech.setSpeechRate(1.0f);
                    } else {
                        Log.e(TAG, "not support chinese language");
                    }
                }
            }
        });
    }

    /**
     * Registered only for message type 256; arg0 carries the gesture code (1 click, 2 double, 3
     * triple, 5 long press), and arg1 and obj are not read.
     */
    private class MessageCenterReceiver implements MessageReceiver {

        @Override
        public void notifyMsg(int what, int arg0, int arg1, Object obj) {
            switch (what) {
                case 256: // keyboard message
                    switch (arg0) {
                        case 1: // click
                            // not supported now.
                            if (DBG) {
                                Log.d(TAG, "CLICK event.");
                            }
                            break;
                        case 2: // double click
                            // not supported now.
                            if (DBG) {
                                Log.d(TAG, "DOUBLE_CLICK event.");
                            }
                            break;
                        case 3: // triple click
                            if (DBG) {
                                Log.d(TAG, "TRIPLE_CLICK event.");
                            }
                            // Only normal mode stops before speaking; factory-test mode and any
                            // other mode value fall through to playWifiMacTts.
                            if (mCurrentSysMode == Config.SYSTEM_MODE_NORMAL) {
                                Log.e(TAG, "Normal mode, do nothing. Should never receive this event!");
                                break;
                            } else if (mCurrentSysMode == Config.SYSTEM_MODE_FACTORY_TEST) {
                                if (DBG) {
                                    Log.d(TAG, "INFO wifi mac=" + getWifiMac());
                                }
                            }
                            playWifiMacTts();
                            break;
                        case 5: // long press
                            if (DBG) {
                                Log.d(TAG, "LONG_PRESS event.");
                            }
                            // The aging controller exists here because onCreate returns before
                            // creating it only in normal mode, which this branch excludes.
                            if (mCurrentSysMode == Config.SYSTEM_MODE_NORMAL) {
                                Log.e(TAG, "Normal mode, Should never receive this event!.");
                            } else if (mCurrentSysMode == Config.SYSTEM_MODE_FACTORY_TEST) {
                                mAgingController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }// end of switch
        }

    }

    /**
     * Speaks the last two MAC groups one character at a time: for example, "aa:bb:cc:dd:ee:ff"
     * keeps "ee" and "ff", giving the text " e e f f".
     */
    private void playWifiMacTts() {
        /********************** Get mac start ***************************/
        String macResult = "";
        String macSerial = getWifiMac();
        String[] macArray = macSerial.split(":");
        StringBuilder macTemp = new StringBuilder();
        // An address with fewer than two groups, such as the "" returned after a read failure,
        // splits into one element and yields empty speech text.
        if (macArray != null && macArray.length >= 2) {
            macTemp.append(macArray[macArray.length - 2]).append(macArray[macArray.length - 1]);
        }
        StringBuilder macBuilder = new StringBuilder();

        for (int i = 0; i < macTemp.length(); i++) {
            macBuilder.append(" ").append(macTemp.charAt(i));
        }

        macResult = macBuilder.toString();
        Log.d(TAG, "playWifiMacTts() wifi mac=" + macSerial + ", tts text=" + macResult);
        /********************** Get mac end ****************************/

        if (mTextToSpeech != null && !mTextToSpeech.isSpeaking()) {
            // QUEUE_FLUSH drops anything queued, and the isSpeaking check skips this request while
            // speech is still playing, so repeated triple clicks do not restart it.
            mTextToSpeech.speak(macResult, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Expects prepareAgingAudio to have written the file first; reset lets the same player be
     * reused, and looping keeps the audio playing until stopAudio.
     */
    private void playAudio() throws Exception {
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(FILE_PATH_AGING_TEST_AUDIO);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.prepare();
        mMediaPlayer.start(); // play audio
    }

    /**
     * Copies the raw aging_audio resource to FILE_PATH_AGING_TEST_AUDIO in 1024-byte chunks, and
     * any IOException is swallowed without a log.
     */
    private void prepareAgingAudio() {
        if (DBG) {
            Log.d(TAG, "preparing aging Test.");
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        int length;

        try {
            inputStream = getResources().openRawResource(R.raw.aging_audio);
            outputStream = new FileOutputStream(FILE_PATH_AGING_TEST_AUDIO);
            byte[] buffer = new byte[1024];
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

            inputStream.close();
            inputStream = null;

            outputStream.close();
            outputStream = null;
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Stops only a playing player and does not release it, so playAudio can reset and reuse it;
     * onDestroy does the release.
     */
    private void stopAudio() throws Exception {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    private void setupBluetooth(boolean on) {
        // 暂未实现
    }

    /**
     * Passes the on flag and this context to a new WifiP2P.
     */
    private void setupWifiAp(boolean on) {
        new WifiP2P(on, null, null, null, this);
    }

    /**
     * Uses an explicit component in the IJetty package, so the start goes to that service
     * regardless of intent filters.
     */
    private void startIJettyService() {
        Log.d(TAG, "startIJettyService.");
        Intent startIntent = new Intent();
        startIntent.setComponent(new ComponentName("com.quarinor.speaker.ijetty", "com.quarinor.speaker.ijetty.IJettyService"));
        startService(startIntent);
    }

    private void stopIJettyService() {
        Log.d(TAG, "stopIJettyService.");
        Intent stopIntent = new Intent();
        stopIntent.setComponent(new ComponentName("com.quarinor.speaker.ijetty", "com.quarinor.speaker.ijetty.IJettyService"));
        stopService(stopIntent);
    }

    private void switchOffAgingTestMode() {
        Log.d(TAG, "exit aging test mode. ");
    }

    /**
     * Called from sysModeStrategy for every mode other than normal.
     */
    private void switchOnFactoryTestMode() {
        // 打开wifi热点，并启动server服务
        setupWifiAp(true);
        startIJettyService();
    }

    /**
     * Runs from onDestroy and from the switch to normal mode, so the WifiP2P teardown and the
     * IJetty stop happen on both paths.
     */
    private void switchOffFactoryTestMode() {
        setupWifiAp(false);
        stopIJettyService();
    }

    @Override
    public void onCreate() {
        // Must be set before sysModeStrategy, which reads the mode through it.
        mSysManager = (SysPrivateManager) getSystemService("FXSystemPrivate");

        // In normal mode the method returns here, so the handler, player, controller, monitor and
        // TTS stay null; onDestroy checks each one for that reason.
        boolean needStart = sysModeStrategy();
        if (!needStart) {
            return;
        }

        // Set before prepareAgingAudio, which writes to this path.
        FILE_PATH_AGING_TEST_AUDIO = getFilesDir().getAbsolutePath() + "/aging_audio";
        mHandler = new Handler();
        registerMessageCenterReceiver();
        mMediaPlayer = new MediaPlayer();
        prepareAgingAudio();
        mAgingController = new AgingTestController(this);
        mAgingController.setOnTestCaseChangedListener(this);
        mVolumeMonitor = new VolumeMonitor(this);
        initTts();
    }

    /**
     * Normal mode (0): enable packages and stop the service.
     * Otherwise: disable packages and switch on the factory test mode.
     *
     * @return whether the service should keep running
     */
    private boolean sysModeStrategy() {
        // In normal mode stopSelf is called from inside onCreate, so onDestroy follows and runs
        // its cleanup even though no factory objects were built.
        mCurrentSysMode = mSysManager.getSysMode();
        if (mCurrentSysMode == Config.SYSTEM_MODE_NORMAL) {
            Log.e(TAG, "Normal mode, stop production test app", new IllegalStateException());
            enablePackages();
            stopSelf();
            return false;
        } else {
            Log.d(TAG, "Ready to prepare production test mode. ");
            disablePackages();
            switchOnFactoryTestMode();
            return true;
        }
    }

    /**
     * Reads the mode back so that mCurrentSysMode mirrors what the manager actually stored.
     */
    private void updateSysMode(int newMode) {
        mSysManager.setSysMode(newMode);
        mCurrentSysMode = mSysManager.getSysMode();
    }

    @Override
    public void onDestroy() {
        // Releases the player, TTS engine, controller and monitor, then unregisters the key
        // receiver; each step after the first is skipped when its object was never created.
        switchOffFactoryTestMode();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
        if (mAgingController != null) {
            mAgingController.stop();
        }
        if (mVolumeMonitor != null) {
            mVolumeMonitor.stop();
        }
        if (mMsgManager != null) {
            mMsgManager.unregisterMessageReceiver(mMsgReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing "mode" extra defaults to the current mode, so only an explicit normal-mode
        // request matches, and it is acted on only while in factory-test mode.
        if (intent != null && intent.getAction() != null) {
            if (ACTION_SETUP_PRODUCTION_TEST_MODE.equals(intent.getAction())
                    && intent.getIntExtra("mode", mCurrentSysMode) == Config.SYSTEM_MODE_NORMAL) {
                if (mCurrentSysMode == Config.SYSTEM_MODE_FACTORY_TEST) {
                    if (DBG) {
                        Log.d(TAG, "Factory mode, Switch to normal mode. Stop service.");
                    }
                    // reset wlan and jetty before enabling packages.
                    switchOffFactoryTestMode();
                    enablePackages();
                    updateSysMode(Config.SYSTEM_MODE_NORMAL);
                    stopSelf();
                }
            }
        }
        // The result of the superclass call is returned for every intent, including ones this
        // method ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerMessageCenterReceiver() {
        // If the "msgcenter" service is unavailable, nothing is registered and no key gestures
        // reach this service.
        mMsgManager = (MessageDispatchManager) this.getSystemService("msgcenter");
        if (mMsgManager != null) {
            // 256: keyboard messages
            mMsgManager.registerMessageReceiver(mMsgReceiver, 256);
        }
    }

    /**
     * 对外提供的AIDL接口：echo测试、测试用例和音量表更新通知。
     */
    private Binder mBinder = new IEchoTest.Stub() {
        // Passes the string to the native exec from the echo_test library and returns its output.
        @Override
        public String echoTest(String str) throws RemoteException {
            Log.d(TAG, "echoTest invoked");
            return exec(str);
        }

        // Maps "factory", "aging" and "mic" to VolumeMonitor cases 0, 1 and 2; any other string,
        // including null, leaves 0, the factory case.
        @Override
        public void testCaseUpdated(String testCase) throws RemoteException {
            Log.d(TAG, "test case updated, keep the volume adapt with the test case .");
            int volumeAct = 0;
            if ("factory".equals(testCase)) {
                volumeAct = 0;
            } else if ("aging".equals(testCase)) {
                volumeAct = 1;
            } else if ("mic".equals(testCase)) {
                volumeAct = 2;
            }
            mVolumeMonitor.testCaseUpdated(volumeAct);
        }

        @Override
        public void volumeUpdated() throws RemoteException {
            Log.d(TAG, "volume table has updated. Notify volumeObserver to update data.");
            mVolumeMonitor.updateVolume();
        }
    };

    /**
     * 本地实现的echo测试。
     *
     * @param test 输入文本
     * @return 输出文本
     */
    native String exec(String test);

    /**
     * Every bind returns the same binder instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "onBind..");
        return mBinder;
    }

    /**
     * Copies the caller's intent so that its action and extras are kept, then retargets the copy
     * at MainService.
     */
    public static void startService(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, MainService.class);
        context.startService(serviceIntent);
    }

    /**
     * Appends an entry such as "1000--on || " (the current millisecond time, then the note) to the
     * note file, creating the file if needed; all failures are ignored.
     */
    private void takeNoteOnSwitchingAgingMode(String note) {
        File file = new File(FILE_PATH_SWITCHING_AGING_MODE_NOTE);
        FileOutputStream out = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file, true);
            out.write((System.currentTimeMillis() + "--" + note + " || ").getBytes());
            out.flush();
            // Syncing the descriptor forces the appended bytes to storage before the stream is
            // closed.
            out.getFD().sync();
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Controller callback using the same name-to-case mapping as the binder's testCaseUpdated, so
     * both paths set the same VolumeMonitor case.
     */
    @Override
    public void onTestCaseChanged(String testCase) {
        if (DBG) {
            Log.d(TAG, "test case updated, keep the volume adapt with the test case .");
        }
        int volumeAct = 0;
        if ("factory".equals(testCase)) {
            volumeAct = 0;
        } else if ("aging".equals(testCase)) {
            volumeAct = 1;
        } else if ("mic".equals(testCase)) {
            volumeAct = 2;
        }
        mVolumeMonitor.testCaseUpdated(volumeAct);
    }

}
