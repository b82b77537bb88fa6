/*
 * Holds command codes 1 to 6 and their parameter codes. Parameter values reuse 1 to 3, so one
 * number has several names: PAR_SET_MOD, PAR_ENABLE_PKG, PAR_OTA_USER and PAR_MOD_USER are all 1.
 */
package com.quarinor.speaker.systemtool.bt.ble;

public interface CmdConst {
    final int CMD_SET_MOD = 1;
    final int CMD_SET_FACTORYRESET = 2;
    final int CMD_DO_REBOOT = 3;
    final int CMD_GET_HOSTIP = 4;
    final int CMD_ENABLE_PACKAGE = 5;
    final int CMD_GET_VERSION = 6;
    final int PAR_SET_MOD = 1;
    final int PAR_SET_OTA = 2;
    final int PAR_ENABLE_PKG = 1;
    final int PAR_DISABLE_PKG = 2;
    final int PAR_OTA_USER = 1;
    final int PAR_OTA_FACTORY = 2;
    final int PAR_MOD_USER = 1;
    final int PAR_MOD_FACTORY = 2;
    final int PAR_MOD_AGEING = 3;
}
