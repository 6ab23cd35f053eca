// Stand-in for com.google.android.gms.ads.admanager.AdManagerInterstitialAd (Google Mobile Ads, play-services-ads).
// The placeholder creative sends no app events; the listener is kept for the ad's lifetime.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.internal.StubAdService;

public class AdManagerInterstitialAd extends InterstitialAd {
    /**
     * Only stored; the real ad passes its creative's app events here.
     */
    private AppEventListener appEventListener;

    private AdManagerInterstitialAd(String adUnitId) {
        super("Ad Manager interstitial ad", adUnitId, Color.rgb(90, 40, 110));
    }

    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        Log.d(StubAdService.TAG, "AdManagerInterstitialAd.load " + adUnitId + " " + request);
        StubAdService.post(() -> {
            // Fill depends only on the gma.nofill property, never on the request.
            LoadAdError error = StubAdService.noFillErrorFor(adUnitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "AdManagerInterstitialAd " + adUnitId + " failed: " + error);
                callback.onAdFailedToLoad(error);
            } else {
                Log.i(StubAdService.TAG, "AdManagerInterstitialAd " + adUnitId + " loaded");
                callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId));
            }
        });
    }

    public void setAppEventListener(AppEventListener listener) {
        this.appEventListener = listener;
    }
}
