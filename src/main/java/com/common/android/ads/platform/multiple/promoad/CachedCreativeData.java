/*
 * Plain Gson holder: one list of DfpCustomPromo items under the field name
 * cachedDfpCustomPromoList, with a no-argument constructor for deserialization.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

import java.util.List;

/**
 * Gson wrapper of the promo creatives that PromoAdCreative persists under its creative id.
 */
public class CachedCreativeData {
    List<DfpCustomPromo> cachedDfpCustomPromoList;

    public CachedCreativeData() {
    }
}
