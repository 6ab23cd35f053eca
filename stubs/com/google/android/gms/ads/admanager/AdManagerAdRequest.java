// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdRequest (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class AdManagerAdRequest extends AdRequest {
    private final Map<String, String> customTargeting;

    private AdManagerAdRequest(Map<Class, Bundle> networkExtras, Map<String, String> customTargeting) {
        super(networkExtras);
        this.customTargeting = new HashMap<>(customTargeting);
    }

    @Override
    public String toString() {
        return super.toString() + "{customTargeting=" + customTargeting + "}";
    }

    /**
     * Only the single-value addCustomTargeting is offered; the library also takes a list of values
     * per key.
     */
    public static class Builder {
        private final Map<Class, Bundle> networkExtras = new HashMap<>();
        private final Map<String, String> customTargeting = new HashMap<>();

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(networkExtras, customTargeting);
        }
    }
}
