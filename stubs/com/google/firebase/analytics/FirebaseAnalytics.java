// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (the analytics back-end), which is
// not available here: it records every event it receives and logs it with tag "Analytics-stub".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "Analytics-stub";
    private static final List<String> loggedEvents = new ArrayList<>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Any name is recorded as given, while the real method checks event names against its naming
     * rules and drops those that break them.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
        }
        Log.i(TAG, "event " + name + " " + format(params));
    }

    /** The names of the events received so far, in order. */
    public static List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    public static void clearLoggedEvents() {
        synchronized (loggedEvents) {
            loggedEvents.clear();
        }
    }

    private static String format(Bundle params) {
        if (params == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : params.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
