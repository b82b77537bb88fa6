/*
 * Answers a report-location broadcast by starting a location client through LocationUtil and, from
 * its callbacks, sending one JSON message through the msgcenter system service with the time, the
 * wlan0 hardware address read from sysfs, latitude, longitude, city and province. The field time
 * counts callbacks whose province or city is empty; each onReceive resets it, and reaching
 * MAX_LOCATION_TIMES stops the client. The context and message manager are kept in fields so the
 * asynchronous callback can use them.
 */
package com.quarinor.speaker.systemtool.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.google.gson.JsonObject;
import com.quarinor.speaker.systemtool.LocationUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ReportLocationReceiver extends BroadcastReceiver {
    private static final String TAG = "ReportLocationReceiver";
    public static final String ACTION_REPORT_LOCATION = "com.quarinor.speaker.systemtool.reportlocation";
    MessageDispatchManager msgCenter;
    Context context;
    int time = 0;
    private static final int MAX_LOCATION_TIMES = 5;

    private boolean isLocationEmpty(BDLocation bdLocation) {
        return TextUtils.isEmpty(bdLocation.getProvince()) || TextUtils.isEmpty(bdLocation.getCity());
    }

    private void resolveBDLocation(BDLocation bdLocation) {
        // A fix is sent when it has both province and city, or once time has already reached the
        // cap; otherwise it is counted. With the cap of 5, five incomplete fixes in a row stop the
        // client without sending anything.
        if ((!isLocationEmpty(bdLocation)) || time >= MAX_LOCATION_TIMES) {
            JsonObject data = new JsonObject();
            data.addProperty("key", "r1_position");
            JsonObject value = new JsonObject();
            data.add("data", value);
            value.addProperty("date", System.currentTimeMillis());
            value.addProperty("mac", getMacAddr());
            value.addProperty("latitude", bdLocation.getLatitude());
            value.addProperty("longitude", bdLocation.getLongitude());
            value.addProperty("city", bdLocation.getCity());
            value.addProperty("province", bdLocation.getProvince());
            Log.d(TAG, "resolveBDLocation: data = " + data + " time is " + time);
            msgCenter.sendMessage(33554432, 6, 0, ParcelableUtil.obtain(data.toString()));
            // Stopping the client here ends the request once a report has been sent.
            LocationUtil.getInstance(context).stopLocationClient();
        } else {
            time++;
            if (time == MAX_LOCATION_TIMES) {
                LocationUtil.getInstance(context).stopLocationClient();
                Log.d(TAG, "resolveBDLocation: time exceed max stop client");
            }
        }

    }

    String getMacAddr() {
        BufferedReader reader = null;
        String wifiAddr = "";
        try {
            reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            String line;
            // Returns the first non-empty line, trimmed; blank lines are skipped, and end of file
            // or a read error leaves the empty string.
            for (; ; ) {
                line = reader.readLine();
                if (!TextUtils.isEmpty(line)) {
                    wifiAddr = line.trim();
                    break;
                }
                if (line == null) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "getMacAddr: e = " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ee) {
                    Log.d(TAG, "getMacAddr: e = " + ee.toString());
                }
            }
        }
        return wifiAddr;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        time = 0;
        // The manager is looked up once per receiver instance, from the application context.
        if (msgCenter == null) {
            msgCenter = (MessageDispatchManager) context.getApplicationContext()
                    .getSystemService("msgcenter");
        }

        if (ACTION_REPORT_LOCATION.equals(intent.getAction())) {
            LocationUtil.getInstance(context).startLocationClient(new LocationUtil.LocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    resolveBDLocation(bdLocation);
                }
            });
        }
    }
}
