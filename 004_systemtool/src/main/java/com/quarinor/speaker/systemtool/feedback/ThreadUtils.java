/*
 * Runs work off the main thread on one shared cached thread pool whose threads drop to background
 * priority before running their task, and sends work to the main thread through a lazily built
 * Handler. The callback variant wraps a task with onStart and onStop and logs any Throwable
 * instead of letting it escape. A named stopwatch keeps start times in a shared map: call
 * recordCurrTimeMills first, then getElapsedTimeMills, which uses up the entry.
 */
package com.quarinor.speaker.systemtool.feedback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {
    private static final String TAG = "ThreadUtils";
    /**
     * The cached pool creates threads on demand and reuses idle ones; each thread lowers its own
     * priority on entry, since setThreadPriority(int) acts on the calling thread.
     */
    private static final ExecutorService sExecutor =
            Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    return new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setToBackground();
                            r.run();
                        }
                    });
                }
            });

    private static Handler sMainHander = null;

    private static Map<String, Long> sTimeRecords = null;

    public static void checkInMain(String checkedOperation) {
        if (!isInMain()) {
            // IllegalAccessError is an Error, so catch (Exception) blocks in callers do not
            // swallow it.
            throw new IllegalAccessError(checkedOperation + " NOT called in main thread.");
        }
    }

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static void execute(final Runnable runnable, final ThreadRunningCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                try {
                    runnable.run();
                } catch (Throwable e) {
                    Log.e(TAG, getStackTrace(e));
                } finally {
                    if (callback != null) {
                        callback.onStop();
                    }
                }
            }
        });
    }

    public static long getElapsedTimeMills(String counterName) {
        if (sTimeRecords != null) {
            Long timeMillis = sTimeRecords.get(counterName);
            if (timeMillis != null) {
                // The entry is removed, so a second call for the same name returns 0, as does a
                // name never recorded; for example, a name recorded at 1000 and read at 1250 gives
                // 250, then 0.
                sTimeRecords.remove(counterName);
                return System.currentTimeMillis() - timeMillis;
            }
        }
        return 0L;
    }

    private static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.toString();
    }

    public static boolean isInMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void recordCurrTimeMills(String counterName) {
        if (sTimeRecords == null) {
            sTimeRecords = new HashMap<String, Long>();
        }
        // Recording a name again overwrites its earlier start time.
        sTimeRecords.put(counterName, System.currentTimeMillis());
    }

    public static void runInMain(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the main thread the runnable runs at once; from any other thread it is queued on the
        // main looper and runs later.
        if (isInMain()) {
            runnable.run();
            return;
        }

        if (sMainHander == null) {
            // The check is repeated under the class lock so that concurrent first calls build a
            // single Handler.
            synchronized (ThreadUtils.class) {
                if (sMainHander == null) {
                    sMainHander = new Handler(Looper.getMainLooper());
                }
            }
        }

        sMainHander.post(runnable);
    }

    public static void setToBackground() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    public interface ThreadRunningCallback {

        void onStart();

        void onStop();
    }
}
