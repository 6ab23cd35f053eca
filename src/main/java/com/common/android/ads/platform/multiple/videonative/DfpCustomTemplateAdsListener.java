/*
 * Callback contract through which the cross-promo window reports its three events for one creative
 * (impression, click and close), each tagged with the bean's ad unit id so the implementer can
 * attribute them.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.os.Bundle;

/**
 * Events of the cross-promo window (DfpCustomCrossVideoInterstitialActivity). adUnit is the real
 * ad unit id of the bean.
 */
public interface DfpCustomTemplateAdsListener {
    /**
     * The creative's files are present and the window is about to draw them.
     */
    void onCustomCrossAdsImpression(String adUnit);

    void onCustomCrossAdsClick(String adUnit);

    /**
     * params holds the boolean "clickClose": true when the window closed after a click-through.
     */
    void onCustomCrossAdsClose(String adUnit, Bundle params);
}
