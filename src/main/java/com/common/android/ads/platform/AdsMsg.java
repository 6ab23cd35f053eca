/*
 * Builds ads analytics events and hands them to AnalyticsCenter for Firebase, adding the ad unit
 * id as ads_id where one is given. Every public sender funnels into send(), which drops the event
 * while the switch is off or when the name is empty. The same class also declares the public
 * static show counters, which it never changes itself.
 */
package com.common.android.ads.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.utils.TLog;

import java.util.Map;

/**
 * Ads analytics events (sent to Firebase through AnalyticsCenter) and the shared show counters.
 * Events flow only while the switch is on; MkSDK turns it on or off from the remote
 * "enable_ads_event" value, or from Builder.enableAdsEvent when that value is empty.
 */
public class AdsMsg {
    private static final String TAG = "AdsMsg";

    /** Set when the class loads, which is the first ads or config step of the app. */
    private static final long APP_START_TIME = System.currentTimeMillis();

    /**
     * Volatile, so that a switch flipped on one thread is seen by sends on another thread without
     * locking.
     */
    private static volatile boolean sAdsEventEnabled = false;

    /** Opened ads per kind; house ads count as CROSS. */
    public static int INTERSTITIAL_AD_SHOWED_COUNT = 0;
    public static int CROSS_AD_SHOWED_COUNT = 0;
    public static int REWARD_AD_SHOWED_COUNT = 0;

    /** show() calls that passed the double-call guard. */
    public static int CALL_SHOW_INTERSTITIAL_COUNT = 0;
    public static int CALL_SHOW_REWARD_COUNT = 0;

    /**
     * Milliseconds since the app started.
     */
    public static long getTimeIntervalFromAppStart() {
        // Based on wall-clock time, so changing the device clock moves the result; MkBannerAd
        // writes it into its request, load and failure logs.
        return System.currentTimeMillis() - APP_START_TIME;
    }

    public static void enableAdsEvent() {
        sAdsEventEnabled = true;
    }

    public static void disableAdsEvent() {
        sAdsEventEnabled = false;
    }

    /** "<prefix>ads_request", e.g. "interstitial_ads_request". */
    public static void sendAdRequestEvent(String prefix, String adUnitId) {
        sendAdsEvent(prefix + "ads_request", adUnitId);
    }

    /** "<prefix>ads_loaded". */
    public static void sendAdLoadedEvent(String prefix, String adUnitId) {
        sendAdsEvent(prefix + "ads_loaded", adUnitId);
    }

    /** "<prefix>ads_load_failed"; params carries ads_id and failed_reason. */
    public static void sendAdLoadFailedEvent(String prefix, String adUnitId, Bundle params) {
        sendAdsEventWithIdAndExtra(prefix + "ads_load_failed", adUnitId, params);
    }

    public static void sendAdsEvent(String eventName, String adUnitId) {
        sendAdsEventWithIdAndExtra(eventName, adUnitId, null);
    }

    public static void sendAdsEventWithIdAndExtra(String eventName, String adUnitId, Bundle params) {
        // Works on a copy, so adding ads_id never changes a bundle the caller keeps; a null params
        // becomes an empty bundle.
        Bundle bundle = params != null ? new Bundle(params) : new Bundle();
        // Written after the copy, so it replaces any ads_id already in params; for example,
        // sendAdLoadFailedEvent's params already hold the same id.
        bundle.putString("ads_id", adUnitId);
        send(eventName, bundle);
    }

    public static void sendAdsEventWithExtra(String eventName, Bundle params) {
        // A null bundle is replaced by an empty one, so send() always receives a bundle.
        send(eventName, params != null ? params : new Bundle());
    }

    /**
     * "<placement>_ads_placement" with ads_number = how many show calls this placement had.
     */
    public static void sendAdPlacementEvent(String placement, int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("ads_number", count);
        send(placement + "_ads_placement", bundle);
    }

    /**
     * A show-status event (the show failed): status, ads_number, ads_id when given, and the
     * game's parameters.
     */
    public static void sendAdsShowStatusEventWithExtra(String eventName, String status, int adsNumber,
                                                       String adUnitId, Map<String, String> gameParams) {
        Bundle bundle = new Bundle();
        // Game parameters go in first, so status, ads_number and ads_id written afterwards win
        // when a game key has the same name.
        if (gameParams != null) {
            for (Map.Entry<String, String> entry : gameParams.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        bundle.putString("status", status);
        bundle.putInt("ads_number", adsNumber);
        // A null or empty id is left out rather than sent as an empty ads_id.
        if (!TextUtils.isEmpty(adUnitId)) {
            bundle.putString("ads_id", adUnitId);
        }
        send(eventName, bundle);
    }

    private static void send(String eventName, Bundle bundle) {
        // Checked before the name, so while events are disabled even nameless events are dropped
        // without a warning.
        if (!sAdsEventEnabled) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            TLog.w(TAG, "ads event without a name is dropped");
            return;
        }
        TLog.d(TAG, "ads event: ", eventName, " ", bundle);
        AnalyticsCenter center = AnalyticsCenter.getInstace();
        // With no center the event is lost; nothing is kept for a later send.
        if (center != null) {
            center.sendEvent2Firebase(eventName, bundle);
        }
    }
}
