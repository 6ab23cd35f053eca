/*
 * Plain data holder that Gson fills from a promo config's JSON; its single field carries the list
 * of promo creatives.
 */
package com.common.android.ads.platform.multiple.videonative;

import java.util.List;

/**
 * Gson bean of a promo config (vitial_phone, vitial_tablet or scrolling_banner):
 * {"apps": [ promo creative, ... ]}. apps is re-serialised as the promo JSON array.
 */
public class PromoAdRemoteConfig {
    public List<DfpCustomPromo> apps;

    public PromoAdRemoteConfig() {
    }
}
