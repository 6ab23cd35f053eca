/*
 * Lazily created singleton that only stores the debug flag it is given. It has no init flag, loads
 * and shows nothing, and has no call that clears its instance.
 */
package com.common.android.ads.jni;

/**
 * State holder used on platforms that are neither Android nor Unity (the engine drives the ads
 * through native code).
 */
public class HouseInterstitialAdsJni {
    private static HouseInterstitialAdsJni instance;
    private boolean isDebug = false;

    private HouseInterstitialAdsJni() {
    }

    public static synchronized HouseInterstitialAdsJni getInstance() {
        if (instance == null) {
            instance = new HouseInterstitialAdsJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }
}
