/*
 * Common base for the full-screen ad managers. It holds the app listener, an auto-show flag and a
 * reload handler, and leaves loading, showing and request control to subclasses. getAdId reads the
 * subclass's priority-ordered unit list and reports the first loaded unit.
 */
package com.common.android.ads.platform;

import android.content.Context;
import android.os.Handler;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkFullScreenAd;

import java.util.HashMap;
import java.util.List;

/**
 * Base of the full-screen managers (interstitial, house interstitial, rewarded).
 */
public abstract class BaseInterstitial {
    protected AdsListener adsListener;
    /** Main-looper handler; each manager creates it in initInterstitial(). */
    protected Handler mReloadHandler = null;
    protected boolean isAutoShow = false;

    public BaseInterstitial() {
    }

    public BaseInterstitial(Context context) {
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /**
     * Unit id of the first loaded unit, in priority order, or null when none is loaded.
     */
    public String getAdId() {
        List<MkFullScreenAd> ads = getAdItemList();
        // A null list and null entries are skipped, so an absent or empty list yields null rather
        // than an exception.
        if (ads != null) {
            for (MkFullScreenAd ad : ads) {
                // Order decides the result: for the list [A not loaded, B loaded, C loaded], B's
                // id is returned.
                if (ad != null && ad.isLoaded()) {
                    return ad.getAdUnitId();
                }
            }
        }
        return null;
    }

    public abstract void initInterstitial();

    public abstract void refresh();

    /** Bit 1 = promo units, bit 2 = the others. */
    public abstract void preload(int flags);

    public abstract void preloadAll();

    public abstract boolean isPreloaded();

    public abstract boolean isLoad();

    public abstract boolean show();

    public abstract boolean showWithInfo(HashMap<String, String> extraInfo);

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean isAutoShow();

    public abstract void onDestroy();

    public abstract List<MkFullScreenAd> getAdItemList();

    public abstract void recoveryRequests();

    public abstract void interruptRequests();
}
