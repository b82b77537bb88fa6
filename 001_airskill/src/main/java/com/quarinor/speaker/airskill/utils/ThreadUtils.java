/*
 * Thread helpers: main-thread checks and posting, a shared cached pool for background work, and a
 * tag-keyed stopwatch for wall-clock intervals. Pool threads lower their own priority before
 * running any work.
 */
package com.quarinor.speaker.airskill.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 主要是线程相关的工具
 */

public class ThreadUtils {
    private static Handler sMainHander = null;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so the number of threads is
     * not bounded.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // This runs once per thread, before the pool's worker loop, so every task
                    // later run on that thread runs at background priority.
                    setToBackground();
                    r.run();
                }});
        }
    });

    private static Map<String,Long> sTimeRecords = null;
    // 判断当前线程是否是主线程
    public static boolean isInMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // 确保当前线程是主线程
    public static void checkInMain(String tag) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // IllegalAccessError is an Error, so callers' catch (Exception) blocks do not swallow
            // it.
            throw new IllegalAccessError(tag + " NOT called in main thread.");
        }
    }

    // 在主线程中运行传入的任务，当前已在主线程时直接执行
    public static void runInMain(Runnable task) {
        if (task == null) {
            return;
        }
        if (isInMain()) {
            task.run();
        } else {
            // The handler is created lazily with a double check under the class lock, so
            // concurrent first callers share one instance.
            if (sMainHander == null) {
                synchronized (ThreadUtils.class) {
                    if (sMainHander == null) {
                        sMainHander = new Handler(Looper.getMainLooper());
                    }
                }
            }
            // The task runs later on the main looper, after messages already queued, so this call
            // returns before it executes.
            sMainHander.post(task);
        }
    }

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    public static void recordCurrTimeMills(String tag) {
        if (sTimeRecords == null) {
            sTimeRecords = new HashMap<String,Long>();
        }
        // Recording the same tag again overwrites the earlier start time.
        sTimeRecords.put(tag,System.currentTimeMillis());
    }

    public static long getElapsedTimeMills(String tag) {
        long t = 0;
        if (sTimeRecords != null) {
            Long l = sTimeRecords.get(tag);
            if (l != null) {
                // Reading removes the entry. Recording at 1000 and reading at 1250 gives 250; a
                // second read, or an unknown tag, gives 0.
                sTimeRecords.remove(tag);
                t = System.currentTimeMillis() - l;
            }
        }
        return t;
    }

    public static void setToBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
