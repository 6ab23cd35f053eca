/*
 * Per-unit banner events sent to a manager. Each callback carries the MkBannerAd that raised it,
 * so one listener can serve several banner units at once.
 */
package com.common.android.ads.platform.multiple;

/**
 * Callbacks from one banner unit to its manager.
 */
public interface MkInnerBannerListener {
    void onBannerAdLoaded(MkBannerAd adView);

    void onBannerAdFailedToLoad(MkBannerAd adView, String errorCode);

    void onBannerAdOpened(MkBannerAd adView);

    void onBannerAdLeftApplication(MkBannerAd adView);

    void onBannerAdClosed(MkBannerAd adView);

    void onBannerAdClicked(MkBannerAd adView);
}
