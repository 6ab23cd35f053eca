/*
 * Callback contract for analytics events, with a nested callback pair that NetworkUtil calls
 * around each connectivity check.
 */
package com.common.android.listener;

import com.common.android.utils.NetworkUtil;

/**
 * Receives the game's analytics events.
 */
public interface AnalyticsListener {

    /**
     * Category and action only, with no label or value.
     */
    void onAnalytics(String eventCategory, String eventAction);

    /** value -1 means "no value". */
    void onAnalytics(String eventCategory, String eventAction, String label, long value);

    /**
     * Told before and after NetworkUtil checks the connectivity.
     */
    interface NetworkListener {

        void onPreCheck(NetworkUtil networkUtil);

        /**
         * NetworkUtil can call this again later, with true, when a silent re-check finds a
         * connection.
         */
        void onPostCheck(NetworkUtil networkUtil, boolean isConnected);
    }
}
