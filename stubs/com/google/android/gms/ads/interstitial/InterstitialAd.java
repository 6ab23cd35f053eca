// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.FullScreenPlaceholder;
import com.google.android.gms.ads.internal.StubAdService;

public class InterstitialAd {
    private final FullScreenPlaceholder placeholder;
    /**
     * Always holds an empty extras bundle, while the real response info describes the served
     * response and its mediation adapters.
     */
    private final ResponseInfo responseInfo = new ResponseInfo(new Bundle());

    protected InterstitialAd(String adType, String adUnitId, int color) {
        this.placeholder = new FullScreenPlaceholder(adType, adUnitId, color);
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        Log.d(StubAdService.TAG, "InterstitialAd.load " + adUnitId + " " + request);
        StubAdService.post(() -> {
            // Fill depends only on the gma.nofill property.
            LoadAdError error = StubAdService.noFillErrorFor(adUnitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "InterstitialAd " + adUnitId + " failed: " + error);
                callback.onAdFailedToLoad(error);
            } else {
                Log.i(StubAdService.TAG, "InterstitialAd " + adUnitId + " loaded");
                callback.onAdLoaded(new InterstitialAd("Interstitial ad", adUnitId, Color.rgb(30, 60, 120)));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        placeholder.setCallback(callback);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity) {
        placeholder.show(activity, null);
    }
}
