/*
 * Stand-in for Baidu's location SDK, which isn't served, and for the positioning that the speaker
 * and Baidu's service do: a fix reaches the listeners of started clients only when the host side
 * (a test, standing for the positioning) hands one in through deliverFix.
 */
package com.baidu.location;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final List<LocationClient> sStarted = new CopyOnWriteArrayList<>();

    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        sStarted.add(this);
    }

    public void stop() {
        sStarted.remove(this);
    }

    public boolean isStarted() {
        return sStarted.contains(this);
    }

    /** The host side's positioning: hands a fix to the listeners of every started client. */
    public static void deliverFix(BDLocation location) {
        for (LocationClient client : sStarted) {
            for (BDAbstractLocationListener listener : client.mListeners) {
                listener.onReceiveLocation(location);
            }
        }
    }
}
