/*
 * Carrier of one cross-promo show. The uuid, listener and promo are fixed at construction, while
 * the ad unit id is set afterwards through setAdUnit. getUuid is package-private and serves
 * DfpCustomCrossAdBridge as its map key.
 */
package com.common.android.ads.platform.multiple.videonative;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

/**
 * What the cross-promo window needs for one show: the promo, the real ad unit id and the
 * listener. It is registered in DfpCustomCrossAdBridge under the promo uuid.
 */
public class DfpCustomCrossBean {
    private final String mUuid;
    private final DfpCustomTemplateAdsListener mListener;
    private final DfpCustomPromo mDfpCustomPromo;
    /**
     * Null until setAdUnit is called; the window reads it back through getAdUnit.
     */
    private String mAdUnit;
    private NativeCustomFormatAd mNativeCustomTemplateAd;

    public DfpCustomCrossBean(String uuid, DfpCustomTemplateAdsListener listener, DfpCustomPromo promo) {
        mUuid = uuid;
        mListener = listener;
        mDfpCustomPromo = promo;
    }

    String getUuid() {
        return mUuid;
    }

    public void setAdUnit(String adUnitId) {
        mAdUnit = adUnitId;
    }

    public String getAdUnit() {
        return mAdUnit;
    }

    public DfpCustomPromo getDfpCustomPromo() {
        return mDfpCustomPromo;
    }

    public DfpCustomTemplateAdsListener getListener() {
        return mListener;
    }

    /**
     * Promo beans carry no Ad Manager custom-format ad, so this stays null.
     */
    public NativeCustomFormatAd getNativeCustomTemplateAd() {
        return mNativeCustomTemplateAd;
    }

    @Override
    public String toString() {
        // The promo is printed through its own toString, which includes its URLs and counters.
        return "DfpCustomCrossBean{uuid=" + mUuid + ", adUnit=" + mAdUnit + ", promo=" + mDfpCustomPromo + "}";
    }
}
