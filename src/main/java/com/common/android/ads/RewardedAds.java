/*
 * Binds the shared full-screen facade to the MkMultipleRewards worker as a lazily created
 * singleton. onDestroy destroys that worker and drops the instance, so the next getInstance builds
 * a fresh one.
 */
package com.common.android.ads;

import com.common.android.ads.platform.multiple.MkMultipleRewards;

/**
 * Rewarded facade used by AdsManager; the work is done by MkMultipleRewards.
 */
public class RewardedAds extends FullScreenAdsFacade {
    private static RewardedAds instance;

    private RewardedAds() {
        super("RewardedAds", MkMultipleRewards.getInstance());
    }

    public static synchronized RewardedAds getInstance() {
        if (instance == null) {
            instance = new RewardedAds();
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
