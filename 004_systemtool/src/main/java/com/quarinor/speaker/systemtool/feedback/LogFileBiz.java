/*
 * Uploads device log files to a feedback server and asks the server which log files it holds for a
 * device. Each public request builds a URL from the current host, identifies the device by the MAC
 * address read from the wlan0 address file plus a sequence number, and passes the request to
 * HttpUtils. The caller's callback is wrapped in one that parses the server's JSON body. A
 * "status" of 200 becomes onSuccess with parsed data, and any other status becomes onFailed with
 * that status and the server's message. Failures detected before any request report -1 for a
 * missing file or -2 for a JSON error.
 */
package com.quarinor.speaker.systemtool.feedback;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogFileBiz {

    private static final String TAG = "LogFileBiz";
    /**
     * The host is read each time a request URL is built, so a setHostUrl call affects only
     * requests started afterwards; volatile makes a value set on one thread visible when a request
     * is built on another.
     */
    private static volatile String sUrlHost = "https://r1feedback.speaker.example";

    /**
     * 获取文件MD5
     */
    private static String getFileMd5(File logFile) {
        String ret = null;

        // Returns null when the file is null, not a regular file, or missing, and also when
        // opening or hashing throws; the exception is printed and swallowed, so callers only see
        // null.
        if (logFile != null && logFile.isFile() && logFile.exists()) {
            try (FileInputStream in = new FileInputStream(logFile)) {
                ret = getMD5ByInputStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 计算MD5
     */
    private static String getMD5ByInputStream(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
        StringBuffer hexString = new StringBuffer();
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        byte[] buffer = new byte[1024];
        int len;
        // Hashes in 1024-byte chunks so a large log is never loaded whole; only the first len
        // bytes of each read enter the digest, because the last read is usually partial.
        while ((len = inputStream.read(buffer)) != -1) {
            md5.update(buffer, 0, len);
        }

        byte[] result = md5.digest();
        //将result的每个字节以两位16进制输出
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces a three-digit hex string whose first digit is dropped, keeping
            // leading zeros: byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
            // "ff".
            hexString.append(Integer.toString((result[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    private static String getMac() {
        String str = "";
        String macString = "";
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        try {
            // When the wlan0 address file cannot be opened, an empty string is returned at once.
            inputStreamReader = new FileReader("/sys/class/net/wlan0/address");
        } catch (IOException e) {
            e.printStackTrace();
            return macString;
        }

        try {
            bufferedReader = new BufferedReader(inputStreamReader);
            // Skips empty lines and keeps the first non-empty one, trimmed; TextUtils.isEmpty
            // treats null as empty, so end of file falls through to the null check and ends the
            // loop with "" still held.
            while (true) {
                str = bufferedReader.readLine();
                if (!TextUtils.isEmpty(str)) {
                    macString = str.trim();
                    break;
                }
                if (str == null) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps.
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return macString;
    }

    /**
     * 查看日志文件信息
     *
     * @param order_number mac地址一样，按顺序编号
     */
    public static void queryLogFileInfo(int order_number, final RequestCallback<List<LogFileInfo>> callback) {
        // The MAC file is read on the caller's thread before the request is handed to HttpUtils.
        String mac = getMac();

        queryLogFileInfo(mac, order_number, callback);
    }

    /**
     * 查看日志文件信息
     *
     * @param mac          mac地址
     * @param order_number mac地址一样，按顺序编号
     */
    public static void queryLogFileInfo(String mac, int order_number, final RequestCallback<List<LogFileInfo>> callback) {
        String url = sUrlHost + "/v1/common/file/query_file_info";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mac", mac);
            // The number is sent as a JSON string, so 3 goes out as "3".
            jsonObject.put("order_number", String.valueOf(order_number));
        } catch (JSONException e) {
            // onStart is called before onFailed so a caller that expects a start followed by a
            // result still gets both calls.
            if (callback != null) {
                callback.onStart();
                callback.onFailed(-2, "json error:" + e.toString());
            }
            return;
        }

        // Forwards start and failure unchanged and turns the raw response text into a list; with a
        // null caller callback, the response is not parsed at all.
        RequestCallback<String> requestCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailed(errorCode, errorMsg);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // This is the "status" field of the body; if it is absent, optInt gives 0,
                        // which leads to onFailed(0, message).
                        int status = jsonObject.optInt("status");
                        String message = jsonObject.optString("message");
                        if (status == 200) {
                            List<LogFileInfo> logFileInfoList = new ArrayList<>();

                            JSONArray results = jsonObject.optJSONArray("result");
                            // A missing or empty result array still ends in onSuccess with an
                            // empty list.
                            if (results != null && results.length() > 0) {
                                for (int i = 0; i < results.length(); i++) {
                                    // getJSONObject throws for an element that is not an object,
                                    // which fails the whole query with -2 and delivers no partial
                                    // list.
                                    JSONObject fileInfoJson = results.getJSONObject(i);

                                    LogFileInfo logFileInfo = new LogFileInfo();
                                    logFileInfo.setMac(fileInfoJson.optString("mac"));
                                    logFileInfo.setOrderNumber(fileInfoJson.optInt("order_number"));
                                    logFileInfo.setFileUrl(fileInfoJson.optString("file_url"));
                                    logFileInfo.setFileName(fileInfoJson.optString("file_name"));
                                    logFileInfo.setFileMd5(fileInfoJson.optString("file_md5"));
                                    logFileInfo.setFileSize(fileInfoJson.optLong("file_size"));
                                    // The server gives seconds and Date takes milliseconds, so
                                    // 1500 becomes 1500000 ms; a missing field gives 0.
                                    logFileInfo.setCreateTime(new Date(fileInfoJson.optLong("create_time") * 1000));
                                    logFileInfo.setUpdateTime(new Date(fileInfoJson.optLong("update_time") * 1000));

                                    logFileInfoList.add(logFileInfo);
                                }
                            }
                            callback.onSuccess(logFileInfoList);
                        } else {
                            callback.onFailed(status, message);
                        }
                    } catch (JSONException e) {
                        callback.onFailed(-2, "json parse failed." + e.toString());
                    }
                }
            }
        };
        HttpUtils.doPost(url, jsonObject.toString(), requestCallback);
    }

    /**
     * 设置host地址
     */
    public static void setHostUrl(String hostUrl) {
        // The value is prefixed directly to paths starting with "/", so it should not end with a
        // slash or the URL gets "//".
        sUrlHost = hostUrl;
    }

    /**
     * 上传文件
     *
     * @param logFile      日志文件
     * @param order_number mac地址一样，按顺序编号
     */
    public static void upload(File logFile, int order_number, RequestCallback<String> callback) {
        // fileMd5 is null when hashing failed and is passed on unchanged.
        String fileMd5 = getFileMd5(logFile);
        String mac = getMac();

        upload(logFile, fileMd5, mac, String.valueOf(order_number), callback);
    }

    /**
     * 上传文件
     *
     * @param logFile      日志文件
     * @param fileMd5      文件MD5校验值
     * @param mac          终端的MAC地址
     * @param order_number mac地址一样，按顺序编号
     */
    public static void upload(File logFile, String fileMd5, String mac, String order_number, final RequestCallback<String> callback) {
        // Repeats the existing-file check so a bad file is reported as -1, with onStart before
        // onFailed as in the query path.
        if (logFile == null || (!logFile.isFile()) || (!logFile.exists())) {
            if (callback != null) {
                callback.onStart();
                callback.onFailed(-1, "file not exist.");
            }
            return;
        }

        Log.d(TAG, "upload() logFile=" + logFile.getAbsolutePath() + ", fileMd5=" + fileMd5 + ", mac=" + mac + ", orderNumber=" + order_number);

        String url = sUrlHost + "/v1/common/file/upload_file";

        // The MAC, sequence number and hash travel as parameters next to the file itself.
        Map<String, String> params = new HashMap<>();
        params.put("mac", mac);
        params.put("order_number", order_number);
        params.put("file_md5", fileMd5);

        RequestCallback<String> requestCallback = new RequestCallback<String>() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailed(errorCode, errorMsg);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.optInt("status");
                        String message = jsonObject.optString("message");
                        if (status == 200) {
                            // Unlike the opt methods, getJSONObject throws when "result" is
                            // missing, which is reported as -2; a missing file_url inside it
                            // yields an empty string.
                            jsonObject = jsonObject.getJSONObject("result");

                            String fileUrl = jsonObject.optString("file_url");

                            callback.onSuccess(fileUrl);
                        } else {
                            callback.onFailed(status, message);
                        }
                    } catch (JSONException e) {
                        callback.onFailed(-2, "json parse failed." + e.toString());
                    }
                }
            }
        };
        HttpUtils.upload(url, logFile, params, requestCallback);
    }

}
