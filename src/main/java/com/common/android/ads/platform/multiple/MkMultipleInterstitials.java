/*
 * Manages a single shared set of interstitial ads, one per ad unit id, and shows the first one
 * that is ready. The ids come from remote config when it exists, otherwise from manifest metadata
 * by device type, with an optional promo id appended last. initInterstitial parses the ids once
 * and builds a main-looper handler; preload and preloadAll queue one preload message per ad on
 * that handler, one second apart, and when the number of sent preloads reaches the list size the
 * interstitial queue timer is started. Callbacks from the ads keep the shared full-screen-showing
 * flag current and request a reload after a close or another ad after a failed open. Activity
 * lifecycle callbacks pause every ad when the app goes to the background and resume ads that are
 * not showing when the app returns.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.system.SystemInfo;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MkMultipleInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by getInstance and set back to null in onDestroy, so the next getInstance
     * builds a new object.
     */
    private static MkMultipleInterstitials instance = null;
    private static String TAG = "InterstitialLog";
    /**
     * Filled together with mInterstitialAds in initIds: each accepted id adds one entry to this
     * list and one ad to the other, so the same position in both lists refers to the same ad unit.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();
    private List<MkFullScreenAd> mInterstitialAds = new ArrayList<>();
    /**
     * Guards the one-time call to initIds from initInterstitial; refresh calls initIds directly
     * and does not check it.
     */
    private boolean bInited = false;
    /**
     * Counts preload messages handled by mReloadHandler; when it reaches the ad count the queue
     * timer is started.
     */
    private int mInitPreloadFinishedCounter = 0;

    /**
     * Registering for lifecycle callbacks is what drives the pause and resume handling in
     * onActivityStopped and onActivityResumed; with no application from the SDK, those calls never
     * arrive.
     */
    private MkMultipleInterstitials() {
        Application application = MkSDK.getInstance().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleInterstitials(Context context) {
        super(context);
        Application application = MkSDK.getInstance().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * @deprecated Use {@link #getInstance()} instead.
     */
    @Deprecated
    public static MkMultipleInterstitials getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleInterstitials(context);
        }
        return instance;
    }

    /**
     * Builds the instance on the first call under the class lock, and later calls return that same
     * object.
     */
    public static MkMultipleInterstitials getInstance() {
        if (instance == null) {
            synchronized (MkMultipleInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleInterstitials();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        // Also passes the listener to every ad that already exists; ads built later in initIds
        // take the adsListener field at build time.
        super.setAdsListener(listener);
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd mf : mInterstitialAds) {
                mf.setAdsListener(listener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the position of the first loaded, unexpired ad, and 0 when none is ready, so 0 means
     * either the first ad or no ad. Example: not loaded, loaded, loaded gives 1.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd fullScreenAd = mInterstitialAds.get(i);
                if (fullScreenAd.isLoaded() && !fullScreenAd.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String adIds = "";
        // With test ads on, adIds becomes null and the method returns before creating any ad.
        if (AppUtils.isTestAds(context)) {
            adIds = null;
        } else {
            String metaDataKey = "";
            if (AppUtils.isTablet(context)) {
                metaDataKey = "Pad Interstitial";
            } else {
                metaDataKey = "Phone Interstitial";
            }
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            adIds = AppUtils.getStringMetaData(context, metaDataKey);
            // Remote config, whenever it exists, replaces the metadata value; if its getter
            // returns null, no ads are created.
            if (adsRemoteConfig != null) {
                adIds = AppUtils.isTablet(context) ? adsRemoteConfig.getPadInterstitialIds() : adsRemoteConfig.getPhoneInterstitialIds();
            }
        }
        if (adIds == null) {
            return;
        }
        PromoAdRemoteConfig vitialRemoteConfig = AdsManager.getInstance().getVitialRemoteConfig();
        // A promo id is added only when the promo remote config exists and both ProjectId and the
        // app version are non-empty.
        if (vitialRemoteConfig != null) {
            String projectID = AppUtils.getStringMetaData(context, "ProjectId");
            String version = SystemInfo.getAppVersion(context);
            if (!TextUtils.isEmpty(projectID) && !TextUtils.isEmpty(version)) {
                String deviceName = (AppUtils.isTablet(context)) ? "Tablet" : "Phone";
                // Example: ProjectId "abc", version "1.2" on a phone gives
                // "DFP_CUSTOM_PROMO-ABC-Vitial-Phone-v1.2" followed by the fixed suffix.
                String promoId = "DFP_CUSTOM_PROMO-" + projectID.toUpperCase() + "-Vitial-" + deviceName + "-v" + version + "|xxxxxx";
                // Appended after all other ids, so the promo ad sits last in the list and is
                // reached last by showWithInfo.
                adIds = adIds + "," + promoId;
            } else {
                TLog.e(TAG, "Vitial  ad id needs a ProjectId");
            }
        }
        final String[] ids = adIds.split(",");
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                String unitId = ids[i].trim();
                TLog.d(TAG, "Initiate: Ad unit[", i, "] = ", unitId);
                // Blank entries and ids already in mAdUnitIDs are skipped, so a repeated id yields
                // one ad.
                if (!TextUtils.isEmpty(unitId)) {
                    if (mAdUnitIDs != null && !isAdUnitContained(unitId)) {
                        AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(unitId);
                        mAdUnitIDs.add(adUnitEntry);
                        // The index given here is the raw position in the split array, which can
                        // differ from the ad's position in mInterstitialAds when entries were
                        // skipped.
                        MkFullScreenAd fullScreenAd = new MkFullScreenAd.Builder(context)
                                .setAdListener(adsListener)
                                .setMkCustomInterstitialListener(this)
                                .setAdVendor(adUnitEntry.getVendor())
                                .setAdID(adUnitEntry.getAdUnitId())
                                .setIndex(i)
                                .setAdPrefix(adUnitEntry.getPrefix())
                                .setExtra(adUnitEntry.getExtra())
                                .setContainer(mInterstitialAds)
                                .setAdType(AdType.AdTypeInterstitialAds)
                                .build();
                        mInterstitialAds.add(fullScreenAd);
                    }
                }
            }
            // Skipped entries leave gaps in the indexes, so each ad's index is rewritten to its
            // list position. Example: "a, ,a,b" gives four ids but two ads, and b's index goes
            // from 3 to 1. getNextAdToLoad compares indexes with list positions, so they must
            // agree.
            if (mInterstitialAds.size() != ids.length) {
                for (int i = 0; i < mInterstitialAds.size(); i++) {
                    MkFullScreenAd temp = mInterstitialAds.get(i);
                    if (temp != null) {
                        temp.setIndex(i);
                    }
                }
            }
        }
    }

    /**
     * An empty id counts as already contained, so callers never add it.
     */
    private boolean isAdUnitContained(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return true;
        }
        if (mAdUnitIDs != null) {
            int count = mAdUnitIDs.size();
            for (int i = 0; i < count; i++) {
                AdUnitEntry entry = mAdUnitIDs.get(i);
                if (entry != null && unitId.equals(entry.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }
        // The handler is built once on the main looper; preload and preloadAll post to it, which
        // is why they call initInterstitial first.
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60101 is the code of every queued preload message; refresh and onDestroy
                    // remove pending ones by this code.
                    if (msg.what == 60101) {
                        if (msg.obj instanceof MkFullScreenAd) {
                            ((MkFullScreenAd) msg.obj).preload("initiate");
                            // Counts each handled message, whether it was queued by preload or by
                            // preloadAll.
                            mInitPreloadFinishedCounter += 1;
                            if (mInterstitialAds != null
                                    && mInitPreloadFinishedCounter == mInterstitialAds.size()) { // all initial preloads sent, start the queue timer
                                TLog.d(TAG, "Start Interstitial queue timer");
                                AdsManager.getInstance().startQueueTimer(AdsManager.AD_INTERSTITIAL);
                            }
                        }
                    }
                }
            };
        }
    }


    /**
     * Destroys the ads and drops their queued preloads, clears both lists, parses the ids again
     * and preloads every ad.
     */
    @Override
    public void refresh() {
        if (mAdUnitIDs != null) {
            mAdUnitIDs.clear();
        }
        if (mInterstitialAds != null) {
            for (MkFullScreenAd fullAd : mInterstitialAds) {
                fullAd.destroy();
            }
            mInterstitialAds.clear();
        }
        // Pending preload messages still point at the ads destroyed above, so they are dropped
        // before new ads are built.
        if (mReloadHandler != null) {
            mReloadHandler.removeMessages(60101);
        }
        // Called directly because bInited is already true after the first initInterstitial.
        initIds();
        preloadAll();
    }

    @Override
    public void preload(int flags) {
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            List<MkFullScreenAd> list = new ArrayList<>();
            List<MkFullScreenAd> promoList = new ArrayList<>();
            List<MkFullScreenAd> extraList = new ArrayList<>();
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd temp = mInterstitialAds.get(i);
                if (temp.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    promoList.add(temp);
                } else {
                    extraList.add(temp);
                }
            }
            boolean needAddPromo = (flags & 1) == 1;
            if (!promoList.isEmpty() && needAddPromo) {
                list.addAll(promoList);
            }
            boolean needAddExtra = (flags & 2) == 2;
            if (!extraList.isEmpty() && needAddExtra) {
                list.addAll(extraList);
            }

            for (int i = 0; i < list.size(); i++) {
                Message message = mReloadHandler.obtainMessage();
                message.obj = list.get(i);
                message.what = 60101;
                // Delays grow by one second per ad: the first is sent at once, the second after
                // 1000 ms, the third after 2000 ms.
                mReloadHandler.sendMessageDelayed(message, i * 1000);
            }
        }
    }

    @Override
    public void preloadAll() {
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            List<MkFullScreenAd> list = new ArrayList<>();
            List<MkFullScreenAd> promoList = new ArrayList<>();
            List<MkFullScreenAd> extraList = new ArrayList<>();
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd temp = mInterstitialAds.get(i);
                if (temp.getVendor() == AdVendor.DFP) {
                    list.add(temp);
                } else if (temp.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    promoList.add(temp);
                } else {
                    extraList.add(temp);
                }
            }
            if (!promoList.isEmpty()) {
                list.addAll(promoList);
            }
            if (!extraList.isEmpty()) {
                list.addAll(extraList);
            }

            for (int i = 0; i < list.size(); i++) {
                Message message = mReloadHandler.obtainMessage();
                message.obj = list.get(i);
                message.what = 60101;
                mReloadHandler.sendMessageDelayed(message, i * 1000);
            }
        }
    }

    /**
     * Returns the first ad other than position excludedIndex that is not loaded or has expired, or
     * null when all the others are ready.
     */
    private MkFullScreenAd getNextAdToLoad(int excludedIndex) {
        // j is a list position while excludedIndex is an ad index; this works because initIds
        // keeps the two equal.
        for (int j = 0; j < mInterstitialAds.size(); j++) {
            MkFullScreenAd fullAd = mInterstitialAds.get(j);
            if ((!fullAd.isLoaded() || fullAd.isAdExpired()) && j != excludedIndex) {
                return fullAd;
            }
        }
        return null;
    }

    @Override
    public boolean isPreloaded() {
        // Same result as isLoad: true when at least one ad is loaded and not expired.
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd fullScreenAd = mInterstitialAds.get(i);
                if (fullScreenAd.isLoaded() && !fullScreenAd.isAdExpired()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean show() {
        return showWithInfo(null);
    }

    @Override
    public boolean showWithInfo(HashMap<String, String> extraInfo) {
        // A call within 2000 ms of the previous one returns false before the show counter is
        // raised.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }
        // Every call that passes the double-call check is counted and reported, even if it then
        // fails.
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT++;
        AdsMsg.sendAdPlacementEvent("interstitial", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
        String event = "interstitial" + "_" + "ads_show_failed";
        // If another full-screen ad is already showing, the call is reported as show_exist but
        // still returns true. Each failure sends two events: one named for interstitials without
        // extraInfo, and a generic one with extraInfo.
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra(event, "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extraInfo);
            return true;
        } else if (!isLoad()) {
            AdsMsg.sendAdsShowStatusEventWithExtra(event, "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extraInfo);
            return false;
        }

        if (isInterstitialArrayAviable()) {
            // List order is the priority: the first loaded, unexpired ad is shown.
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd fullScreen = mInterstitialAds.get(i);
                if (fullScreen != null && fullScreen.isLoaded() && !fullScreen.isAdExpired()) {
                    fullScreen.setAdsNumForEvent(AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                    boolean result = fullScreen.show(extraInfo);
                    // Non-promo ads have their loaded status reset right after show; promo ads
                    // keep theirs and are updated through notifyUpdatePromoAd when closed.
                    if (fullScreen.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        fullScreen.resetLoadedStatus();
                    }
                    return result;
                } else if (fullScreen.isLoaded() && fullScreen.isAdExpired()) {
                    fullScreen.preload("Expired");
                }
            }
        }
        return false;
    }

    @Override
    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        // After this the list is null, so isInterstitialArrayAviable returns false; pending
        // preloads are removed, the callbacks are unregistered, and the singleton is cleared.
        if (mInterstitialAds != null) {
            for (MkFullScreenAd fullAd : mInterstitialAds) {
                fullAd.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }
        if (mReloadHandler != null) {
            mReloadHandler.removeMessages(60101);
        }
        Application application = MkSDK.getInstance().getApplication();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;

    }

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mInterstitialAds;
    }

    @Override
    public void recoveryRequests() {
        // Forwards to each ad in list order.
        for (MkFullScreenAd fullAd : mInterstitialAds) {
            fullAd.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd fullAd : mInterstitialAds) {
            fullAd.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd ad) {
        // Shared static flag that showWithInfo checks so that a second full-screen ad is not shown
        // over one already open.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd ad) {
        // A failed open clears the flag and asks another ad that is not ready to load.
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd ad) {
        // Closing clears the flag and asks the closed ad to load again.
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd ad) {
    }

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd ad) {
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String message) {

    }

    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd ad) {
        if (isInterstitialArrayAviable() && ad != null) {
            TLog.i(TAG, "Ad_", ad.getIndex() + 1, " *Closed*,trigger to request itself one more time right now!");
            // Promo ads are updated through notifyUpdatePromoAd; every other ad gets a new
            // preload.
            if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                ad.notifyUpdatePromoAd();
            } else {
                ad.preload("ads_closed");
            }
        }
    }

    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd ad) {

        if (isInterstitialArrayAviable() && ad != null) {
            // Example: ad 0 failed, ad 1 is ready and ad 2 is not loaded, so ad 2 is requested.
            MkFullScreenAd nextAd = getNextAdToLoad(ad.getIndex());
            if (nextAd != null && (!nextAd.isLoaded() || nextAd.isAdExpired())) {
                TLog.d(TAG, "Ad_", ad.getIndex() + 1, " *Failed*,trigger to request Ad_", nextAd.getIndex() + 1);
                nextAd.preload("show time out, request next ad_" + (nextAd.getIndex() + 1));
            }
        }
    }


    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd ad, int type) {
        return null;
    }

    private boolean isInterstitialArrayAviable() {
        // False after onDestroy, when the list is null, and also before initIds runs or when no id
        // was accepted.
        return mInterstitialAds != null
                && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ads are resumed only when CustomActivityManager does not report the activity as resumed
        // from an in-app activity, only after init, and never for an ad that is showing.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (bInited) {
                TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
                for (MkFullScreenAd ad : mInterstitialAds) {
                    if (!ad.isShowing()) {
                        ad.resume();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping an activity pauses ads only when the app as a whole is reported to be in the
        // background.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd ad : mInterstitialAds) {
                ad.pause();
            }
        }
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
