/*
 * Holds shared string keys: the global setting that stores the echo scene and two broadcast action
 * names.
 */
package com.quarinor.speaker.systemtool;

public class Config {

  public static final String SETTINGS_GLOBAL_ECHO_SCENE = "echo_scene_for_interrupt";
  public static final String ACTION_SETTINGS_SCENE_CHANGED = "com.quarinor.speaker.intent.action.settings_scene_changed";
  public static final String ACTION_BLUETOOTH_DEVICE_BONDED = "com.quarinor.speaker.intent.action.bluetooth_device_bonded";

}
