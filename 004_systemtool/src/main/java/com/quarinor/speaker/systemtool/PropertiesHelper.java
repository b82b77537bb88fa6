/*
 * Reads and updates key-value files in java.util.Properties format through static helpers that
 * each open, use and close their own streams, so calls share no state and can come in any order.
 * Failures are printed or logged rather than thrown, so callers get no error signal beyond the
 * empty string from readValue.
 */
package com.quarinor.speaker.systemtool;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesHelper {

  private static final String TAG = PropertiesHelper.class.getSimpleName();

  /**
   * Logs every key and its value joined with no separator between them; a missing or unreadable
   * file only prints a stack trace.
   */
  public static void readProperties(String filePath) {
    Properties props = new Properties();
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(filePath));
      props.load(in);
      Enumeration en = props.propertyNames();
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        String property = props.getProperty(key);
        Log.i(TAG, key + property);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the value for key, or an empty string when the key is absent, the file can't be opened
   * or loading fails; callers cannot tell these cases apart.
   */
  public static String readValue(String filePath, String key) {
    Properties props = new Properties();
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(filePath));
      if (in == null) {
        return "";
      }
      props.load(in);
      String value = props.getProperty(key, "");

      Log.i(TAG, "key:" + key + "   " + "value:" + value);
      return value;

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return "";
  }

  /**
   * Rewrites the whole file: it loads all existing entries, sets or replaces one key, then stores
   * everything back under a header comment, so other keys survive. A missing file is created first
   * so the load sees an empty set instead of failing.
   */
  public static void writeProperties(String filePath, String keyname, String keyvalue) {

    InputStream is = null;
    OutputStream os = null;
    Properties props = new Properties(); // 属性集合对象

    try {
      File file = new File(filePath);
      if (!file.exists()) {
        file.createNewFile();
      }
      is = new FileInputStream(filePath);
      props.load(is); // / 将属性文件流装载到Properties对象中
      // Opening the output stream truncates the file, so this must come after load has read the
      // old contents; swapping the two steps would lose every existing entry.
      os = new FileOutputStream(filePath);
      props.setProperty(keyname, keyvalue);
      // 将Properties集合保存到流中
      props.store(os, "Update '" + keyname + "' value");
      os.flush();

    } catch (IOException e) {
      Log.e(TAG, "Visit " + filePath + " for updating " + keyname + " value error");
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }
}
