/*
 * Immutable holder that pairs a loaded GMA native ad with its ad unit id and show listener; all
 * three are fixed at construction.
 */
package com.common.android.ads.platform.multiple.admobnative;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded GMA native ad with the listener that gets its show events, keyed by ad unit id in
 * AdmobNativeBridge.
 */
public class AdmobNativeBean {
    /**
     * The map key in AdmobNativeBridge; a later bean with the same id replaces this one there.
     */
    private final String adUnitId;
    private final AdmobNativeAdsListener listener;
    private final NativeAd nativeAd;

    public AdmobNativeBean(String adUnitId, AdmobNativeAdsListener listener, NativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.listener = listener;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdmobNativeAdsListener getListener() {
        return listener;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
