/*
 * On construction, reads the system mode from a private system service and, only when that mode is
 * 0, starts a background thread. That thread stops the soft access point and then keeps requesting
 * Wi-Fi enable until it reports enabled or about ten seconds pass.
 */
package com.quarinor.speaker.systemtool.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SysPrivateManager;
import android.util.Log;

public class WifiMonitor {

    private static final String TAG = "SysWifiMonitor";

    private Context mContext = null;
    private WifiManager mWifiManager = null;

    public WifiMonitor(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        checkWifiBootUpState();
    }

    private void checkWifiBootUpState() {
        boolean isNormalMode = isNormalMode();
        if (isNormalMode) {
            makeSureWifiAtStation();
        }
    }

    private boolean isNormalMode() {
        SysPrivateManager sysPrivateManager = (SysPrivateManager) mContext
                .getSystemService("FXSystemPrivate");
        // Zero is the only value treated as normal mode; any other value skips Wi-Fi setup
        // entirely.
        int sysMode = sysPrivateManager.getSysMode();
        if (sysMode == 0) {
            return true;
        }

        return false;
    }

    private void makeSureWifiAtStation() {
        // A separate thread keeps the sleeps below from blocking the constructor's caller.
        new Thread() {
            public void run() {
                if (null == mWifiManager) {
                    return;
                }

                boolean bValue = mWifiManager.stopSoftAp();
                Log.d(TAG, "disable wifi ap, result=" + bValue);

                int timeout = 0;
                // With timeout counting up from 0, at most ten one-second sleeps happen; a
                // still-disabled check at timeout 10 sends an eleventh request, then breaks.
                while (!mWifiManager.isWifiEnabled()) {
                    mWifiManager.setWifiEnabled(true);
                    if (timeout >= 10) {
                        Log.i(TAG, "Took too long to enable wi-fi, quitting");
                        break;
                    } else {
                        Log.i(TAG, "Still waiting for wi-fi to enable...");
                        // An interrupt only cuts this wait short; the loop keeps polling.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    timeout++;
                }

                // After a timeout this can still log false.
                Log.d(TAG, "Normal mode, make sure wifi working at station mode. Result="
                        + mWifiManager.isWifiEnabled());
            }
        }.start();
    }
}
