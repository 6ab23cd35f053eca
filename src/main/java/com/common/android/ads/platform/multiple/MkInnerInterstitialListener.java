/*
 * Per-unit full-screen events reported to a manager. Each callback passes the MkFullScreenAd that
 * raised it, so a single listener can tell several units apart and track each one's load and show
 * state.
 */
package com.common.android.ads.platform.multiple;

/**
 * Callbacks from one full-screen unit to its manager.
 */
public interface MkInnerInterstitialListener {
    void onInterstitialAdLoaded(MkFullScreenAd ad);

    void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String reason);

    void onInterstitialAdOpened(MkFullScreenAd ad);

    void onInterstitialAdLeftApplication(MkFullScreenAd ad);

    /** The show watchdog ran out before the ad opened. */
    void onInterstitialAdOpenedFailed(MkFullScreenAd ad);

    void onInterstitialAdClosed(MkFullScreenAd ad);
}
