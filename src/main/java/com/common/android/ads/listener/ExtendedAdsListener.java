/*
 * Adds callbacks to the app-facing ad callbacks that also pass the ad object, so a receiver can
 * tell which unit fired, plus a reward callback for rewarded ads.
 */
package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * AdsListener plus callbacks that carry the ad object (an MkBannerAd or MkFullScreenAd) and the
 * reward result.
 */
public interface ExtendedAdsListener extends AdsListener {
    /**
     * adObj is typed Object, so a receiver casts it to the ad class it handles.
     */
    void onAdsLoadedWithInfo(AdType type, Object adObj);

    void onAdsClickedWithInfo(AdType type, Object adObj);

    void onAdsExpandedWithInfo(AdType type, Object adObj);

    void onAdsCollapsedWithInfo(AdType type, Object adObj);

    void onAdsFailedWithInfo(AdType type, AdsErrorCode errorCode, Object adObj);

    /**
     * @param itemName  the ad unit id
     * @param amount    1 for a completed ad, 0 when skipped
     * @param isSkipped true when the user closed the ad before the reward
     */
    void onRewarded(String itemName, int amount, boolean isSkipped);
}
