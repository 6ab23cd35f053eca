/*
 * Keeps one lazily created instance per process that holds an interstitial debug flag and an
 * initialized flag; callers get it through getInstance() and then set either flag.
 */
package com.common.android.ads.jni;

/**
 * State holder used on platforms that are neither Android nor Unity (the engine drives the ads
 * through native code).
 */
public class InterstitialAdsJni {
    private static InterstitialAdsJni instance;
    private boolean isDebug = false;
    private boolean isInited = false;

    private InterstitialAdsJni() {
    }

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance.
     */
    public static synchronized InterstitialAdsJni getInstance() {
        if (instance == null) {
            instance = new InterstitialAdsJni();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public void setInited(boolean inited) {
        isInited = inited;
    }
}
