/*
 * Lazily created process-wide singleton with no state of its own; getInstance creates it under the
 * class lock and destroy discards it.
 */
package com.common.android.analyticscenter;

import com.common.android.utils.TLog;

/**
 * Holder of the analytics module's shared state; MkSDK only makes sure it exists.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static AnalyticsManager instance = null;

    private AnalyticsManager() {
    }

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
            TLog.d(TAG, "created");
        }
        return instance;
    }

    public static synchronized void destroy() {
        // The next getInstance call then creates a new instance.
        instance = null;
    }
}
