/*
 * Immutable settings for one ad unit, assembled through the nested Builder. Each Builder setter
 * stores one value and returns the builder for chaining. build copies every value into a new
 * AdUnitConfig, so later builder changes do not alter configs already built. Fields never set stay
 * null or false.
 */
package com.common.android.base.adunit;

/**
 * The settings of one ad unit handed to an MkAdBasePlugin.
 */
public class AdUnitConfig {
    /**
     * All fields are final, so a built config can be shared between threads.
     */
    private final String adUnit;
    private final String adVendorName;
    private final boolean fullScreenAd;
    private final String adSlot;
    private final boolean rewardAd;
    private final boolean supportAmazonAps;
    private final String appId;

    /**
     * Private, so the Builder is the only way to create a config.
     */
    private AdUnitConfig(Builder builder) {
        adUnit = builder.adUnit;
        adVendorName = builder.adVendorName;
        fullScreenAd = builder.fullScreenAd;
        adSlot = builder.adSlot;
        rewardAd = builder.rewardAd;
        supportAmazonAps = builder.supportAmazonAps;
        appId = builder.appId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    /** The unit-id prefix of the vendor, with its trailing dash. */
    public String getAdVendorName() {
        return adVendorName;
    }

    public boolean isFullScreenAd() {
        return fullScreenAd;
    }

    public String getAdSlot() {
        return adSlot;
    }

    public boolean isRewardAd() {
        return rewardAd;
    }

    public boolean isSupportAmazonAps() {
        return supportAmazonAps;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        // Used for logging; unset fields print as "null".
        return "AdUnitConfig{adUnit=" + adUnit + ", vendor=" + adVendorName + ", fullScreen=" + fullScreenAd
                + ", slot=" + adSlot + ", reward=" + rewardAd + ", aps=" + supportAmazonAps + ", appId=" + appId + "}";
    }

    /**
     * The builder can be reused: calling build again after more setter calls yields a second
     * config with the updated values.
     */
    public static class Builder {
        private String adUnit;
        private String adVendorName;
        private boolean fullScreenAd;
        private String adSlot;
        private boolean rewardAd;
        private boolean supportAmazonAps;
        private String appId;

        public Builder() {
        }

        public Builder setAdUnit(String adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public Builder setAdVendorName(String adVendorName) {
            this.adVendorName = adVendorName;
            return this;
        }

        /**
         * The setter names differ from the getters (setIsFullScreenAd versus isFullScreenAd); the
         * flag defaults to false.
         */
        public Builder setIsFullScreenAd(boolean fullScreenAd) {
            this.fullScreenAd = fullScreenAd;
            return this;
        }

        public Builder setAdSlot(String adSlot) {
            this.adSlot = adSlot;
            return this;
        }

        public Builder setIsRewardAd(boolean rewardAd) {
            this.rewardAd = rewardAd;
            return this;
        }

        public Builder setSupportAmazonAps(boolean supportAmazonAps) {
            this.supportAmazonAps = supportAmazonAps;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * No field is validated, so a missing adUnit or vendor is passed on as null.
         */
        public AdUnitConfig build() {
            return new AdUnitConfig(this);
        }
    }
}
