// Stand-in for the ad service behind Google Mobile Ads (play-services-ads): not a real GMA class.
// Answers loads on the main thread and applies the run settings "gma.nofill" and "gma.reward.ms".
package com.google.android.gms.ads.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

public final class StubAdService {
    public static final String TAG = "GMA-stub";
    public static final String DOMAIN = "com.google.android.gms.ads";

    private StubAdService() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Null when the unit has fill, else the service's no-fill error (code 3). */
    public static LoadAdError noFillErrorFor(String adUnitId) {
        String list = System.getProperty("gma.nofill", "");
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty() && id.trim().equals(adUnitId)) {
                return new LoadAdError(3, "No fill.", DOMAIN);
            }
        }
        return null;
    }

    /** Delay before a rewarded show grants its reward, from "gma.reward.ms" (default 1000). */
    public static long rewardDelayMs() {
        return Long.parseLong(System.getProperty("gma.reward.ms", "1000").trim());
    }
}
