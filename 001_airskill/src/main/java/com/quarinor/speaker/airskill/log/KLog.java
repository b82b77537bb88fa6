/*
 * Logs each message twice: to logcat through android.util.Log and, once init has found or made the
 * log folder, as a timestamped line appended to airskill.log. Until init succeeds, write skips the
 * file copy without a word and only logcat gets the line. init and write both lock the class, so
 * lines written from different threads do not interleave inside the file.
 */
package com.quarinor.speaker.airskill.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: each line goes to logcat and is appended to a .log file in
 * com_quarinor_speaker_airskill/log on external storage.
 */
public class KLog {
    private static final String LOG_DIR = "com_quarinor_speaker_airskill/log";
    private static File sLogFile;

    public static synchronized void init(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
        // isDirectory is checked first so an existing folder counts; if mkdirs then fails,
        // sLogFile stays null and file logging stays off.
        if (dir.isDirectory() || dir.mkdirs()) {
            sLogFile = new File(dir, "airskill.log");
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, "", t);
        write("E", tag, Log.getStackTraceString(t));
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (sLogFile == null) {
            return;
        }
        // A new formatter on every call, since SimpleDateFormat is not thread-safe; the written
        // line is the time, a space, then level/tag: msg.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The writer opens in append mode and is closed after every line, so each line is in the
        // file before the call returns; an IOException is reported to logcat only.
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("KLog", "write failed", e);
        }
    }
}
