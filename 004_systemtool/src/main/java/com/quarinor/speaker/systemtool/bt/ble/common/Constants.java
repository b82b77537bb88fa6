/*
 * Holds the default wait, in milliseconds, for DeviceInfoUtils.getUdid().
 */
package com.quarinor.speaker.systemtool.bt.ble.common;

public class Constants {
    
    /**获取data信息的时候等待超时时间*/
    public static final long RETRIVE_DATA_TIMEOUT_MILLS = 20000;
}
