/*
 * Rate-limits calls with one static timestamp that is read and updated under the class lock.
 */
package com.common.android.utils;

/**
 * Guards against repeated calls. The timestamp is shared by all callers, so a show on one ad
 * manager blocks a show on another for the interval.
 */
public class CheckDoubleClickOrCall {

    private static long sLastCallTime = 0L;

    /**
     * Returns true when the previous recorded call was less than intervalMs ago. Every call is
     * recorded.
     */
    public static synchronized boolean isFastDoubleClickOrCall(long intervalMs) {
        long now = System.currentTimeMillis();
        long elapsed = now - sLastCallTime;
        sLastCallTime = now;
        // elapsed >= 0 makes a backward clock change count as not fast, and the first call
        // compares against 0 and is never fast. With interval 500, a call 300 ms after the
        // previous one returns true.
        return elapsed >= 0 && elapsed < intervalMs;
    }
}
