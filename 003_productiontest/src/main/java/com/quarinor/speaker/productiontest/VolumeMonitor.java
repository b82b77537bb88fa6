/*
 * Holds the music stream at a level chosen by the current test case: updateVolume reads that
 * case's level from SysPrivateManager properties, falls back to built-in defaults, and applies it
 * to STREAM_MUSIC. An observer running on a private handler thread watches all system settings.
 * Whenever the volume_music_spdif setting changes, it writes the chosen level back to both the
 * stream and that setting. MainService passes in test-case changes and volume-table updates and
 * must call stop to remove the observer and end the thread.
 */
package com.quarinor.speaker.productiontest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SysPrivateManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public class VolumeMonitor {

    private static final String TAG = "AgingTestController";
    private static final boolean DBG = true;
    /**
     * Defaults for cases 0, 1 and 2 (15, 4 and 11), used when the matching property is empty.
     */
    private static final int DEFAULT_VOLUME_FACTORY = 15;
    private static final int DEFAULT_VOLUME_AGING = 4;
    private static final int DEFAULT_VOLUME_MIC_TEST = 11;
    /**
     * Volatile because updateVolume writes it on the caller's thread while onChange reads it on
     * the handler thread.
     */
    private volatile int mVolume = DEFAULT_VOLUME_FACTORY;
    // 0: factory, 1: aging, 2: mic test
    private int mTestCase = 0;
    private static final String KEY_FACTORY_VOLUME = "factoryVolume";
    private static final String KEY_AGING_TEST_VOLUME = "agingVolume";
    private static final String KEY_MIC_TEST_VOLUME = "micTestVolume";
    private Context mContext;
    private ContentResolver mResolver;
    private VolumeObserver mSettingsObserver;
    private Handler mThreadHandler;
    private HandlerThread mHandlerThread;
    private AudioManager mAudioManager;
    private SysPrivateManager mSysManager;

    /**
     * The thread starts before its looper is taken for the handler, and the observer is registered
     * with descendants enabled so every Settings.System change reaches onChange; the final
     * updateVolume applies the factory level at once.
     */
    public VolumeMonitor(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSysManager = (SysPrivateManager) mContext.getSystemService("FXSystemPrivate");
        mHandlerThread = new HandlerThread("volume-monitor");
        mHandlerThread.start();
        mThreadHandler = new Handler(mHandlerThread.getLooper());
        mResolver = mContext.getContentResolver();
        mSettingsObserver = new VolumeObserver(mThreadHandler);
        mResolver.registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);
        updateVolume();
    }

    /**
     * Writes the three defaults as strings under the same keys that updateVolume reads.
     */
    private void setDefaultVolumeTable() {
        mSysManager.writePropKey(KEY_FACTORY_VOLUME, DEFAULT_VOLUME_FACTORY + "");
        mSysManager.writePropKey(KEY_AGING_TEST_VOLUME, DEFAULT_VOLUME_AGING + "");
        mSysManager.writePropKey(KEY_MIC_TEST_VOLUME, DEFAULT_VOLUME_MIC_TEST + "");
    }

    /**
     * quitSafely lets callbacks already queued on the handler finish before the thread ends.
     */
    public void stop() {
        mResolver.unregisterContentObserver(mSettingsObserver);
        mHandlerThread.quitSafely();
    }

    class VolumeObserver extends ContentObserver {

        private static final String TAG = "VolumeObserver";
        private static final String KEY_VOLUME_MUSIC = "volume_music_spdif";
        private static final String URI_VOLUME_MUSIC = "content://settings/system/volume_music_spdif";

        VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (DBG) {
                Log.d(TAG, "onChange. selfChange : " + selfChange + " , uri : " + uri + ", Thread=" + Thread.currentThread().getName());
                Log.d(TAG, "currentSetting=" + Settings.System.getInt(mResolver, KEY_VOLUME_MUSIC, -1));
            }
            // The URI is compared as an exact string, so changes to any other setting are logged
            // but otherwise ignored.
            if (URI_VOLUME_MUSIC.equals(uri.toString())) {
                // Overrides whatever level was just set by writing mVolume back to the stream and
                // to the setting.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                Settings.System.putInt(mResolver, KEY_VOLUME_MUSIC, mVolume);
            }
        }
    }

    /**
     * Expects 0 (factory), 1 (aging) or 2 (mic); any other value leaves mVolume unchanged but
     * still re-applies it.
     */
    public void testCaseUpdated(int testCase) {
        mTestCase = testCase;
        updateVolume();
    }

    /**
     * Picks the property for mTestCase and parses it: for case 2 with an empty property mVolume
     * becomes 11, while an unparseable value such as "abc" keeps the previous level and only
     * prints the stack trace.
     */
    public void updateVolume() {
        if (mTestCase == 0) {
            String tempStr = mSysManager.readPropKey(KEY_FACTORY_VOLUME);
            if (TextUtils.isEmpty(tempStr)) {
                mVolume = DEFAULT_VOLUME_FACTORY;
            } else {
                try {
                    mVolume = Integer.parseInt(tempStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (mTestCase == 1) {
            String tempStr = mSysManager.readPropKey(KEY_AGING_TEST_VOLUME);
            if (TextUtils.isEmpty(tempStr)) {
                mVolume = DEFAULT_VOLUME_AGING;
            } else {
                try {
                    mVolume = Integer.parseInt(tempStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (mTestCase == 2) {
            String tempStr = mSysManager.readPropKey(KEY_MIC_TEST_VOLUME);
            if (TextUtils.isEmpty(tempStr)) {
                mVolume = DEFAULT_VOLUME_MIC_TEST;
            } else {
                try {
                    mVolume = Integer.parseInt(tempStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // apply the volume to the music stream.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

}
