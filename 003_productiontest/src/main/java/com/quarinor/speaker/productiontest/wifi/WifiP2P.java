/*
 * Brings a Wi-Fi soft access point up or down as soon as it is constructed. The constructor looks
 * up the WifiManager and takes SSID, password and channel from its arguments or from defaults. To
 * enable, it queues WifiP2PConfigManager on the thread pool; to disable, it stops the soft AP at
 * once. The background task builds a WPA2-PSK WifiConfiguration, stops any running soft AP, starts
 * it again through setSoftapEnabled, and its main-thread callback logs the resulting AP state.
 */
package com.quarinor.speaker.productiontest.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public class WifiP2P {
    private static final String TAG = "WifiP2P";
    private static final boolean DBG = true;
    private static final String DEFAULT_SSID = "Phi_";
    private static final String DEFAULT_PASSWORD = "fei123456";
    private static final String DEFAULT_CHANNEL = "165";

    private final String mSsid;
    private final String mPassword;
    private final String mChannel;

    private Context mContext;
    private WifiManager mWifiManager;
    private List<ScanResult> mWifiList = null;

    public List<ScanResult> getWifiList() {
        return mWifiList;
    }

    /**
     * Each of ssid, password and channel is trimmed when non-null and non-empty, otherwise its
     * default is used; a string of only spaces is not empty to TextUtils, so it trims to "" rather
     * than falling back.
     */
    public WifiP2P(boolean enabled, String ssid, String password, String channel, Context context) {

        mContext = context;
        Log.i(TAG, "setupWifiAP. mWifiManager.isWifiApEnabled()=" + isWifiApEnabled());
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        //ssid
        if (!TextUtils.isEmpty(ssid)) {
            mSsid = ssid.trim();
        } else {
            // Example: a wlan0 address of aa:bb:cc:dd:ee:ff gives the prefix followed by
            // aabbccddeeff; if the address cannot be read, the prefix stands alone.
            mSsid = DEFAULT_SSID + getWifiMac();
        }

        //pass
        if (!TextUtils.isEmpty(password)) {
            mPassword = password.trim();
        } else {
            mPassword = DEFAULT_PASSWORD;
        }

        //channel
        if (!TextUtils.isEmpty(channel)) {
            mChannel = channel.trim();
        } else {
            mChannel = DEFAULT_CHANNEL;
        }

        if (DBG) {
            Log.i(TAG, "Post apEnabled=" + enabled + "ssid=" + mSsid + "pass=" + "******"
                    + "channel=" + mChannel);
        }

        // Enabling runs later on a worker thread, while disabling stops the soft AP synchronously
        // on the calling thread.
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    private void enable() {
        // Arguments go in the order doInBackground reads them: SSID, password, channel.
        new WifiP2PConfigManager(mWifiManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                mSsid, mPassword, mChannel);
    }

    private void disable() {
        if (DBG) {
            Log.v(TAG, "disable turn off wifi tethering");
        }
        setWifiApEnabled(null, false);
        if (DBG) {
            Log.i(TAG, "disable. ");
        }
    }

    /**
     * Returns -1 when there is no WifiManager, and onPostExecute logs that value as the state.
     */
    private int getWifiApState() {
        if (mWifiManager == null) {
            return -1;
        }
        return mWifiManager.getWifiApState();
    }

    private boolean isWifiApEnabled() {
        if (mWifiManager == null) {
            return false;
        }
        return mWifiManager.isWifiApEnabled();
    }

    /**
     * Here it is only called to disable; when enabling it would switch off client Wi-Fi
     * unconditionally, unlike setSoftapEnabled, which checks the Wi-Fi state first.
     */
    private boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enable) {
        if (mWifiManager == null) {
            if (DBG) Log.w(TAG, "setWifiApEnabled.. wifi manager is not ready.");
            return false;
        }
        if (enable) {
            mWifiManager.setWifiEnabled(false);
        }
        return enable ? mWifiManager.startSoftAp(wifiConfig) : mWifiManager.stopSoftAp();
    }

    /**
     * Takes the first line of the wlan0 sysfs address and strips the colons; an IOException leaves
     * the empty string as the result.
     */
    private static String getWifiMac() {
        String mac = "";
        try (BufferedReader bufReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"))) {
            mac = bufReader.readLine();
            return mac.replace(":", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mac;
    }

    //set wifi ap enabled
    public boolean setSoftapEnabled(WifiConfiguration wifiConfig, boolean enable) {
        mContext.getContentResolver();
        /**
         * Disable Wifi if enabling tethering
         */
        int wifiState = mWifiManager.getWifiState();
        if (enable && ((wifiState == WifiManager.WIFI_STATE_ENABLING) ||
                (wifiState == WifiManager.WIFI_STATE_ENABLED))) {
            mWifiManager.setWifiEnabled(false);
        }
        return enable ? mWifiManager.startSoftAp(wifiConfig) : mWifiManager.stopSoftAp();
    }

    /**
     * set wifi ap
     * set ap on workthread
     */
    private final class WifiP2PConfigManager extends AsyncTask<String, Object, Object> {
        private final String TAG = WifiP2PConfigManager.class.getSimpleName();
        private final WifiManager wifiManager;

        public WifiP2PConfigManager(WifiManager wifiManager) {
            this.wifiManager = wifiManager;
        }

        @Override
        protected Object doInBackground(String... params) {
            try {
                // Waits 1.5 seconds before configuring; an interrupt only ends the wait early.
                Thread.sleep(1500);
            } catch (Exception e) {
                // Ignored.
            }
            try {
                WifiConfiguration wifiConfig = new WifiConfiguration();

                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedGroupCiphers.clear();
                wifiConfig.allowedKeyManagement.clear();
                wifiConfig.allowedPairwiseCiphers.clear();
                wifiConfig.allowedProtocols.clear();

                wifiConfig.SSID = params[0];
                wifiConfig.preSharedKey = params[1];
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                // WPA2_PSK is looked up by reflection; because it is a static field, the argument
                // to getInt is ignored. If the field is absent, NoSuchFieldException skips the
                // restart of the AP.
                Field field = WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK");
                field.setAccessible(true);
                int value = field.getInt(field.getName());
                wifiConfig.allowedKeyManagement.set(value);

                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                // A non-numeric channel throws NumberFormatException, which is caught by the
                // IllegalArgumentException handler, so the soft AP is not restarted.
                wifiConfig.wepTxKeyIndex = Integer.parseInt(params[2]);

                // Any running soft AP is stopped before it starts with the new configuration; both
                // results are only logged, and the task returns null either way.
                boolean disable = setSoftapEnabled(null, false);
                Log.i(TAG, "disable. result=" + disable);
                boolean enable = setSoftapEnabled(wifiConfig, true);
                Log.i(TAG, "enable. result=" + enable);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "get WifiConfiguration.KeyMgmt WPA2_PSK error.", ex);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        Log.d(TAG, "onPostExecute (--MainThread) wifi ap state=" + WifiP2P.this.getWifiApState());
    }
    }
}
