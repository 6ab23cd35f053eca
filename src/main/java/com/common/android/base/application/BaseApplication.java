/*
 * Application subclass that registers itself with CustomActivityManager and exposes static
 * helpers: main-thread posting, timeline logging, the mediation extras map and an optional ANR
 * watchdog. Start and release of the watchdog are synchronized, so at most one watchdog thread
 * exists.
 */
package com.common.android.base.application;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The manifest's application class. It starts the activity tracking the SDK needs and holds the
 * SDK's process-wide state: the main-thread helper, the start-up timeline and the ANR watchdog.
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";
    private static final String TIMELINE_TAG = "MkTimeline";

    /** How often the watchdog checks the main thread. */
    private static final long ANR_CHECK_INTERVAL_MS = 5000L;

    /** Set when a full-screen ad click took the user out of the app. */
    public static boolean bClickedFullScreenAd = false;

    /** The last game-event parameters of a full-screen ad. */
    public static Bundle mGameEventParamsWrapper = null;

    /** True while a full-screen ad is on screen. */
    public static boolean isFullScreenAdShowing = false;

    /**
     * Captured when the class is loaded, so timeline offsets count from then rather than from
     * onCreate.
     */
    private static final long sStartTime = System.currentTimeMillis();

    private static final Map<Class<?>, Bundle> sAdNetworkExtraBundles = new HashMap<>();

    private static AnrWatchDog sAnrWatchDog = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CustomActivityManager.getInstance().setApplication(this);
        logTimelineWithInfo("Application created");
    }

    public static void runOnUiThread(Runnable runnable) {
        // A new Handler on each call; the runnable always runs later on the main thread, even when
        // this is called from it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void logTimelineWithInfo(String info) {
        // The offset is the current time minus sStartTime, e.g. 1200 when called 1.2 s after class
        // load.
        TLog.i(TIMELINE_TAG, "+", System.currentTimeMillis() - sStartTime, " ms: ", info);
    }

    /**
     * true starts the watchdog or keeps it running; false leaves it as it is (the caller then
     * releases it).
     */
    public static synchronized void keepRunningAnrWatchDog(boolean keepRunning) {
        TLog.i(TAG, "ANR watchdog keep running = ", keepRunning);
        // Starts a watchdog only when none is running, so repeated true calls do not create a
        // second thread.
        if (keepRunning && sAnrWatchDog == null) {
            sAnrWatchDog = new AnrWatchDog();
            sAnrWatchDog.start();
            TLog.i(TAG, "ANR watchdog started");
        }
    }

    public static synchronized void releaseAnrWatchDog() {
        if (sAnrWatchDog != null) {
            // The interrupt wakes the sleeping thread, which then returns; clearing the field
            // allows a later start.
            sAnrWatchDog.interrupt();
            sAnrWatchDog = null;
            TLog.i(TAG, "ANR watchdog released");
        }
    }

    /** The mediation network extras, keyed by adapter class. Never null. */
    public static Map<Class<?>, Bundle> getAdNetworkExtraBundles() {
        return sAdNetworkExtraBundles;
    }

    /**
     * Posts a tick to the main thread every interval and warns when the main thread has not run
     * the previous tick in time.
     */
    private static class AnrWatchDog extends Thread {

        /**
         * Volatile because the main thread writes it and the watchdog thread reads it.
         */
        private volatile long tickCount = 0L;

        AnrWatchDog() {
            super("mk-anr-watchdog");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // Example: with tickCount at 4, the posted task sets it to 5. If it is still 4
                // after 5000 ms, the main thread has not reached the task, and a warning is
                // logged.
                final long expected = tickCount + 1;
                new Handler(Looper.getMainLooper()).post(() -> tickCount = expected);
                try {
                    Thread.sleep(ANR_CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (tickCount < expected) {
                    TLog.w(TAG, "ANR watchdog: main thread has not responded for ",
                            ANR_CHECK_INTERVAL_MS, " ms");
                }
            }
        }
    }
}
