/*
 * Thread helpers shared by the message code: main-thread checks and posting, a cached background
 * pool, and a stopwatch keyed by tag. The main-thread Handler and the time map are both created
 * lazily on first use and kept in static fields.
 */
package com.quarinor.speaker.systemtool.bt.ble.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 封装线程相关的耗时操作、断言等操作
 *
 */
public class ThreadUtils {

    private static Handler sMainHander = null;

    /**
     * Each new pool thread drops to background priority once, then runs the pool's worker loop, so
     * every task submitted through execute() runs at that priority.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable task) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    setToBackground();
                    task.run();
                }
            });
        }
    });

    private static Map<String, Long> sTimeRecords = null;

    public static void setToBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static boolean isInMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void checkInMain(String checkedOperation) {
        if (!isInMain()) {
            // This is an IllegalAccessError rather than an exception, so catching Exception does
            // not stop it.
            throw new IllegalAccessError(checkedOperation + " NOT called in main thread.");
        }
    }

    public static void runInMain(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the main thread the runnable runs synchronously before this returns; from any other
        // thread it is queued and runs later.
        if (isInMain()) {
            runnable.run();
            return;
        }

        if (sMainHander == null) {
            sMainHander = new Handler(Looper.getMainLooper());
        }
        sMainHander.post(runnable);
    }

    /**
     * 提交要执行的runnable给线程池执行
     *
     * @param runnable
     */
    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    /**
     * 记录当前系统时间
     *
     * @param tag
     */
    public static void recordCurrTimeMills(String tag) {
        if (sTimeRecords == null) {
            sTimeRecords = new HashMap<String, Long>();
        }
        sTimeRecords.put(tag, System.currentTimeMillis());
    }

    /**
     * 计算上次记录到现在为止，经历的时间长度
     *
     * @param tag
     * @return
     */
    public static long getElapsedTimeMills(String tag) {
        // Each record is consumed. The first call returns the elapsed time and removes the tag,
        // and later calls return 0 until the tag is recorded again. For example, recorded at 1000
        // and read at 1250 gives 250.
        long elapsedTimeMills = 0;
        if (sTimeRecords != null) {
            Long startTime = sTimeRecords.get(tag);
            if (startTime != null) {
                sTimeRecords.remove(tag);
                elapsedTimeMills = System.currentTimeMillis() - startTime;
            }
        }
        return elapsedTimeMills;
    }

}
