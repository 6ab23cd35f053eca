/*
 * Maps each ad kind to an explicit integer code, from 0 for none to 6 for rect ads. The codes are
 * given explicitly rather than taken from ordinal(), so reordering the constants does not change
 * what getValue() returns.
 */
package com.common.android.ads;

/**
 * Ad kinds. getValue() is the numeric code the game passes to AdsManager (showAd, removeAd, ...)
 * and that Unity messages carry back as "ad_type". These codes are not the AdsManager.AD_* masks.
 */
public enum AdType {
    AdTypeNone(0),
    AdTypeBannerAds(1),
    AdTypeInterstitialAds(2),
    AdTypeHouseInterstitialAds(3),
    AdTypeRewardedAds(4),
    AdTypeNativeAds(5),
    AdTypeRectAds(6);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
