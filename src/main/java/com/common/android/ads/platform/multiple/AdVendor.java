/*
 * Lists the supported ad networks, each with the text prefix that ad unit ids carry and a numeric
 * code. Codes run from 1 to 15 in declaration order, and each is unique.
 */
package com.common.android.ads.platform.multiple;

/**
 * Ad vendors. getVendorName() is the ad unit id prefix including its trailing dash, e.g. the id
 * "DFP-/1234/banner" belongs to DFP ("DFP-"). Names hold no other dash, because AdUnitEntry cuts
 * the prefix at the first one.
 */
public enum AdVendor {
    ADMOB("ADMOB-", 1),
    DFP("DFP-", 2),
    DFP_CUSTOM_PROMO("DFP_CUSTOM_PROMO-", 3),
    ADMOB_NATIVE("ADMOB_NATIVE-", 4),
    DFP_IMAGE_NATIVE("DFP_IMAGE_NATIVE-", 5),
    DFP_VIDEO_NATIVE("DFP_VIDEO_NATIVE-", 6),
    UNITY("UNITY-", 7),
    IRON_SOURCE("IRON_SOURCE-", 8),
    AMAZON("AMAZON-", 9),
    APPLOVIN("APPLOVIN-", 10),
    FAN("FAN-", 11),
    MOPUB("MOPUB-", 12),
    ADCOLONY("ADCOLONY-", 13),
    FYBER("FYBER-", 14),
    VUNGLE("VUNGLE-", 15);

    private final String vendorName;
    /**
     * Fixed per constant and independent of ordinal(): ADMOB has ordinal 0 but code 1, so
     * reordering the constants leaves the codes unchanged.
     */
    private final int vendorCode;

    AdVendor(String vendorName, int vendorCode) {
        this.vendorName = vendorName;
        this.vendorCode = vendorCode;
    }

    public String getVendorName() {
        return vendorName;
    }

    public int getVendorCode() {
        return vendorCode;
    }
}
