/*
 * Routes analytics events to Firebase Analytics. startSession must run first: it creates the
 * Firebase instance when the type's Firebase bit is set, and it loads the exclusion list from the
 * local file store. Until then every event is dropped. sendEvent builds a sanitized name and a
 * parameter Bundle, and sendEvent2Firebase filters out empty and excluded names before logging.
 * The exclusion set is replaced whole on each refresh.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the SDK's and the game's events to the analytics back-end (Firebase Analytics), except the
 * events named in the remote "exclude_events" list.
 */
public class AnalyticsCenter {

    private static final String TAG = "AnalyticsCenter";

    /** Bit of the analytics type that selects Firebase Analytics (MkSDK's default type is 64). */
    private static final int ANALYTICS_FIREBASE = 64;

    /** Firebase allows event names of at most 40 characters. */
    private static final int MAX_EVENT_NAME_LENGTH = 40;

    /**
     * Created lazily by getInstace; destroy clears it, so the next call builds a fresh instance
     * with default settings.
     */
    private static AnalyticsCenter instance = null;

    private boolean debugMode = false;

    private int storeCode = 32;

    /**
     * Null until startSession sees the Firebase bit; while it is null, sendEvent2Firebase drops
     * every event.
     */
    private FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Volatile and swapped for a new unmodifiable set rather than changed in place, so senders
     * read it without locking.
     */
    private volatile Set<String> excludeEvents = Collections.emptySet();

    private AnalyticsCenter() {
    }

    public static synchronized AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.firebaseAnalytics = null;
            instance = null;
        }
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Records the store code of the build. */
    public void setPlateform(int storeCode) {
        this.storeCode = storeCode;
    }

    public void startSession(Context context, int analyticsType) {
        TLog.i(TAG, "startSession: type = ", analyticsType, ", store = ", storeCode, ", debug = ", debugMode);
        // This is a bit test, so any type with bit 64 set enables Firebase. For example 64 or 65
        // enables it; 1 alone does not.
        if ((analyticsType & ANALYTICS_FIREBASE) == ANALYTICS_FIREBASE) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            TLog.i(TAG, "startSession: Firebase Analytics started");
        }
        updateEventsExcludeListSync();
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, -1L);
    }

    /**
     * The event is named "<category>_<action>" (Firebase characters only) and carries its parts
     * as "category", "action", "label" and "value"; -1 means no value.
     */
    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        // A value of exactly -1 is treated as absent, so no "value" parameter is added.
        if (value != -1L) {
            params.putLong("value", value);
        }
        sendEvent2Firebase(eventName(category, action), params);
    }

    public void sendEvent2Firebase(String eventName, Bundle params) {
        // Checks run in order: empty name, then the exclusion list, then a missing session. An
        // excluded event is dropped even before a session exists.
        if (TextUtils.isEmpty(eventName)) {
            TLog.w(TAG, "sendEvent2Firebase: empty event name, dropped");
            return;
        }
        if (excludeEvents.contains(eventName)) {
            TLog.d(TAG, "sendEvent2Firebase: excluded event ", eventName);
            return;
        }
        if (firebaseAnalytics == null) {
            TLog.w(TAG, "sendEvent2Firebase: no session started, dropped ", eventName);
            return;
        }
        firebaseAnalytics.logEvent(eventName, params);
        if (debugMode) {
            TLog.d(TAG, "sendEvent2Firebase: ", eventName, " ", params);
        }
    }

    /**
     * Re-reads the cached remote value "exclude_events" from the file store: a JSON array of
     * event names or a comma-separated list.
     */
    public void updateEventsExcludeListSync() {
        String value = BaseInternalManager.getLocalValueFromFile("exclude_events");
        Set<String> events = new HashSet<>();
        if (!TextUtils.isEmpty(value)) {
            String text = value.trim();
            // A leading "[" selects JSON parsing, e.g. ["a_b","c"]; anything else is split on
            // commas, so "a_b, c" gives a_b and c.
            if (text.startsWith("[")) {
                try {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        addEventName(events, array.optString(i));
                    }
                } catch (JSONException e) {
                    // On bad JSON, the names added before the error are kept and still published.
                    TLog.e(TAG, "updateEventsExcludeListSync: bad JSON ", text);
                }
            } else {
                for (String name : text.split(",")) {
                    addEventName(events, name);
                }
            }
        }
        // An empty or missing value publishes an empty set, which clears any earlier exclusions.
        excludeEvents = Collections.unmodifiableSet(events);
        TLog.i(TAG, "updateEventsExcludeListSync: exclude events = ", events);
    }

    private static void addEventName(Set<String> events, String name) {
        // Trims each entry and skips blank or null ones, so "a,,b" yields a and b; the set drops
        // duplicates.
        if (name != null && !name.trim().isEmpty()) {
            events.add(name.trim());
        }
    }

    private static String eventName(String category, String action) {
        String name = (category == null ? "" : category) + "_" + (action == null ? "" : action);
        // Every character other than an ASCII letter, digit or underscore becomes an underscore.
        // For example, category "Game" and action "Level 1-Start" give "Game_Level_1_Start".
        name = name.replaceAll("[^A-Za-z0-9_]", "_");
        // Names are cut at 40 characters, so two long names that share their first 40 characters
        // become the same event.
        if (name.length() > MAX_EVENT_NAME_LENGTH) {
            name = name.substring(0, MAX_EVENT_NAME_LENGTH);
        }
        return name;
    }
}
