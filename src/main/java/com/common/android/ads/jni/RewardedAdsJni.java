/*
 * Keeps one lazily created instance per process that holds a rewarded-ad debug flag and an
 * initialized flag; callers get it through getInstance() and then set either flag.
 */
package com.common.android.ads.jni;

/**
 * State holder used on platforms that are neither Android nor Unity (the engine drives the ads
 * through native code).
 */
public class RewardedAdsJni {
    private static RewardedAdsJni instance;
    private boolean isDebug = false;
    private boolean isInited = false;

    private RewardedAdsJni() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RewardedAdsJni getInstance() {
        if (instance == null) {
            instance = new RewardedAdsJni();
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
