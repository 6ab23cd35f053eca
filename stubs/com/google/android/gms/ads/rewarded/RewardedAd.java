// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.StubAdService;

public class RewardedAd {
    private final FullScreenPlaceholder placeholder;

    private RewardedAd(String adUnitId) {
        this.placeholder = new FullScreenPlaceholder("Rewarded ad", adUnitId, Color.rgb(20, 110, 60));
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        Log.d(StubAdService.TAG, "RewardedAd.load " + adUnitId + " " + request);
        StubAdService.post(() -> {
            // Fill depends only on the gma.nofill property.
            LoadAdError error = StubAdService.noFillErrorFor(adUnitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "RewardedAd " + adUnitId + " failed: " + error);
                callback.onAdFailedToLoad(error);
            } else {
                Log.i(StubAdService.TAG, "RewardedAd " + adUnitId + " loaded");
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            RewardedAdLoadCallback callback) {
        load(context, adUnitId, (AdRequest) request, callback);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        placeholder.setCallback(callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        placeholder.show(activity, listener);
    }
}
