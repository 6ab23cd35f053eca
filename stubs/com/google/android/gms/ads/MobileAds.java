// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.StubAdService;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i(StubAdService.TAG, "MobileAds.initialize, package " + context.getPackageName());
        // The listener is called on a later main-thread turn without any adapter setup, unlike the
        // real SDK, which first starts its mediation adapters.
        StubAdService.post(() -> {
            Log.i(StubAdService.TAG, "MobileAds initialized");
            if (listener != null) {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i(StubAdService.TAG, "setRequestConfiguration: " + configuration);
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
