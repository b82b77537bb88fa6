/*
 * Periodically measures used and total space of /data and /sdcard on a background thread, reports
 * usage to a message dispatch system service, and starts cleanup threads that delete old logs,
 * temp files and large update files. onStartCommand posts mCheckStorageRunnable on the main-looper
 * handler, and the runnable starts a CheckStorageThread and reschedules itself every
 * mStorageCheckInterval. onCreate must run first, because it loads every threshold and interval
 * from Config and obtains the dispatch service. SharedPreferences keep the last reported usage
 * snapshot and the last time each cleanup was triggered, so the report and clean decisions persist
 * across restarts. onDestroy only cancels the pending runnable; threads already started keep
 * running.
 */
package com.quarinor.speaker.systemtool.storage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StorageMonitorService extends Service {
    private static final String TAG = "StorageMonitorService";

    private static final String SP_NAME = "systemtool_storage_monitor_sp";
    private static final String SP_CLEAN_DATA_DIR_TIME = "clean_data_dir_time";
    private static final String SP_CLEAN_SDCARD_DIR_TIME = "clean_sdcard_dir_time";
    private static final String SP_STORAGE_REPORT_INFO = "storage_report_info";
    /**
     * Filled in the static block below. The /data list is only scanned for regular files before a
     * message is sent, while the /sdcard list is purged of week-old files and also passed as a set
     * to the suffix sweep.
     */
    private static final List<String> sCleanableDataDirList = new ArrayList<>(4);
    private static final List<String> sCleanableSdcardDirList = new ArrayList<>(4);

    private static final String SDCARD_DIR = "/sdcard";
    private static final String DATA_DIR = "/data";

    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, computed in int arithmetic without overflow and then
     * widened.
     */
    private static final long OTA_FILE_LENGTH_SUM_MAX = 300 * 1024 * 1024;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; this age threshold is passed to both .temp/.log sweeps.
     */
    private static final long FILE_EXPIRED_TIME_MILLS = 1 * 60 * 60 * 1000;

    /**
     * These six values are set only in onCreate. Sizes are in MiB, ratios are fractions of total
     * space, and mCleanInterval is stored in milliseconds.
     */
    private long mStorageCheckInterval;
    private float mStorageChangedM;
    private float mStorageAlarm;
    private float mCleanUsed;
    private long mCleanInterval;
    private boolean mCleanEnable;

    /**
     * Bound to the main looper, so the runnable runs on the UI thread, and the disk scanning is
     * pushed to worker threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private MessageDispatchManager mMessageDispatchManager;
    /**
     * Each reference lets a new thread of that kind start only when the previous one is null or no
     * longer alive, so checks and cleanups never stack up.
     */
    private CheckStorageThread mCheckStorageThread;
    private CleanDataFilesThread mCleanDataFilesThread;
    private CleanSdcardFilesThread mCleanSdcardFilesThread;

    static {
        sCleanableDataDirList.add("/data/anr");
        sCleanableDataDirList.add("/data/tombstones");
        sCleanableDataDirList.add("/data/dontpanic");
        sCleanableDataDirList.add("/data/system/dropbox");

        sCleanableSdcardDirList.add(SDCARD_DIR + "/Android/data/com.quarinor.speaker.player/files/logger");
        sCleanableSdcardDirList.add(SDCARD_DIR + "/Android/data/com.quarinor.speaker.otaservice/files/logs");
        sCleanableSdcardDirList.add(SDCARD_DIR + "/com_quarinor_speaker_netctl/log");
        sCleanableSdcardDirList.add(SDCARD_DIR + "/com_quarinor_speaker_airskill/log");
    }

    private Runnable mCheckStorageRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "in mCheckStorageRunnable");
            checkStorage();
            // Removing first keeps at most one pending copy of this runnable, so the loop can't
            // fork into several parallel schedules.
            mHandler.removeCallbacks(mCheckStorageRunnable);
            mHandler.postDelayed(mCheckStorageRunnable, mStorageCheckInterval);
        }
    };

    private class CheckStorageThread extends Thread {

        @Override
        public void run() {
            try {
                long totalSpace = getSpace(DATA_DIR);
                // Bytes to MiB, e.g. 8,589,934,592 bytes / 1024 / 1024 = 8192.0.
                float totalDataSpace = (float) totalSpace / 1024 / 1024;
                float usedDataSpace = (float) (totalSpace - getAvaliableSpace(DATA_DIR)) / 1024 / 1024;
                Log.d(TAG, "/data space=" + totalDataSpace + "M, used=" + usedDataSpace + "M");

                totalSpace = getSpace(SDCARD_DIR);
                float totalSdcardSpace = (float) totalSpace / 1024 / 1024;
                float usedSdcardSpace = (float) (totalSpace - getAvaliableSpace(SDCARD_DIR)) / 1024 / 1024;
                Log.d(TAG, "/sdcard space=" + totalSdcardSpace + "M, used=" + usedSdcardSpace + "M");

                // report storage info if needed
                String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                StorageReportInfo lastReportInfo = getLastReportInfo();
                Log.d(TAG, "Last report info is " + lastReportInfo);

                StorageReportInfo currentReportInfo = new StorageReportInfo(currentDate,
                        usedDataSpace, usedSdcardSpace);
                // A report is due when no snapshot exists, the yyyyMMdd day differs, or either
                // used size moved by more than mStorageChangedM. For example, with a threshold of
                // 50, a last data value of 1000 and a current one of 1060, the difference of 60
                // triggers a report.
                boolean needReport = false;
                if (lastReportInfo == null) {
                    Log.d(TAG, "It hasn't reported before, need report.");
                    needReport = true;
                } else if (!currentReportInfo.date.equals(lastReportInfo.date)
                        || (Math.abs(
                                currentReportInfo.dataUsedM - lastReportInfo.dataUsedM) > mStorageChangedM)
                        || (Math.abs(currentReportInfo.sdcardUsedM
                                - lastReportInfo.sdcardUsedM) > mStorageChangedM)) {
                    Log.d(TAG, "It hasn't reported today, or storage changed for more than "
                            + mStorageChangedM + "M");
                    needReport = true;
                }

                // These two checks override the decision above. Because saveReportInfo is then
                // skipped, the next check compares against the same old snapshot again.
                if (Calendar.getInstance().get(Calendar.YEAR) < 2018) {
                    Log.d(TAG, "current year is below 2018, refuse reporting storage info.");
                    needReport = false;
                }

                String mac = DeviceUtils.getMacStr();
                if (TextUtils.isEmpty(mac)) {
                    Log.d(TAG, "get mac failed, refuse reporting storage info.");
                    needReport = false;
                }

                if (needReport) {
                    // Both deltas stay 0 on the first report; a positive value means usage grew
                    // since the last saved snapshot.
                    float dataChanged = 0;
                    float sdChanged = 0;
                    if (lastReportInfo != null) {
                        sdChanged = usedSdcardSpace - lastReportInfo.sdcardUsedM;
                        dataChanged = usedDataSpace - lastReportInfo.dataUsedM;
                    }

                    Log.d(TAG, "begin to get top files and dirs.");
                    // Asks for the five largest files and directories across both roots, read back
                    // under the keys "file_tops" and "dir_tops" and flattened into strings such as
                    // "[file=/path,length=123] ".
                    Map<String, List<FileInfo>> map = FileUtils
                            .getTopFilesAndDirs(Arrays.asList(new File(DATA_DIR), new File(SDCARD_DIR)), 5);

                    List<FileInfo> fileInfoList = map.get("file_tops");
                    StringBuilder sb = new StringBuilder();
                    for (FileInfo info : fileInfoList) {
                        sb.append("[file=").append(info.getFile().getAbsolutePath())
                                .append(",length=").append(info.getSize()).append("] ");
                    }
                    String topFiles = sb.toString();
                    fileInfoList = map.get("dir_tops");
                    sb = new StringBuilder();
                    for (FileInfo info : fileInfoList) {
                        sb.append("[dir=").append(info.getFile().getAbsolutePath()).append(",size=")
                                .append(info.getSize()).append("] ");
                    }
                    String topDirs = sb.toString();

                    reportStorageData(mac, totalDataSpace, usedDataSpace, totalSdcardSpace,
                            usedSdcardSpace, sdChanged, dataChanged, topFiles, topDirs);
                    // The snapshot is saved only after a report, so later deltas and thresholds
                    // are measured against the last reported values, not the last measured ones.
                    saveReportInfo(currentReportInfo);
                }

                if (!mCleanEnable) {
                    Log.d(TAG, "mCleanEnable==false, refuse cleaning files");
                } else {
                    // Cleaning starts when the used ratio exceeds mCleanUsed (e.g. 7400 / 8192 ≈
                    // 0.903 > 0.9) or the clean interval has elapsed. The clean time is saved even
                    // if a cleaner is still alive, which restarts the interval.
                    if (usedDataSpace / totalDataSpace > mCleanUsed || needCleanDataDir()) {
                        if (mCleanDataFilesThread == null || !mCleanDataFilesThread.isAlive()) {
                            mCleanDataFilesThread = new CleanDataFilesThread();
                            mCleanDataFilesThread.start();
                        }
                        saveCleanDataDirTime();
                    }

                    if (usedSdcardSpace / totalSdcardSpace > mCleanUsed || needCleanSdcardDir()) {
                        if (mCleanSdcardFilesThread == null
                                || !mCleanSdcardFilesThread.isAlive()) {
                            mCleanSdcardFilesThread = new CleanSdcardFilesThread();
                            mCleanSdcardFilesThread.start();
                        }
                        saveCleanSdcardDirTime();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    private class CleanSdcardFilesThread extends Thread {

        /**
         * Considers only regular files directly under /sdcard whose names start with "ota".
         * Nothing is removed unless their combined length exceeds the cap, and then only files
         * older than 24 hours are deleted. For example, with 200 MiB two days old and 150 MiB one
         * hour old, the total is 350 MiB and only the older file goes, so the total can stay above
         * the cap.
         */
        private void deleteOtaUpdateFiles() {
            File sdcard = new File(SDCARD_DIR);
            File[] files = sdcard.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            long sum = 0;
            List<File> otaFileList = new ArrayList<>();
            for (File file : files) {
                if (!file.isDirectory() && file.getName().startsWith("ota")) {
                    otaFileList.add(file);
                    sum += file.length();
                }
            }

            if (sum > OTA_FILE_LENGTH_SUM_MAX) {
                for (File file : otaFileList) {
                    long current = System.currentTimeMillis();
                    long diff = current - file.lastModified();
                    if (diff > 24 * 60 * 60 * 1000) {
                        boolean ret = file.delete();
                        Log.d(TAG, "delete ota file " + file.getAbsolutePath()
                                + (ret ? " SUCCESS." : " FAILED."));
                    }
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "begin to delete ota update zip files");
            deleteOtaUpdateFiles();
            Log.d(TAG, "delete ota update zip files FINISHED.");

            Log.d(TAG, "begin to delete files in cleanable directories of \"" + SDCARD_DIR
                    + "\".");
            // 3600 * 24 * 7 * 1000 = 604,800,000 ms, i.e. files older than seven days in the
            // listed directories.
            FileUtils.deleteExpiredFiles(sCleanableSdcardDirList, 3600 * 24 * 7 * 1000L);
            Log.d(TAG, "delete files in cleanable directories of \"" + SDCARD_DIR + "\" FINISHED.");

            Log.d(TAG, "begin to delete .temp/.log files in \"" + SDCARD_DIR + "\".");
            FileUtils.deleteFilesInDirWithSuffix(new File(SDCARD_DIR),
                    new HashSet<String>(sCleanableSdcardDirList),
                    new String[] {".temp", ".log"}, FILE_EXPIRED_TIME_MILLS);
            Log.d(TAG, "delete .temp/.log files in \"" + SDCARD_DIR + "\" FINISHED.");
        }
    }

    private class CleanDataFilesThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG, "check cleanable directories of \"" + DATA_DIR + "\".");
            // Stops at the first regular file in any listed directory; subdirectories alone never
            // set the flag.
            boolean hasFiles = false;
            for (String dirName : sCleanableDataDirList) {
                File dir = new File(dirName);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length != 0) {
                        for (File file : files) {
                            if (!file.isDirectory()) {
                                hasFiles = true;
                                break;
                            }
                        }
                    }
                    if (hasFiles) {
                        break;
                    }
                }
            }
            // The message is sent only when such a file exists. A failed send is caught, so the
            // suffix sweep below still runs.
            if (hasFiles) {
                Log.d(TAG, "send msg to systemtool, upload log files and delete them");
                try {
                    mMessageDispatchManager.sendMessage(1073741824, 1, 1, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "begin to delete .temp/.log files in \"" + DATA_DIR + "\".");
            // Unlike the /sdcard sweep, no directory set is passed here.
            FileUtils.deleteFilesInDirWithSuffix(new File(DATA_DIR), null,
                    new String[] {".temp", ".log"}, FILE_EXPIRED_TIME_MILLS);
            Log.d(TAG, "delete .temp/.log files in \"" + DATA_DIR + "\" FINISHED.");
        }

    }

    /**
     * Builds {"key":"r1_storage","data":{...}} and sends its string form through the dispatch
     * service. Here "date" is epoch milliseconds, unlike the yyyyMMdd string kept in the saved
     * snapshot.
     */
    private void reportStorageData(String mac, float totalDataSpace, float usedDataSpace,
            float totalSdcardSpace, float usedSdcardSpace, float sdChanged, float dataChanged,
            String topFiles, String topDirs) {
        try {
            JSONObject root = new JSONObject();
            root.put("key", "r1_storage");

            JSONObject data = new JSONObject();
            data.put("date", System.currentTimeMillis());
            data.put("mac", mac);
            data.put("sd_total_size", totalSdcardSpace);
            data.put("sd_used_size", usedSdcardSpace);
            data.put("data_total_size", totalDataSpace);
            data.put("data_used_size", usedDataSpace);
            data.put("sd_changed_size", sdChanged);
            data.put("data_changed_size", dataChanged);

            // The alarm is raised if either volume exceeds mStorageAlarm; for example, with 0.8,
            // data at 0.5 and sdcard at 0.85 gives true.
            boolean usedAlarm = (usedDataSpace / totalDataSpace) > mStorageAlarm;
            usedAlarm = usedAlarm || (usedSdcardSpace / totalSdcardSpace) > mStorageAlarm;
            data.put("used_alarm", usedAlarm);
            data.put("largest_files", topFiles);
            data.put("largest_dirs", topDirs);
            root.put("data", data);

            Log.d(TAG, "report storage data = " + root.toString());
            mMessageDispatchManager.sendMessage(33554432, 6, 0, ParcelableUtil.obtain(root.toString()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * commit() writes synchronously on the calling thread, which is the check thread, not the main
     * thread.
     */
    private void saveCleanDataDirTime() {
        getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .putLong(SP_CLEAN_DATA_DIR_TIME, System.currentTimeMillis()).commit();
    }

    private void saveCleanSdcardDirTime() {
        getSharedPreferences(SP_NAME, MODE_PRIVATE).edit()
                .putLong(SP_CLEAN_SDCARD_DIR_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * A failed put is swallowed and whatever was added is still stored. getLastReportInfo then
     * fails on the missing key and returns null, which forces a new report.
     */
    private void saveReportInfo(StorageReportInfo reportInfo) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        JSONObject json = new JSONObject();
        try {
            json.put("date", reportInfo.date);
            json.put("data_used_m", reportInfo.dataUsedM);
            json.put("sdcard_used_m", reportInfo.sdcardUsedM);
        } catch (Exception e) {

        }
        Log.d(TAG, "save storage report info = " + json.toString());
        sp.edit().putString(SP_STORAGE_REPORT_INFO, json.toString()).commit();
    }

    /**
     * Returns null when nothing is stored, the string is empty, or any field fails to parse; the
     * caller treats all three as "never reported".
     */
    private StorageReportInfo getLastReportInfo() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        String jsonStr = sp.getString(SP_STORAGE_REPORT_INFO, null);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                return new StorageReportInfo(json.getString("date"),
                        (float) json.getDouble("data_used_m"),
                        (float) json.getDouble("sdcard_used_m"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * API 18 and later use the long getters. The older branch casts block size to long before
     * multiplying, because, for example, 4096 * 2,000,000 = 8,192,000,000 would overflow an int.
     */
    private long getAvaliableSpace(String path) {
        StatFs statfs = new StatFs(path);

        if (Build.VERSION.SDK_INT >= 18) {
            return statfs.getBlockSizeLong() * statfs.getAvailableBlocksLong();
        } else {
            return (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
        }
    }

    private long getSpace(String path) {
        StatFs statfs = new StatFs(path);

        if (Build.VERSION.SDK_INT >= 18) {
            return statfs.getBlockSizeLong() * statfs.getBlockCountLong();
        } else {
            return (long) statfs.getBlockSize() * statfs.getBlockCount();
        }
    }

    /**
     * The stored value is the time cleaning was last triggered. It defaults to 0 when never saved,
     * so the first check always asks for a clean.
     */
    private boolean needCleanDataDir() {
        long lastCleanTime = getSharedPreferences(SP_NAME, MODE_PRIVATE)
                .getLong(SP_CLEAN_DATA_DIR_TIME, 0);
        long current = System.currentTimeMillis();
        return (current - lastCleanTime) > mCleanInterval;
    }

    /**
     * Same rule as needCleanDataDir, but under its own key, so the /data and /sdcard schedules
     * advance independently.
     */
    private boolean needCleanSdcardDir() {
        long lastCleanTime = getSharedPreferences(SP_NAME, MODE_PRIVATE)
                .getLong(SP_CLEAN_SDCARD_DIR_TIME, 0);
        long current = System.currentTimeMillis();
        return (current - lastCleanTime) > mCleanInterval;
    }

    private void checkStorage() {
        // Runs on the main thread; a check still in progress makes this tick a no-op rather than
        // starting a second scan.
        if (mCheckStorageThread == null || !mCheckStorageThread.isAlive()) {
            mCheckStorageThread = new CheckStorageThread();
            mCheckStorageThread.start();
        }
    }

    public static void startService(Context context, Intent intent) {
        Log.d(TAG, "startService");
        // Copies the caller's intent so setting the explicit class does not change the original.
        Intent service = new Intent(intent);
        service.setClass(context, StorageMonitorService.class);
        context.startService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and offers no binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // If this lookup yields null, the sendMessage calls fail inside their Throwable catches
        // instead of crashing the service.
        mMessageDispatchManager = (MessageDispatchManager) getSystemService("msgcenter");

        Config.load();
        mStorageCheckInterval = Config.getLong(Config.ITEM_STORAGE_CHECK_INTERVAL);
        mStorageChangedM = Config.getFloat(Config.ITEM_STORAGE_CHANGED);
        mStorageAlarm = Config.getFloat(Config.ITEM_STORAGE_ALARM);
        mCleanUsed = Config.getFloat(Config.ITEM_CLEAN_USED);
        // Days to milliseconds. The first three multiplications are int arithmetic before the long
        // factor, e.g. 7 days gives 7 * 86,400 * 1000 = 604,800,000 ms.
        mCleanInterval = Config.getInt(Config.ITEM_CLEAN_INTERVAL) * 24 * 60 * 60 * 1000L;
        mCleanEnable = Config.getBoolean(Config.ITEM_CLEAN_ENABLE);

        Log.d(TAG, "mStorageCheckInterval=" + mStorageCheckInterval + ", mStorageChangedM="
                + mStorageChangedM + ", mStorageAlarm=" + mStorageAlarm + ", mCleanUsed="
                + mCleanUsed + ", mCleanInterval=" + mCleanInterval + ", mCleanEnable="
                + mCleanEnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Stops future checks only; cleaner or checker threads already running are not
        // interrupted.
        mHandler.removeCallbacks(mCheckStorageRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // Each start command pushes the first check back to 120 seconds from now, so repeated
        // starts postpone it rather than adding extra checks.
        mHandler.removeCallbacks(mCheckStorageRunnable);
        mHandler.postDelayed(mCheckStorageRunnable, 120 * 1000);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Snapshot of one report: date is a yyyyMMdd string compared with equals, and both used values
     * are in MiB.
     */
    private static class StorageReportInfo {
        String date;
        float dataUsedM;
        float sdcardUsedM;

        public StorageReportInfo(String date, float dataUsedM, float sdcardUsedM) {
            this.date = date;
            this.dataUsedM = dataUsedM;
            this.sdcardUsedM = sdcardUsedM;
        }

        @Override
        public String toString() {
            return "[date=" + date + ", dataUsedM=" + dataUsedM + ", sdcardUsedM=" + sdcardUsedM
                    + "]";
        }
    }
}
