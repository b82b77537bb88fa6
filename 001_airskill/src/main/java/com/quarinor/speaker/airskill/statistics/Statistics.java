/*
 * Counts interface calls that succeed, fail or time out in process-wide static counters, and also
 * tallies failures per error code. Each event bumps its counter and then logs a full snapshot
 * through print(). Success and timeout counts are standalone atomics. The failure count and the
 * per-code table are changed and read together while holding the lock on failedCount, so a printed
 * failure total always matches the table beside it.
 */
package com.quarinor.speaker.airskill.statistics;

import android.util.SparseIntArray;

import com.quarinor.speaker.airskill.log.KLog;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 统计接口调用成功、失败、超时的总次数.统计的类型：
 * 1、接口执行成功.
 * 2、接口执行失败.
 * 3、接口调用超时.
 */

public class Statistics {
    private static final String TAG = "Statistics";

    private static AtomicLong succCount = new AtomicLong();
    private static AtomicLong failedCount = new AtomicLong();
    private static SparseIntArray failedErrCodes = new SparseIntArray();
    private static AtomicLong timeoutCount = new AtomicLong();

    public static void onFailed(int errCode) {
        synchronized (failedCount) {
            failedCount.incrementAndGet();
            // SparseIntArray.get returns 0 for an absent key, so the first failure with code 5
            // stores 1 and the second stores 2. Because the key already exists, append falls back
            // to replacing its value rather than adding a duplicate.
            failedErrCodes.append(errCode, (failedErrCodes.get(errCode) + 1));
        }

        print();
    }

    public static void onSuccess() {
        succCount.incrementAndGet();
        print();
    }

    public static void onTimeout() {
        timeoutCount.incrementAndGet();
        print();
    }

    public static void print() {
        StringBuilder builder = new StringBuilder();
        // Success and timeout counts are read here, outside the lock, so they may come from a
        // slightly different moment than the failure figures below.
        builder.append("\r\n==========================Statistics=========================")
            .append("\r\n").append(" successCount: ").append(succCount.get()).append("\r\n").append(" timeoutCount: ")
            .append(timeoutCount.get()).append("\r\n");

        synchronized (failedCount) {
            builder.append(" failedCount: ").append(failedCount.get()).append("\r\n").append(" failed error code " +
                "data:\r\n");
            // SparseIntArray keeps its keys sorted, so the codes are listed in ascending order.
            for (int i = 0; i < failedErrCodes.size(); i++) {
                builder.append(" error code: " + failedErrCodes.keyAt(i) + ", count: " + failedErrCodes.valueAt(i) +
                    "\r\n");
            }
        }

        builder.append("===============================================================").append("\r\n");
        KLog.d(TAG, builder.toString());
    }
}
