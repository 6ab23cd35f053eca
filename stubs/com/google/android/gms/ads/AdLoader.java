// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads, play-services-ads): native ad loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.internal.StubAdService;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final NativeAdOptions nativeAdOptions;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.nativeAdOptions = builder.nativeAdOptions;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d(StubAdService.TAG, "AdLoader.loadAd " + adUnitId + " " + request + " " + nativeAdOptions);
        // Nothing is fetched here, unlike the real AdLoader, which requests the ad from Google's
        // servers. StubAdService.noFillErrorFor alone decides between a failure and a NativeAd
        // built on the spot.
        StubAdService.post(() -> {
            LoadAdError error = StubAdService.noFillErrorFor(adUnitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "Native ad " + adUnitId + " failed: " + error);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                return;
            }
            Log.i(StubAdService.TAG, "Native ad " + adUnitId + " loaded");
            NativeAd nativeAd = new NativeAd(adUnitId, adListener);
            if (nativeAdLoadedListener != null) {
                nativeAdLoadedListener.onNativeAdLoaded(nativeAd);
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private NativeAdOptions nativeAdOptions;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
