package com.common.android.ads.platform.multiple.admobnative;

/**
 * Events of the AdMob native interstitial shown by AdmobNativeInterstitialActivity; uuid is the
 * ad unit id.
 */
public interface AdmobNativeAdsListener {

    /** The native interstitial is on screen. */
    void onAdmobNativeAdsImpression(String uuid);

    /** The native interstitial was closed by the user. */
    void onAdmobNatvieAdsClose(String uuid);
}
