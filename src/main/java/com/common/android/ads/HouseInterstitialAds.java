package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;
import com.common.android.utils.TLog;

import java.util.HashMap;

/**
 * House interstitial facade used by AdsManager; the work is done by MkMultipleHouseInterstitials.
 */
public class HouseInterstitialAds {
    private static final String TAG = "HouseInterstitialAds";
    private static HouseInterstitialAds instance;

    BaseInterstitial mInterstitial;
    private boolean isInited = false;
    private boolean isDebug = false;

    private HouseInterstitialAds() {
        mInterstitial = MkMultipleHouseInterstitials.getInstance();
    }

    public static synchronized HouseInterstitialAds getInstance() {
        if (instance == null) {
            instance = new HouseInterstitialAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mInterstitial.onDestroy();
            instance = null;
        }
    }

    public void setDebugMode(boolean debug) {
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
            TLog.d(TAG, "show: ", shown);
        }
        return shown;
    }

    /** Shows the first ready ad; extraInfo goes into its showed and closed events. */
    public boolean showWithInfo(HashMap<String, String> extraInfo) {
        boolean shown = mInterstitial.showWithInfo(extraInfo);
        if (isDebug) {
            TLog.d(TAG, "show: ", shown);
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
