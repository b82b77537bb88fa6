/*
 * Keeps one process-wide location client that asks for a position every five minutes in
 * battery-saving mode with addresses. It caches the latest fix and forwards each fix to at most
 * one listener. startLocationClient begins updates and sets that listener; stopLocationClient ends
 * them.
 */
package com.quarinor.speaker.systemtool;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * baidu定位工具
 */
public class LocationUtil {

  /**
   * Volatile so the double-checked creation in getInstance publishes a fully built instance to
   * other threads.
   */
  private static volatile LocationUtil INSTANCE;
  private LocationClient client;
  private BDLocation location;
  private LocationListener listener;
  /**
   * 5 × 60 × 1000 = 300000 ms, passed as the scan span.
   */
  private int INTERVAL = 5 * 60 * 1000;

  private LocationUtil(Context context) {
    // Holds the application context, not the caller's, since the singleton lives for the whole
    // process.
    client = new LocationClient(context.getApplicationContext());
    initOption();
  }

  public static LocationUtil getInstance(Context context) {
    if (INSTANCE == null) {
      synchronized (LocationUtil.class) {
        if (INSTANCE == null) {
          INSTANCE = new LocationUtil(context);
        }
      }
    }
    return INSTANCE;
  }

  private void initOption() {
    LocationClientOption option = new LocationClientOption();
    option.setCoorType("gcj02");// 返回的定位结果坐标类型为gcj02
    option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
    option.setIsNeedAddress(true);
    option.setScanSpan(INTERVAL);// 设置发起定位请求的间隔时间为5分钟
    client.setLocOption(option);
    BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
      @Override
      public void onReceiveLocation(BDLocation bdLocation) {
        location = bdLocation;
        if (listener != null) {
          listener.onReceiveLocation(bdLocation);
        }
      }
    };
    client.registerLocationListener(locationListener); // 注册监听函数
  }

  /**
   * Null until the first callback arrives; stopping keeps the last cached fix.
   */
  public BDLocation getLoacation() {
    return location;
  }

  /**
   * 开启定位
   */
  public void startLocationClient(LocationListener listener) {
    if (!client.isStarted()) {
      client.start();
    }
    // Replaces any earlier listener even when the client was already running, so only the latest
    // caller is notified.
    this.listener = listener;
  }

  /**
   * 停止定位
   */
  public void stopLocationClient() {
    if (client.isStarted()) {
      client.stop();
    }
    this.listener = null;
  }

  public interface LocationListener {

    void onReceiveLocation(BDLocation bdLocation);
  }

}
