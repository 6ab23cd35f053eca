/*
 * Base of the interstitial, house interstitial and rewarded facades. Each subclass passes a log
 * tag and its BaseInterstitial worker, and every public call is forwarded to that worker. The
 * facade adds only an init flag, stored without being checked, and a debug flag that decides
 * whether show results are logged under the tag.
 */
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.utils.TLog;

import java.util.HashMap;

/**
 * What the interstitial, house interstitial and rewarded facades share: AdsManager's calls handed
 * on to the manager that does the work.
 */
abstract class FullScreenAdsFacade {
    private final String tag;

    /**
     * Package-private, so a subclass's onDestroy can destroy the worker before dropping its
     * instance.
     */
    BaseInterstitial mInterstitial;
    private boolean isInited = false;
    private boolean isDebug = false;

    FullScreenAdsFacade(String tag, BaseInterstitial manager) {
        this.tag = tag;
        mInterstitial = manager;
    }

    public void setDebugMode(boolean debug) {
        // Not forwarded to the worker, unlike BannerAds.setDebugMode; it only turns on the show
        // logs below.
        isDebug = debug;
    }

    public void setInited(boolean inited) {
        isInited = inited;
    }

    public boolean isInited() {
        return isInited;
    }

    public void setAdsListener(AdsListener listener) {
        mInterstitial.setAdsListener(listener);
    }

    public void refresh() {
        mInterstitial.refresh();
    }

    /** 1 = cross-promo and custom units, 2 = third-party units. */
    public void preload(int level) {
        mInterstitial.preload(level);
    }

    public void preloadAll() {
        mInterstitial.preloadAll();
    }

    /** Whether an ad was shown. */
    public boolean show() {
        boolean shown = mInterstitial.show();
        if (isDebug) {
            TLog.d(tag, "show: ", shown);
        }
        return shown;
    }

    /** Shows the first ready ad; extraInfo goes into its showed and closed events. */
    public boolean showWithInfo(HashMap<String, String> extraInfo) {
        boolean shown = mInterstitial.showWithInfo(extraInfo);
        if (isDebug) {
            TLog.d(tag, "show: ", shown);
        }
        return shown;
    }

    public void recoveryRequests() {
        mInterstitial.recoveryRequests();
    }

    public void interruptRequests() {
        mInterstitial.interruptRequests();
    }
}
