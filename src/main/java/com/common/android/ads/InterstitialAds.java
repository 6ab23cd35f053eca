/*
 * Binds the shared full-screen facade to the MkMultipleInterstitials worker as a lazily created
 * singleton. onDestroy destroys that worker and drops the instance, so the next getInstance builds
 * a fresh one.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleInterstitials;

/**
 * Interstitial facade used by AdsManager; the work is done by MkMultipleInterstitials.
 */
public class InterstitialAds extends FullScreenAdsFacade {
    private static InterstitialAds instance;

    private InterstitialAds() {
        super("InterstitialAds", MkMultipleInterstitials.getInstance());
    }

    public static synchronized InterstitialAds getInstance() {
        if (instance == null) {
            instance = new InterstitialAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.onDestroy();
            instance = null;
        }
    }
}
