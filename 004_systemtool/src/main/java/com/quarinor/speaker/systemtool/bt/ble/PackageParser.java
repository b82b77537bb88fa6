/*
 * Decodes hex-encoded packets and runs the device actions they request: setting the system mode or
 * OTA flag, factory reset, reboot, enabling or disabling a fixed package, and sending back the
 * host IP or build version. parserPackage is the entry point. It stores the caller's Context in
 * mContext, which every action using PackageManager, PowerManager or RecoverySystem needs, so
 * those methods only work after a parserPackage call. Command blocks go from parserPackage to
 * parserCommand, which dispatches on their first byte to handlers that read length-prefixed
 * parameter records. Replies go out through the service's sendString.
 */
package com.quarinor.speaker.systemtool.bt.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;

import com.quarinor.speaker.systemtool.PropertiesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

public class PackageParser {
    private static String TAG = "fxbtfactorytool PackageParser";
    private static final String PACKAGE_NAME_UNISOUND = "com.quarinor.speaker.device";
    /**
     * Set on each parserPackage call and null before the first one.
     */
    private Context mContext = null;
    private BleToolService mBleToolService = null;

    public PackageParser(BleToolService service) {
        mBleToolService = service;
    }

    /**
     * Polls the app's enabled state. While it is not disabled, it requests disabling and waits 200
     * ms, for at most 5 attempts, and returns as soon as the state reads disabled. An interrupt
     * ends the loop early.
     */
    private void disablePackage(String pkg) {
        int retry = 5;
        int old_activated = 1;
        long sleepTime = 200;

        Log.d(TAG, "disable application, pkg=  " + pkg);
        try {
            PackageManager packageManager = mContext.getPackageManager();
            while (retry > 0) {
                old_activated = packageManager.getApplicationEnabledSetting(pkg);
                if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != old_activated) {
                    Log.d(TAG, "disable application, pkg=  " + pkg);
                    retry--;
                    packageManager.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    Thread.sleep(sleepTime);
                } else {
                    break;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same retry loop as disablePackage but aims for the enabled state. After each enable
     * request it also starts a fixed activity as a new task, so up to 5 launches can happen if the
     * state is slow to change.
     */
    private void enabblePackage(String pkg) {
        int retry = 5;
        int old_activated = 0;
        long sleepTime = 200;

        Log.d(TAG, "enable application, pkg=  " + pkg);
        try {
            PackageManager packageManager = mContext.getPackageManager();
            while (retry > 0) {
                old_activated = packageManager.getApplicationEnabledSetting(pkg);
                if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != old_activated) {
                    Log.d(TAG, "enable application, pkg=  " + pkg);
                    retry--;
                    packageManager.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);


                    Intent intent= new Intent();
                    ComponentName launcherName =new ComponentName("com.unisound.ant.platform.hardware",
                            "com.unisound.ant.platform.hardware.ui.MainActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(launcherName);
                    mContext.startActivity(intent);
                    Thread.sleep(sleepTime);
                } else {
                    break;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private String getHostIP() {

        String hostIp = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (hostIp == null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    ia = ias.nextElement();
                    if (ia instanceof Inet6Address) {
                        Log.d(TAG, "ip6:" + ia.getHostAddress());
                        continue;    // skip ipv6
                    }
                    String ip1 = ia.getHostAddress();
                    Log.d(TAG, "ip:" + ip1);
                    if ("127.0.0.1".equals(ip1))
                        continue;
                    hostIp = ia.getHostAddress();
                    break;
                }
            }
        } catch (SocketException e) {
            Log.d(TAG, "SocketException");
            e.printStackTrace();
        }

        return hostIp;
    }

    /**
     * Passes mode as a 32-bit integer argument to transaction 1 of a system service through the
     * shell service command, then runs sync to flush file system buffers. waitFor makes both
     * processes finish before this returns.
     */
    private void doSetMode(int mode) {
        Log.d(TAG, "do mode : " + mode);
        try {
            Runtime.getRuntime().exec("service call FXSystemPrivate 1 i32 " + mode).waitFor();
            Runtime.getRuntime().exec("sync").waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doSetFactoryReset() {

    }

    /**
     * Sends every getprop output line that contains ro.build.version.incremental, unchanged, so
     * the reply is the whole getprop line with key and value, not only the value.
     */
    private void doGetVersion() {
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
            String temp;
            while ((temp = input.readLine()) != null) {
                if (temp.contains("ro.build.version.incremental")) {
                    mBleToolService.sendString(temp);
                }
            }
            process.waitFor();

            inputStream.close();
            input.close();
            process.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores mode as the ota_byRouter entry of a properties file on external storage, keeping its
     * other entries, then runs sync.
     */
    private void doSetOta(int mode) {
        Log.d(TAG, "set ota mode to:" + mode);
        PropertiesHelper.writeProperties("/sdcard/otaprop.txt",
                "ota_byRouter",
                String.valueOf(mode));

        try {
            Runtime.getRuntime().exec("sync").waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends null through the service when getHostIP found no IPv4 address.
     */
    private void doGetHostIp() {
        String ip = getHostIP();
        mBleToolService.sendString(ip);
    }

    /**
     * Requests a reboot with an empty reason string; failures such as a SecurityException are only
     * printed.
     */
    private void rebootSystem() {
        try{
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            pm.reboot("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first byte of a command block selects the action. The buffer, now positioned after that
     * byte, goes to the handlers that need parameters. Unknown codes are ignored.
     */
    private void parserCommand(byte[] cmdBuffer) {
        byte cmd;
        ByteBuffer buffer = ByteBuffer.wrap(cmdBuffer).order(ByteOrder.LITTLE_ENDIAN);

        cmd = buffer.get();
        Log.d(TAG, "parser cmd:" + cmd);
        switch (cmd) {
            case CmdConst.CMD_SET_MOD:
                handleSetModeCmd(buffer);
                break;
            case CmdConst.CMD_SET_FACTORYRESET:
                handleSetFactoryReset(buffer);
                break;
            case CmdConst.CMD_DO_REBOOT:
                rebootSystem();
                break;
            case CmdConst.CMD_GET_HOSTIP:
                doGetHostIp();
                break;
            case CmdConst.CMD_ENABLE_PACKAGE:
                handleEnablePkgCmd(buffer);
                break;
            case CmdConst.CMD_GET_VERSION:
                doGetVersion();
                break;
            default:
                break;
        }
    }

    /**
     * Reads records made of a length byte, a parameter byte, then len - 1 value bytes, until at
     * most 2 bytes remain; the value bytes are only logged. len counts the parameter byte plus the
     * value, so it must be at least 1. Each enable or disable record acts on the same fixed
     * package, so repeated records repeat the action.
     */
    private void handleEnablePkgCmd(ByteBuffer buffer) {
        int len;
        byte[] value;
        int parameter;
        while (true)
        {
            // With the stop at 2 remaining bytes, a final record with an empty value (len 1, two
            // bytes in all) is never read.
            if (buffer.remaining() <= 2)
                break;
            len = buffer.get();
            parameter = buffer.get();
            Log.d(TAG, " len:" + len + " parameter:" + parameter);

            value = new byte[len - 1];
            buffer.get(value, 0, len - 1);
            for (int i = 0; i < value.length; i++) {
                Log.d(TAG, "value[" + i + "]:" + value[i]);
            }

            if (parameter == CmdConst.PAR_ENABLE_PKG) {
                enabblePackage(PACKAGE_NAME_UNISOUND);
            } else if (parameter == CmdConst.PAR_DISABLE_PKG) {
                disablePackage(PACKAGE_NAME_UNISOUND);
            }
        }
    }

    /**
     * Uses the same record layout as handleEnablePkgCmd and reads only value[0]. For the mode
     * parameter, the user, factory and ageing constants become modes 0, 1 and 2; for the OTA
     * parameter, factory becomes 1 and user becomes 0. Example: bytes 02, PAR_SET_MOD,
     * PAR_MOD_FACTORY give len 2, a one-byte value and doSetMode(1).
     */
    private void handleSetModeCmd(ByteBuffer buffer) {
        int len;
        int parameter;
        byte[] value;
        while (true)
        {
            if (buffer.remaining() <= 2)
                break;
            len = buffer.get();
            parameter = buffer.get();
            Log.d(TAG, " len:" + len + " parameter:" + parameter);

            value = new byte[len - 1];
            buffer.get(value, 0, len - 1);
            for (int i = 0; i < value.length; i++) {
                Log.d(TAG, "value[" + i + "]:" + value[i]);
            }

            if (parameter == CmdConst.PAR_SET_MOD) {
                if (value[0] == CmdConst.PAR_MOD_USER) {
                    doSetMode(0);
                } else if (value[0] == CmdConst.PAR_MOD_FACTORY) {
                    doSetMode(1);
                } else if (value[0] == CmdConst.PAR_MOD_AGEING) {
                    doSetMode(2);
                } else {
                    Log.w(TAG, "set to not define mode!!");
                }

            } else if (parameter == CmdConst.PAR_SET_OTA) {
                if (value[0] == CmdConst.PAR_OTA_FACTORY) {
                    doSetOta(1);
                } else if (value[0] == CmdConst.PAR_OTA_USER) {
                    doSetOta(0);
                } else {
                    Log.w(TAG, "set to not define ota mode!!");
                }
            } else {
                Log.w(TAG, "set to not define parameter!!");
            }
        }
    }

    /**
     * Ignores the buffer: the command byte alone starts a user-data wipe and reboot through
     * RecoverySystem, which needs mContext.
     */
    private void handleSetFactoryReset(ByteBuffer buffer) {
        Log.w(TAG, "do factory reset!!");

        try {
            RecoverySystem.rebootWipeUserData(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs data blocks; parserPackage consumes their bytes, but nothing interprets them.
     */
    private void parserData(byte[] dataBuffer) {
        Log.d(TAG, "parser data!!");
    }

    /**
     * rawData holds two hex digits per byte, so its length must be even; for example "53" becomes
     * byte 0x53. The first four bytes form a header of sync, type, sequence and check values that
     * is logged but never verified. After the header come blocks, each prefixed by a one-byte
     * length.
     */
    public void parserPackage(Context context, String rawData) {
        mContext = context;

        // hex string to bytes
        byte[] dataBuffer = new byte[rawData.length() / 2];
        for (int i = 0; i < rawData.length(); i += 2) {
            dataBuffer[i / 2] = (byte) Integer.parseInt(rawData.substring(i, i + 2), 16);
        }

        int syncByte;
        int pkgType;
        int sequenceNum;
        byte checkNum;
        int length;

        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer).order(ByteOrder.LITTLE_ENDIAN);
        // The header needs at least 4 bytes; a shorter packet throws BufferUnderflowException,
        // which is not caught here.
        syncByte = buffer.get();
        pkgType = buffer.get();
        sequenceNum = buffer.get();
        checkNum = buffer.get();

        // Masking with 0xff shows sync and type as 0..255, while sequence and check print as
        // signed bytes.
        Log.d(TAG, "syncByte:" + (syncByte & 0xff) + " pkgType:" + (pkgType & 0xff) + " serialNum:" + sequenceNum + " crcValue:" + checkNum);
        // Stops when 2 or fewer bytes remain or a length byte of 0 appears. For types 83 and 86
        // each block is read in full and passed on; for any other type the block is skipped.
        // pkgType comes from the header, so every block in a packet is handled the same way.
        while (true)
        {
            if (buffer.remaining() <= 2) {
                break;
            }
            byte[] fileBuff;
            length = buffer.get();
            Log.d(TAG, "length:" + length);
            if (length == 0) {
                break;
            }
            switch (pkgType) {
                case 83:
                    Log.d(TAG, "cmd package!!");
                    fileBuff = new byte[length];
                    buffer.get(fileBuff, 0, length);
                    parserCommand(fileBuff);
                    // already consumed, nothing to skip
                    length = 0;
                    break;
                case 86:
                    Log.d(TAG, "data package!!");
                    fileBuff = new byte[length];
                    buffer.get(fileBuff, 0, length);
                    parserData(fileBuff);
                    length = 0;
                    break;
                case 84:
                case 85:
                default:
                    break;
            }
            // Moves past the block without reading it; a length beyond the remaining bytes makes
            // position throw IllegalArgumentException.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }

        }
    }
}
