package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.utils.TLog;

import java.util.HashMap;

/**
 * Rewarded facade used by AdsManager; the work is done by MkMultipleRewards.
 */
public class RewardedAds {
    private static final String TAG = "RewardedAds";
    private static RewardedAds instance;

    private BaseInterstitial mRewarded;
    private boolean isInited = false;
    private boolean isDebug = false;

    private RewardedAds() {
        mRewarded = MkMultipleRewards.getInstance();
    }

    public static synchronized RewardedAds getInstance() {
        if (instance == null) {
            instance = new RewardedAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mRewarded.onDestroy();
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
        mRewarded.setAdsListener(listener);
    }

    public void refresh() {
        mRewarded.refresh();
    }

    /** 1 = cross-promo and custom units, 2 = third-party units. */
    public void preload(int level) {
        mRewarded.preload(level);
    }

    public void preloadAll() {
        mRewarded.preloadAll();
    }

    /** Whether an ad was shown. */
    public boolean show() {
        boolean shown = mRewarded.show();
        if (isDebug) {
            TLog.d(TAG, "show: ", shown);
        }
        return shown;
    }

    /** Shows the first ready ad; extraInfo goes into its showed and closed events. */
    public boolean showWithInfo(HashMap<String, String> extraInfo) {
        boolean shown = mRewarded.showWithInfo(extraInfo);
        if (isDebug) {
            TLog.d(TAG, "show: ", shown);
        }
        return shown;
    }

    public void recoveryRequests() {
        mRewarded.recoveryRequests();
    }

    public void interruptRequests() {
        mRewarded.interruptRequests();
    }
}
