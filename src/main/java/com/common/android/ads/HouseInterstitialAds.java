/*
 * Binds the shared full-screen facade to the MkMultipleHouseInterstitials worker as a lazily
 * created singleton. onDestroy destroys that worker and drops the instance, so the next
 * getInstance builds a fresh one.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;

/**
 * House interstitial facade used by AdsManager; the work is done by MkMultipleHouseInterstitials.
 */
public class HouseInterstitialAds extends FullScreenAdsFacade {
    private static HouseInterstitialAds instance;

    private HouseInterstitialAds() {
        super("HouseInterstitialAds", MkMultipleHouseInterstitials.getInstance());
    }

    public static synchronized HouseInterstitialAds getInstance() {
        if (instance == null) {
            instance = new HouseInterstitialAds();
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
