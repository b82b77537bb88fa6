/*
 * Works out once whether the app runs in develop, test or product mode and caches the answer in
 * the static envType. It reads the last env=N line from a property file. The copy on external
 * storage wins over the app's internal copy. When neither file exists, it writes an internal file
 * containing env=2 and answers PRODUCT. Any read or parse problem also ends in PRODUCT.
 */
package com.quarinor.speaker.airskill.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.quarinor.speaker.airskill.log.KLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AppEnv {
    private static final String TAG = "AppEnv";

    public enum EnvType {
        DEVELOP,
        TEST,
        PRODUCT
    }

    /**
     * Null only until the first call. Every path through getEnvType assigns a value, so later
     * calls skip the file work.
     */
    private static EnvType envType = null;

    /**
     * 获取执行环境
     *
     * @return 测试环境，线上环境，开发环境
     */
    @SuppressLint("SdCardPath")
    public static EnvType getEnvType() {
        if (null == envType) {
            File internalPropFile = new File("/data/data/com.quarinor.speaker.airskill/files/iotprop.txt");
            File externalPropFile = new File("/sdcard/iotprop.txt");

            // With no file present, the default file is written for later process starts. If that
            // write fails, the error is only logged and PRODUCT is still returned.
            if (!(internalPropFile.exists() || externalPropFile.exists())) {  //生产环境，再创建一个配置文件
                BufferedWriter w = null;
                try {
                    w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(internalPropFile)));
                    w.write("# develop:0 test:1 product:2\r\nenv=2");
                } catch (Exception e) {
                    KLog.e(TAG, e);
                } finally {
                    if (null != w) {
                        try {
                            w.close();
                        } catch (IOException e) {
                        }
                    }
                }
                envType = EnvType.PRODUCT;
                return envType;
            }

            // This default is set before parsing, so a file with no usable env line, or an I/O
            // error partway through, still yields PRODUCT.
            envType = EnvType.PRODUCT;
            BufferedReader br = null;
            try {
                // When both files exist, the external one is read and the internal one is ignored.
                br = new BufferedReader(new InputStreamReader(externalPropFile.exists() ? new FileInputStream
                    (externalPropFile) : new FileInputStream(internalPropFile)));
                String line;
                while ((line = br.readLine()) != null) {
                    // This skips blank lines and the "# develop:0 test:1 product:2" header, which
                    // contains no '='.
                    if (line.trim().length() == 0 || !line.contains("=")) {
                        continue;
                    }
                    // "env=1" splits into ["env","1"]. "env=" yields only ["env"], because
                    // trailing empty strings are dropped, so the length check skips it. " env = 1"
                    // still matches, since both parts are trimmed.
                    String[] kv = line.trim().split("=");
                    if (null == kv || kv.length < 2 || TextUtils.isEmpty(kv[0]) || !kv[0].trim().equals("env")) {
                        continue;
                    }
                    if (TextUtils.isEmpty(kv[1]) || kv[1].trim().length() == 0) {
                        continue;
                    }

                    // A non-numeric value such as "env=abc" leaves this at 2, which maps to
                    // PRODUCT.
                    int env = 2;
                    try {
                        env = Integer.parseInt(kv[1].trim());
                    } catch (Exception e) {
                    }

                    // 后出现的 env 配置覆盖前面的
                    switch (env) {
                        case 0:
                            envType = EnvType.DEVELOP;
                            break;
                        case 1:
                            envType = EnvType.TEST;
                            break;
                        // Any number other than 0 or 1, for example 2 or 7, selects PRODUCT.
                        default:
                            envType = EnvType.PRODUCT;
                            break;
                    }
                }
            } catch (Exception e) {
                KLog.e(TAG, e);
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return envType;
    }
}
