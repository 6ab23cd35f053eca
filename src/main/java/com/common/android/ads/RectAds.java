/*
 * Lazily created singleton that gives the MkMultipleRects worker its listener and the calls that
 * pause and resume its requests. It keeps debug and init flags without forwarding them. onDestroy
 * destroys the worker before dropping the instance, so the next getInstance builds a fresh facade.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.platform.multiple.MkMultipleRects;

/**
 * Rect (MREC) facade used by AdsManager; the work is done by MkMultipleRects.
 */
public class RectAds {
    private static RectAds instance;

    private BaseRect mRect;
    private boolean isInited = false;
    private boolean isDebug = false;

    private RectAds() {
        mRect = MkMultipleRects.getInstance();
    }

    public static synchronized RectAds getInstance() {
        if (instance == null) {
            instance = new RectAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mRect.destory();
            instance = null;
        }
    }

    public void setDebugMode(boolean debug) {
        // Stored only; the worker's debug mode is not changed.
        isDebug = debug;
    }

    public void setInited(boolean inited) {
        isInited = inited;
    }

    public void setAdsListener(AdsListener listener) {
        mRect.setAdsListener(listener);
    }

    public void recoveryRequests() {
        mRect.recoveryRequests();
    }

    public void interruptRequests() {
        mRect.interruptRequests();
    }
}
