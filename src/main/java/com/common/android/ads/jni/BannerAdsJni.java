/*
 * Lazily created singleton that only stores the debug and init flags it is given. It loads and
 * shows nothing itself and has no call that clears its instance.
 */
package com.common.android.ads.jni;

/**
 * State holder used on platforms that are neither Android nor Unity (the engine drives the ads
 * through native code).
 */
public class BannerAdsJni {
    private static BannerAdsJni instance;
    private boolean isDebug = false;
    private boolean isInited = false;

    private BannerAdsJni() {
    }

    public static synchronized BannerAdsJni getInstance() {
        if (instance == null) {
            instance = new BannerAdsJni();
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
