package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

/**
 * Receives the state of a shared PromoAdCreative.
 */
public interface PromoAdStateListener {
    /**
     * The promo's assets are on disk. Sent only to listeners whose getAdMarker() equals the
     * creative's current trigger. alreadyPresent is true when no download was needed.
     */
    void onPromoAdAssetDownloaded(DfpCustomPromo promo, String adType, boolean alreadyPresent);

    /**
     * The promo the next show uses. Sent to every listener.
     */
    void onCurrentPromoAdUpdated(DfpCustomPromo promo, String adType);

    /**
     * The ad event prefix of the listening instance.
     */
    String getAdMarker();
}
