// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only network extras; the library's keywords, content URL and other request options are
 * absent.
 */
public class AdRequest {
    private final Map<Class, Bundle> networkExtras;

    protected AdRequest(Map<Class, Bundle> networkExtras) {
        this.networkExtras = new HashMap<>(networkExtras);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{networkExtras=" + networkExtras.keySet() + "}";
    }

    public static class Builder {
        private final Map<Class, Bundle> networkExtras = new HashMap<>();

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
