/*
 * Chooses the MQTT host, port and SSL flag once, in a static initializer that runs on the class's
 * first use, from the ota_enviro_model key of otaprop.txt on external storage. Other code reads
 * the three public static fields afterwards.
 */
package com.quarinor.speaker.systemtool;

import android.os.Environment;
import android.util.Log;

/**
 * mqtt server 根据配置文件区分不同环境切换
 * /sdcard/otaprop.txt
 * 字段 ota_enviro_model
 * 0:正式环境地址release.broker.example 端口8883  ssl:true
 * 1:测试环境地址dev.broker.example 端口61613 ssl false
 * 2:仿真环境地址staging.broker.example 端口8883 ssl true
 * 3:本地环境地址172.31.34.34 端口61613 ssl false
 * 其他值或为空时使用正式环境
 */

public class MqttBuildConfig {

  /**
   * These initial values are always overwritten, since every branch of the static block assigns
   * all three fields.
   */
  static public  boolean mqtt_ssl = false;
  static public int mqtt_port = 8883;
  static public  String mqtt_host = "release.broker.example";
  static private final int MQTT_NO_SSL_PORT_DEV =61613;
  static private final int MQTT_SSL_PORT_TEST =8883;
  static private final int MQTT_SSL_PORT_RELEASE =8883;
  static private final String MQTT_HOST_DEV = "dev.broker.example";
  static private final String MQTT_HOST_RELEASE = "release.broker.example";
  static private final String MQTT_HOST_TEST = "staging.broker.example";
  static private final String TAG = "MqttBuildConfig";
  static private String localfilepath;

  static {
	  // Must be assigned before getlocalFile is called on the next line, or the path read would be
	  // null.
	  localfilepath = Environment.getExternalStorageDirectory() +  "/otaprop.txt";
	  String filepath = getlocalFile();
      String ota_enviro_model = PropertiesHelper.readValue(filepath, "ota_enviro_model");
      Log.d(TAG, "filepath = " + filepath+ " ota_enviro_model = " + ota_enviro_model);
      // A missing or empty value picks the release host with SSL on port 8883, as does any value
      // other than 0 to 3. For example, 1 gives the dev host without SSL on port 61613, and 2
      // gives the test host with SSL on port 8883.
      if(ota_enviro_model == null || ota_enviro_model.isEmpty()){
          mqtt_ssl = true;
          mqtt_host = MQTT_HOST_RELEASE;
          mqtt_port = MQTT_SSL_PORT_RELEASE;
      } else  {
    	  if(ota_enviro_model.equals("0")) {
          	  mqtt_ssl = true;
              mqtt_host = MQTT_HOST_RELEASE;
	          mqtt_port = MQTT_SSL_PORT_RELEASE;
    	  }else if (ota_enviro_model.equals("1")){
           	  mqtt_ssl = false;
              mqtt_host =  MQTT_HOST_DEV;
              mqtt_port = MQTT_NO_SSL_PORT_DEV;
    	  }else if (ota_enviro_model.equals("2")){
           	  mqtt_ssl = true;
              mqtt_host =  MQTT_HOST_TEST;
              mqtt_port = MQTT_SSL_PORT_TEST;
    	  }else if (ota_enviro_model.equals("3")){
              mqtt_ssl = false;
              mqtt_host =  "172.31.34.34";
              mqtt_port = MQTT_NO_SSL_PORT_DEV;
    	  }else{
       	  	  mqtt_ssl = true;
              mqtt_host =  MQTT_HOST_RELEASE;
              mqtt_port = MQTT_SSL_PORT_RELEASE;
    	  }
      }
      
      Log.d(TAG, " mqtt_ssl = " + mqtt_ssl + "mqtt_host = " + mqtt_host + " mqtt_port = " + mqtt_port);
  }
  
  public static String getlocalFile(){
      Log.d(TAG, "getlocalFile = " + localfilepath);
	  return localfilepath;
  }
}
