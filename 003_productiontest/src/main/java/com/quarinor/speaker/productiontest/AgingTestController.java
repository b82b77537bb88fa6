/*
 * Runs a timed aging test. start writes "1" to the lastAgingExitNormally property, lights the
 * aging LED, plays a looping audio file, switches the listener to "aging" and posts
 * mExitAgingRunnable on a background handler thread. When the timeout fires, the runnable stops
 * the audio, lights the success LED, writes the flag back to "0", records a pass and switches the
 * listener to "factory". At construction, a flag still at "1" means the previous run never reached
 * the timeout, so a failure is recorded. setOnTestCaseChangedListener must be called before start,
 * because the listener is used without a null check.
 */
package com.quarinor.speaker.productiontest;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.MessageDispatchManager;
import android.os.SysPrivateManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AgingTestController {

    private static final String TAG = "AgingTestController";
    private static final boolean DBG = true;

    private static final String LOCAL_KEY_LAST_AGING_EXIT_NORMALLY = "lastAgingExitNormally";
    private static final String KEY_HAS_AGING_TESTED = "hasAgingTested";
    private static final String KEY_RESULT_OF_LAST_AGING = "resultOfLastAging";
    private static final String KEY_TIME_STAMP_OF_LAST_AGING = "timeStampOfLastAging";
    /**
     * Replaced by the aging_duration property in init and again on every start. For example, "30"
     * gives 30 * 60 * 1000 = 1,800,000 ms.
     */
    private long AGING_TIMEOUT_MILLS = 60 * 60 * 1000; // Default interval:
                                                       // 60minutes

    private Context mContext;

    private HandlerThread mHandlerThread;
    private Handler mThreadHandler;

    /**
     * Static, so every instance in the process shares it. It blocks a second start until
     * clearAgingTested or stop sets it back to false.
     */
    private static boolean isAging = false;
    private MediaPlayer mMediaPlayer;

    private SysPrivateManager mSysManager;
    private TestCaseChangedListener mTestCaseListener;
    private MessageDispatchManager mMsgManager;

    /**
     * init must run first, because checkAgingTestResult reads the flag through the mSysManager
     * that init obtains.
     */
    public AgingTestController(Context context) {
        mContext = context;
        init();
        checkAgingTestResult();
    }

    private void agingFailedLed(boolean on) {
        if (mMsgManager != null) {
            mMsgManager.sendMessage(4096, 500, on ? 0 : 1, null);
        }
    }

    private void agingLed(boolean on) {
        if (mMsgManager != null) {
            mMsgManager.sendMessage(4096, 200, on ? 0 : 1, null);
        }
    }

    private void agingSucceededLed(boolean on) {
        if (mMsgManager != null) {
            mMsgManager.sendMessage(4096, 501, on ? 0 : 1, null);
        }
    }

    /**
     * Mode -1, 0 or 1 picks which of the three LEDs follows on, and the other two are switched
     * off. Any other mode sends nothing. Each LED call passes 0 for on and 1 for off.
     */
    private void agingTestLed(int mode, boolean on) {
        switch (mode) {
            case -1:
                agingLed(false);
                agingSucceededLed(false);
                agingFailedLed(on);
                break;

            case 0:
                agingLed(on);
                agingSucceededLed(false);
                agingFailedLed(false);
                break;

            case 1:
                agingLed(false);
                agingSucceededLed(on);
                agingFailedLed(false);
                break;

        }
    }

    /**
     * An empty value, an unparsable value, or any status other than 0 or 1 leaves everything
     * unchanged.
     */
    private void checkAgingTestResult() {
        String value = mSysManager.readPropKey(LOCAL_KEY_LAST_AGING_EXIT_NORMALLY);
        if (TextUtils.isEmpty(value)) {
            if (DBG)
                Log.d(TAG, "no stored aging result.");
        } else {
            try {
                int status = Integer.parseInt(value);
                switch (status) {
                    case 0:// Normal exit
                        if (DBG)
                            Log.d(TAG, "Last aging test exit normally.");
                        break;

                    // The flag is still "1" only when an earlier start ran but its timeout never
                    // reached clearAgingTested. That run is recorded as failed, and the flag is
                    // reset to "0" so the failure is reported once.
                    case 1:// Reboot
                        recordAgingResult(false);
                        agingTestLed(-1, true);
                        clearAgingTested();
                        if (DBG)
                            Log.d(TAG, "Reboot while last aging test, so it must had failed.");
                        break;
                }
            } catch (NumberFormatException e) {

            }
        }
    }

    private void clearAgingTested() {
        isAging = false;
        mSysManager.writePropKey(LOCAL_KEY_LAST_AGING_EXIT_NORMALLY, "0");
    }

    private void init() {
        mHandlerThread = new HandlerThread("aging-test");
        mHandlerThread.start();
        // The handler is bound to the aging-test looper, so the timeout runnable runs off the
        // caller's thread.
        mThreadHandler = new Handler(mHandlerThread.getLooper());
        mSysManager = (SysPrivateManager) mContext.getSystemService("FXSystemPrivate");
        mMsgManager = (MessageDispatchManager) mContext.getSystemService("msgcenter");

        String duration = mSysManager.readPropKey("aging_duration");
        if (DBG)
            Log.d(TAG, "init: duration is " + duration);
        int minutes = 60;
        try {
            minutes = Integer.parseInt(duration);
        } catch (NumberFormatException e) {

        }
        // minutes stays 60 when the property is missing or not a number. For example, "90" gives
        // 5,400,000 ms.
        AGING_TIMEOUT_MILLS = minutes * 60 * 1000;
        setAgingTimeOut();

        mMediaPlayer = new MediaPlayer();
        // Copies the bundled audio into the app files directory so that playAudio can open it by
        // path.
        prepareAgingAudio();
    }

    private void markAgingTested() {
        isAging = true;
        mSysManager.writePropKey(LOCAL_KEY_LAST_AGING_EXIT_NORMALLY, "1");
    }

    private void playAudio() {
        try {
            // reset returns the player to idle so setDataSource can be called again on the same
            // instance. On IOException the test goes on without sound.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(this.mContext.getFilesDir().getAbsolutePath() + "/aging_audio");
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void prepareAgingAudio() {
        if (DBG)
            Log.d(TAG, "preparing aging Test.");
        // This is the same path that playAudio opens. Each construction overwrites the file.
        String path = this.mContext.getFilesDir().getAbsolutePath() + "/aging_audio";
        try (InputStream is = mContext.getResources().openRawResource(R.raw.aging_audio);
                OutputStream os = new FileOutputStream(path)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream. Only length bytes are written, because the last
            // chunk may be shorter than 1024.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (IOException e) {
            Log.e(TAG, "copying the aging audio failed", e);
        }
    }

    private void recordAgingResult(boolean success) {
        // 0 means pass and 1 means fail. The timestamp is wall-clock milliseconds. Both are stored
        // as decimal strings.
        mSysManager.writePropKey(KEY_RESULT_OF_LAST_AGING, "" + (success ? 0 : 1));
        mSysManager.writePropKey(KEY_TIME_STAMP_OF_LAST_AGING, "" + System.currentTimeMillis());
    }

    private void setAgingTimeOut() {
        // Same parsing as in init. Reading again here makes each start use the property value
        // current at that moment.
        String duration = mSysManager.readPropKey("aging_duration");
        if (DBG)
            Log.d(TAG, "init: duration is " + duration);
        int minutes = 60;
        try {
            minutes = Integer.parseInt(duration);
        } catch (NumberFormatException e) {

        }
        AGING_TIMEOUT_MILLS = minutes * 60 * 1000;
    }

    private void stopAudio() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public void setOnTestCaseChangedListener(TestCaseChangedListener l) {
        mTestCaseListener = l;
    }

    public void start() {
        if (isAging) {
            if (DBG)
                Log.d(TAG, "aging has already started.");
            return;
        }

        if (DBG)
            Log.d(TAG, "aging test started.");

        // Writes "0" under hasAgingTested before any LED or flag changes.
        mSysManager.writePropKey(KEY_HAS_AGING_TESTED, "0");
        agingTestLed(0, true);

        // The flag becomes "1" before the audio and the listener start, so a reboot from this
        // point on is counted as a failure by checkAgingTestResult.
        markAgingTested();
        playAudio();

        mTestCaseListener.onTestCaseChanged("aging");// call aging process

        setAgingTimeOut();
        if (DBG)
            Log.d(TAG, "start: timeout mills is " + AGING_TIMEOUT_MILLS);
        // Posts to the background thread, using the delay just refreshed by setAgingTimeOut.
        mThreadHandler.postDelayed(mExitAgingRunnable, AGING_TIMEOUT_MILLS);// schedule
                                                                            // timeout
    }

    public void stop() {
        if (DBG)
            Log.d(TAG, "aging test stopped.");
        if (mHandlerThread != null) {
            // quitSafely still delivers messages that are already due but drops delayed ones. A
            // timeout that has not yet come due is discarded, so no result is recorded.
            mHandlerThread.quitSafely();
        }
        mMediaPlayer.release();
        // a pass cut short keeps its stored "1", so the next construction records it as failed
        isAging = false;
    }

    /**
     * Runs on the aging-test thread once AGING_TIMEOUT_MILLS has elapsed after start.
     */
    private Runnable mExitAgingRunnable  = new Runnable() {
        public void run() {
            if (DBG)
                Log.d(TAG, "exit aging test with timeout.");
            // Any exception from stopAudio is ignored, so the LEDs, flag and result below are
            // still updated.
            try {// in case stopAudio failed due to some unknown exceptions.
                stopAudio();
            } catch (Exception e) {

            }

            if (DBG)
                Log.d(TAG, "turn on successful light, clear aging tested flag, and record the successful result. ");
            // Order: the success LED, then the flag reset to "0", then the pass record with a
            // timestamp.
            agingTestLed(1, true);
            clearAgingTested();
            recordAgingResult(true);

            mTestCaseListener.onTestCaseChanged("factory");

            // Removes any still-queued posts of this runnable from the handler.
            mThreadHandler.removeCallbacks(this);
        }
    };
}
