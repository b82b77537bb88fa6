/*
 * Gathers device diagnostics (logcat and kernel output, property and recovery files, several app
 * log folders and the anr, tombstones, dontpanic and dropbox directories) into timestamped pieces
 * in a temporary folder on external storage. It then packs those pieces into one archive and
 * uploads it through LogFileBiz. A single instance is created by init and reached through
 * getInstance. That instance registers a message receiver, and a message with arg1 and arg2 both
 * equal to 1 starts upload. upload runs the whole job on a worker thread and allows one run at a
 * time. A byte budget is spent on the uncapped sources first, and whatever is left limits the
 * directory archives that follow. Directory files that went into the archive are deleted only
 * after a successful upload.
 */
package com.quarinor.speaker.systemtool.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.MessageDispatchManager;
import android.os.MessageDispatchManager.MessageReceiver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志收集器，从各个地方收集日志，然后打包send出去
 */
@SuppressLint({ "NewApi", "SdCardPath" })
public class LogFileUploader {

    private static final String TAG = "LogFileUploader";

    // Overall byte budget for one run: 15 * 1024 * 1024 = 15728640 bytes, which still fits in int
    // arithmetic before widening to long. Only the directory archives and the bugreports step are
    // limited by what remains of it.
    private static final long MAX_UPLOAD_FILE_LENGTH = 15 * 1024 * 1024;

    private static final String DONTPANIC_DIR = "/data/dontpanic";
    private static final String DROPBOX_DIR = "/data/system/dropbox";
    private static final String TOMBSTONES_DIR = "/data/tombstones";
    private static final String ANR_DIR = "/data/anr";
    private static final String BUGREPORTS_FILE_PATH = "/data/bugreports";
    private static final String OTA_LOG_DIR = "/sdcard/Android/data/com.quarinor.speaker.otaservice/files/logs";
    private static final String NETCTL_LOG_DIR = "/sdcard/com_quarinor_speaker_netctl/log";
    private static final String PLAYER_LOG_DIR = "/sdcard/Android/data/com.quarinor.speaker.player/files/logger";

    // volatile so the double-checked locking in init and clear publishes a fully built instance to
    // other threads.
    private static volatile LogFileUploader mInstance;

    private volatile boolean mIsCollectingLogFiles = false;
    // Set under the instance lock in upload and cleared in the worker's finally block, so a
    // trigger that arrives during a run is dropped rather than queued.
    private volatile boolean mIsUploading = false;
    private MessageDispatchManager mMessageDispatchManager;

    private File mTempDir;
    // The crash files in this run's archive: only these are deleted once it is uploaded.
    private final List<File> mUploadedDirFiles = new ArrayList<>();

    private LogFileUploader(Context context) {
        // The temp folder is shared by every run. Each run first empties it and then fills it with
        // uniquely named pieces.
        mTempDir = new File(Environment.getExternalStorageDirectory(),
                "system_tool_upload_log_temp");
        if (!mTempDir.exists()) {
            mTempDir.mkdirs();
        }

        // The receiver is registered here and stays registered until clear calls clearInner.
        mMessageDispatchManager = (MessageDispatchManager) context
                .getSystemService("msgcenter");
        // 1073741824: MSG_TYPE_MISC
        mMessageDispatchManager.registerMessageReceiver(mMessageReceiver,
                1073741824);

    }

    private MessageReceiver mMessageReceiver = new MyMessageReceiver();

    private class MyMessageReceiver implements MessageReceiver {

        @Override
        public void notifyMsg(int msgType, int arg1, int arg2, Object obj) {
            Log.d(TAG,
                    "Receive msg_type = MSG_TYPE_MISC, arg1 = " + arg1
                            + ", arg2 = " + arg2);
            // msgType is not checked here; the pair arg1 == 1 and arg2 == 1 is the only
            // combination that starts a run, and any other value is just logged.
            if (arg1 == 1)
                if (arg2 == 1) {
                    upload();
                }
        }
    }

    /**
     * 注销消息接收器并释放单例
     */
    public static void clear() {
        // Double-checked locking: the unsynchronized test skips the lock when there is nothing to
        // release, and the second test stops two callers from both releasing the instance.
        // Afterwards getInstance throws until init runs again.
        if (mInstance != null) {
            synchronized (LogFileUploader.class) {
                if (mInstance != null) {
                    mInstance.clearInner();
                    mInstance = null;
                }
            }
        }
    }

    private void clearInner() {
        try {
            // Failures while unregistering are swallowed so that clear always goes on to null the
            // instance.
            mMessageDispatchManager.unregisterMessageReceiver(mMessageReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }

    // Removes leftovers from an earlier run, including one that crashed before its own cleanup.
    // Only direct children are deleted, and File.delete fails on a non-empty subfolder; the result
    // is logged either way.
    private void deleteOldTempFiles() {
        File[] files = mTempDir.listFiles();
        boolean result;
        if (files != null && files.length > 0) {
            for (File file : files) {
                result = file.delete();
                Log.d(TAG,
                        "Delete temp log file " + file.getAbsolutePath()
                                + (result ? " SUCCESS" : " FAILED"));
            }
        }
    }

    // Runs the command and passes its standard output to FileUtils.saveToFile for the target file.
    // Any exception is only printed, so the caller has to check whether the file exists. The
    // process is destroyed and the reader closed in every case.
    private void executeCmd(String[] cmd, File toFile) {
        Process process = null;
        InputStreamReader inputStreamReader = null;

        try {
            Log.d(TAG, "execute cmd : " + Arrays.toString(cmd));
            process = Runtime.getRuntime().exec(cmd);
            inputStreamReader = new InputStreamReader(process.getInputStream());
            FileUtils.saveToFile(inputStreamReader, toFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
            if (inputStreamReader != null)
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * 获取单例，未初始化时抛出异常
     *
     * @return mInstance
     */
    public static LogFileUploader getInstance() {
        // init must have run first. This never creates the instance lazily, because it has no
        // Context to build one from.
        if (mInstance == null)
            throw new IllegalStateException(
                    "LogFileUploader has not been initialized yet.");
        return mInstance;
    }

    private File getKernelLogFile() {
        File dmesgFile = null;
        // The name carries a millisecond timestamp, and the loop builds a new name until none
        // exists. A retry moves on as the clock advances, so earlier pieces are never overwritten.
        do {
            dmesgFile = new File(
                    mTempDir,
                    "kernel_log_"
                            + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                                    Locale.getDefault()).format(new Date())
                            + ".txt");
        } while (dmesgFile.exists());
        executeCmd(new String[] { "dmesg", "-d" }, dmesgFile);
        return dmesgFile;
    }

    private File getLogcatLogFile() {
        File logcatFile = null;
        do {
            logcatFile = new File(
                    mTempDir,
                    "logcat_log_"
                            + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                                    Locale.getDefault()).format(new Date())
                            + ".txt");
        } while (logcatFile.exists());
        // logcat -d dumps the current buffer and exits, so the output stream ends and saveToFile
        // can return. -v time adds a timestamp to each line.
        executeCmd(new String[] { "logcat", "-d", "-v", "time" }, logcatFile);
        return logcatFile;
    }

    /**
     * 初始化LogFileUploader，建议在Application初始化时执行init()操作，否则getInstance()时会抛异常
     *
     * @param applicationContext
     *            applicationContext
     */
    public static void init(Context applicationContext) {
        // Repeated calls are harmless: once the instance exists, later contexts are ignored.
        if (mInstance == null) {
            synchronized (LogFileUploader.class) {
                if (mInstance == null) {
                    mInstance = new LogFileUploader(applicationContext);
                }
            }
        }
    }

    private void logFileInfo(File file) {
        if (file.exists()) {
            Log.d(TAG, "Log file " + file.getAbsolutePath() + " exist, length="
                    + file.length());
        } else {
            Log.d(TAG, "Log file " + file.getAbsolutePath() + " NOT exist!");
        }
    }

    private void uploadLogFileSync(final File logFile) {
        // The upload is tagged with the day as an eight-digit yyyyMMdd number. If parsing fails,
        // the tag stays 1.
        int time = 1;
        try {
            String timeStr = new SimpleDateFormat("yyyyMMdd", Locale
                    .getDefault()).format(new Date());
            time = Integer.parseInt(timeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The upload reports through callbacks, so this flag plus the polling loop below turn it
        // into a blocking call. Control returns to the worker only after onSuccess or onFailed has
        // run. onStart does not set the flag.
        final AtomicBoolean uploadFinish = new AtomicBoolean(false);
        LogFileBiz.upload(logFile, time, new RequestCallback<String>() {
            @Override
            public void onStart() {
                Log.d(TAG, "Begin to upload log files...");
            }

            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "Upload log files SUCCESS. file url=" + data);
                // The combined archive is removed on both success and failure. The separate pieces
                // are deleted afterwards by the caller's loop.
                boolean result = logFile.delete();
                Log.d(TAG,
                        "Delete temp log file " + logFile.getAbsolutePath()
                                + (result ? " SUCCESS" : " FAILED"));

                // 上传成功后删除log目录下已上传的文件
                FileUtils.deleteFiles(mUploadedDirFiles);
                uploadFinish.set(true);
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Log.e(TAG, "Upload log files FAILED, errCode=" + errCode
                        + ", errMsg=" + errMessage);
                boolean result = logFile.delete();
                Log.d(TAG,
                        "Delete temp log file " + logFile.getAbsolutePath()
                                + (result ? " SUCCESS" : " FAILED"));
                uploadFinish.set(true);
            }
        });
        // Checks every 10 ms. This ties up the worker thread for the whole transfer, which keeps
        // the "one run at a time" flag held until the upload has ended.
        while (!uploadFinish.get()) {
            SystemClock.sleep(10);
        }
    }

    private File zipAnrFiles(long length) {
        return zipDirFiles(ANR_DIR, "anr", length);
    }

    // Uses the same unique-name scheme as zipDirFiles, but only one fixed file is added, and only
    // if it is a regular file. Its size is not checked against length; any positive budget lets it
    // in whole.
    private File zipBugreportsFile(long length) {
        File bugreportsFile = null;
        do {
            bugreportsFile = new File(mTempDir, "bugreports_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (bugreportsFile.exists());
        // A budget of zero or less skips the archive, so the returned path does not exist and
        // upload leaves it out.
        if (length > 0) {
            File logFile = new File(BUGREPORTS_FILE_PATH);
            if (logFile.exists() && logFile.isFile()) {
                List<File> logfiles = new ArrayList<>();
                logfiles.add(logFile);
                FileUtils.zip(logfiles, bugreportsFile.getAbsolutePath());
            }
        }
        return bugreportsFile;
    }

    // Returns the intended archive path whether or not anything was written. Callers find out by
    // calling exists(), which is false when the budget is used up, the folder is missing or empty,
    // or every file was trimmed away.
    private File zipDirFiles(String filePath, String prefix, long length) {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, prefix
                    + "_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        if (length > 0) {
            File parentFile = new File(filePath);
            if (parentFile.exists()) {
                // listFiles returns null when the path is not a readable directory. Only top-level
                // entries are passed on.
                File[] logFiles = parentFile.listFiles();
                if (logFiles != null && logFiles.length != 0) {
                    zipFiles(Arrays.asList(logFiles), zipFile, length);
                }
            }
        }
        return zipFile;
    }

    private File zipDontpanicFiles(long length) {
        return zipDirFiles(DONTPANIC_DIR, "dontpanic", length);
    }

    private File zipDropboxFiles(long length) {
        return zipDirFiles(DROPBOX_DIR, "dropbox", length);
    }

    // Tries the whole list first. If the compressed result is larger than length, it rebuilds the
    // archive from the newest files whose raw sizes fit the budget. Every file that ends up in an
    // existing archive is added to mUploadedDirFiles for deletion after a successful upload.
    private void zipFiles(List<File> files, File toFile, long length) {
        if (files != null && !files.isEmpty() && length > 0) {
            FileUtils.zip(files, toFile.getAbsolutePath());
            // The check uses the compressed size, but the trimming below adds up uncompressed
            // sizes, so the rebuilt archive is usually well under length.
            if (toFile.length() > length) {
                toFile.delete();
                // 从最新的文件开始往旧的文件遍历，找出总大小不超过length的文件集合
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Newest first: a larger lastModified comes earlier, and equal times
                        // compare as 0.
                        if (lhs.lastModified() > rhs.lastModified()) {
                            return -1;
                        } else if (lhs.lastModified() == rhs.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
                long totalSize = 0L;
                List<File> toFiles = new LinkedList<>();
                for (File f : files) {
                    totalSize += f.length();
                    // Stops at the first file that overshoots, so a smaller, older file after it
                    // is not tried. Example: length 5 MB with newest-first sizes 2, 2 and 3 MB
                    // gives running totals 2, 4 and 7. The third file breaks the loop, and only
                    // the first two are zipped.
                    if (totalSize > length) {
                        break;
                    } else {
                        toFiles.add(f);
                    }
                }
                // If even the newest file is larger than length, no archive is rebuilt. toFile was
                // deleted above, so the check below records nothing.
                if (!toFiles.isEmpty()) {
                    FileUtils.zip(toFiles, toFile.getAbsolutePath());
                }
                // Reassigned so that only the files actually kept are recorded for deletion.
                files = toFiles;
            }
            if (toFile.exists()) {
                mUploadedDirFiles.addAll(files);
            }
        }
    }

    private File zipNetctlLogFiles() {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, "netctl_log_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        // Unlike the directory archives, this one and the OTA and player archives are not given
        // the remaining budget. Their sizes are only subtracted from it afterwards.
        FileUtils.zipAll(NETCTL_LOG_DIR, zipFile.getAbsolutePath(), 2, -1);
        return zipFile;
    }

    private File zipOtaLogFiles() {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, "ota_log_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        FileUtils.zipAll(OTA_LOG_DIR, zipFile.getAbsolutePath(), 16,
                1024 * 1024 * 10);
        return zipFile;
    }

    private File zipPlayerLogFiles() {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, "player_log_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        // The cast turns 2.5 * 1024 * 1024 = 2621440.0 into 2621440L.
        FileUtils.zipAll(PLAYER_LOG_DIR, zipFile.getAbsolutePath(), 4,
                (long) (2.5 * 1024 * 1024));
        return zipFile;
    }

    /**
     * 收集系统属性文件default.prop和build.prop
     *
     * @return zipFile
     */
    private File zipPropFiles() {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, "props_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        List<File> files = new ArrayList<File>();
        files.add(new File("/default.prop"));
        files.add(new File("/system/build.prop"));
        FileUtils.zipAll(files, zipFile.getAbsolutePath(), -1, -1);
        return zipFile;
    }

    private File zipRecoveryFiles() {
        File zipFile = null;
        do {
            zipFile = new File(mTempDir, "recovery_"
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS",
                            Locale.getDefault()).format(new Date()) + ".zip");
        } while (zipFile.exists());
        // These are three fixed files under /cache/recovery, passed as a list rather than a
        // directory.
        List<File> files = new ArrayList<File>();
        files.add(new File("/cache/recovery/last_log"));
        files.add(new File("/cache/recovery/last_kmsg"));
        files.add(new File("/cache/recovery/last_install"));
        FileUtils.zipAll(files, zipFile.getAbsolutePath(), -1, -1);
        return zipFile;
    }

    private File zipTombstonesFiles(long length) {
        return zipDirFiles(TOMBSTONES_DIR, "tombstones", length);
    }

    public void upload() {
        // The check and the set are done together under the lock, so two triggers at the same
        // moment cannot both start a worker.
        synchronized (this) {
            if (mIsUploading) {
                return;
            }
            mIsUploading = true;
        }
        // 同一时间只允许一个log收集上传任务执行
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing these first makes sure the final archive and the deletion list hold
                    // only this run's output.
                    deleteOldTempFiles();
                    mUploadedDirFiles.clear();
                    File tempFile;
                    List<File> logFileList = new ArrayList<>();
                    long remaining = MAX_UPLOAD_FILE_LENGTH;
                    Log.d(TAG, "begin to get logcat log");
                    tempFile = getLogcatLogFile();
                    if (tempFile.exists()) {
                        // 减去已收集文件的大小，剩余空间用于限制后续压缩的文件
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to get kernel log");
                    tempFile = getKernelLogFile();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip prop files");
                    tempFile = zipPropFiles();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip recovery files");
                    tempFile = zipRecoveryFiles();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip ota log files");
                    tempFile = zipOtaLogFiles();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip player log files");
                    tempFile = zipPlayerLogFiles();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip netctl log files");
                    tempFile = zipNetctlLogFiles();
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip anr files");
                    // The capped sources come last, each getting what the earlier steps left.
                    // Example: if the first seven pieces total 5 MB, anr may use up to 10485760
                    // bytes, and tombstones gets the rest after that. Once remaining drops to zero
                    // or below, each later step returns a path that does not exist and is skipped.
                    tempFile = zipAnrFiles(remaining);
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip tombstones files");
                    tempFile = zipTombstonesFiles(remaining);
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip dontpanic files");
                    tempFile = zipDontpanicFiles(remaining);
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip dropbox files");
                    tempFile = zipDropboxFiles(remaining);
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);
                    Log.d(TAG, "begin to zip bugreports file");
                    tempFile = zipBugreportsFile(remaining);
                    if (tempFile.exists()) {
                        remaining -= tempFile.length();
                        logFileList.add(tempFile);
                    }
                    logFileInfo(tempFile);

                    // Picks a fresh name for the combined archive in the same temp folder, using
                    // the same timestamp-until-unused loop.
                    File zipFile;
                    do {
                        zipFile = new File(mTempDir, "log_"
                                + new SimpleDateFormat(
                                        "yyyy_MM_dd_HH_mm_ss_SSS", Locale
                                                .getDefault()).format(new Date())
                                + ".zip");
                    } while (zipFile.exists());

                    Log.d(TAG, "logFileList size=" + logFileList.size());
                    // If every source failed, nothing is zipped or uploaded, but the cleanup loop
                    // below still runs.
                    if (!logFileList.isEmpty()) {
                        Log.d(TAG, "begin to zip upload file..");
                        FileUtils.zip(logFileList, zipFile.getAbsolutePath());
                        logFileInfo(zipFile);
                        uploadLogFileSync(zipFile);
                    }
                    Log.d(TAG, "delete all temp log files...");
                    boolean result;
                    // Deletes only the intermediate pieces. The combined archive has already been
                    // deleted by an upload callback, and the uploaded directory files by
                    // onSuccess.
                    for (File file : logFileList) {
                        result = file.delete();
                        Log.d(TAG,
                                "delete temp log file "
                                        + file.getAbsolutePath()
                                        + (result ? " SUCCESS" : " FAILED"));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Always reached, so a failed run cannot leave further uploads blocked.
                    mIsUploading = false;
                }
            }
        });
    }

}
