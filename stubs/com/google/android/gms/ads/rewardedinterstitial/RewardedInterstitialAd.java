// Stand-in for com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.StubAdService;

public class RewardedInterstitialAd {
    private final FullScreenPlaceholder placeholder;

    private RewardedInterstitialAd(String adUnitId) {
        this.placeholder = new FullScreenPlaceholder("Rewarded interstitial ad", adUnitId, Color.rgb(130, 80, 20));
    }

    /**
     * Only the AdManagerAdRequest form exists here; the real class also loads from a plain
     * AdRequest.
     */
    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final RewardedInterstitialAdLoadCallback callback) {
        Log.d(StubAdService.TAG, "RewardedInterstitialAd.load " + adUnitId + " " + request);
        StubAdService.post(() -> {
            LoadAdError error = StubAdService.noFillErrorFor(adUnitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "RewardedInterstitialAd " + adUnitId + " failed: " + error);
                callback.onAdFailedToLoad(error);
            } else {
                Log.i(StubAdService.TAG, "RewardedInterstitialAd " + adUnitId + " loaded");
                callback.onAdLoaded(new RewardedInterstitialAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        placeholder.setCallback(callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        placeholder.show(activity, listener);
    }
}
