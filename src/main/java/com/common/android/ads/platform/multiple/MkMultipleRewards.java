/*
 * Keeps a prioritised set of rewarded full-screen ad units behind one singleton and loads, shows
 * and reloads them as a group. initIds reads a comma-separated ID string from remote config or
 * manifest metadata and builds an AdUnitEntry and an MkFullScreenAd for each distinct ID, kept in
 * two lists in the same order. Preloading is queued on a main-looper handler, which
 * initInterstitial must create first; preload and preloadAll call it for that reason, and the
 * handler spaces units one second apart. showWithInfo shows the first ready unit in list order.
 * The units' open and close callbacks then update a shared showing flag and start the next load,
 * while activity lifecycle callbacks pause and resume the units.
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

/**
 * Receives each unit's callbacks through MkInnerInterstitialListener and the app's activity
 * callbacks, so one instance drives every rewarded unit.
 */
public class MkMultipleRewards extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "RewardedLog";

    /**
     * Both getInstance variants share this field, so whichever runs first picks the constructor;
     * onDestroy sets it back to null so the next call builds a fresh instance.
     */
    private static MkMultipleRewards instance;

    /**
     * Filled only in initIds, one entry per unique trimmed ID, in step with mRewardAds.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
    /**
     * Units in priority order; showWithInfo picks the first ready unit by this order, and each
     * unit is also handed this list as its container.
     */
    private List<MkFullScreenAd> mRewardAds = new ArrayList<>();

    /**
     * Set after the first initAdsId so IDs are parsed once; refresh calls initIds directly and
     * reparses regardless.
     */
    private boolean bAdsIdInited = false;
    /**
     * Lifecycle callbacks are registered only when the SDK application exists; otherwise pause and
     * resume never reach the units.
     */
    private MkMultipleRewards() {

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleRewards(Context context) {
        super(context);

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Creates the instance without locking, unlike the no-argument getInstance.
     */
    @Deprecated
    public static MkMultipleRewards getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRewards(context);
        }

        return instance;
    }

    public static MkMultipleRewards getInstance() {
        if (instance == null) {
            synchronized (MkMultipleRewards.class) {
                if (instance == null) {
                    instance = new MkMultipleRewards();
                }
            }
        }

        return instance;
    }

    /**
     * Also pushes the listener into every existing unit; units built later get the listener
     * current at build time in initIds.
     */
    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd iad : mRewardAds) {
                iad.setAdsListener(listener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Index of the first loaded, unexpired unit; it is also 0 when no unit is ready or the list is
     * empty.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mRewardAds.size(); i++) {
                if (mRewardAds.get(i).isLoaded() && !mRewardAds.get(i).isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * In test-ads mode ids stays null and no units are built. Otherwise, a non-null remote config
     * replaces the metadata value outright, even with null, which leaves nothing to build.
     * Example: "a, b ,a" yields units a and b only.
     */
    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String[] ids = null;
        if (AppUtils.isTestAds(context)) {
            // 测试广告模式下不初始化广告位
        } else {
            String metaDataKey = "Phone Rewarded";
            if (AppUtils.isTablet(context)) {
                metaDataKey = "Pad Rewarded";
            }

            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            String adIds = AppUtils.getStringMetaData(context, metaDataKey);

            if (remoteConfig != null) {
                adIds = remoteConfig.getAdsIds(context, AdType.AdTypeRewardedAds);
            }

            if (adIds != null) {
                // When extra promo config exists and ProjectId and version are known, one more ID
                // is appended, e.g. project "abc" on a phone at version 1.2 adds
                // "DFP_CUSTOM_PROMO-ABC-Vitial-Phone-v1.2" plus the fixed suffix; being last, it
                // is shown last.
                PromoAdRemoteConfig vitialRemoteConfig = AdsManager.getInstance().getVitialRemoteConfig();
                if (vitialRemoteConfig != null) {
                    String projectId = AppUtils.getStringMetaData(context, "ProjectId");
                    String appVersion = SystemInfo.getAppVersion(context);

                    if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(appVersion)) {
                        String deviceStr = "Phone";
                        if (AppUtils.isTablet(context)) {
                            deviceStr = "Tablet";
                        }
                        adIds += (",DFP_CUSTOM_PROMO-" + projectId.toUpperCase() + "-Vitial-"
                                + deviceStr + "-v" + appVersion + "|xxxxxx");
                    } else {
                        TLog.e(TAG, "Vitial  ad id needs a ProjectId");
                    }
                }

                ids = adIds.split(",");
            }
        }

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                // Empty pieces, such as from a trailing comma, and IDs already added are skipped.
                String adUnitID = ids[i].trim();
                TLog.d(TAG, "Initiate: Ad unit[", i, "] = ", adUnitID);
                if (!TextUtils.isEmpty(adUnitID) && mAdUnitIDs != null && !isAdUnitContained(adUnitID)) {
                    AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(adUnitID);
                    mAdUnitIDs.add(adUnitEntry);

                    // The index given here is the position in ids, which can leave gaps when
                    // pieces are skipped.
                    MkFullScreenAd adItem = new MkFullScreenAd.Builder(context).setAdListener(adsListener).
                            setMkCustomInterstitialListener(this).
                            setAdVendor(adUnitEntry.getVendor()).
                            setAdID(adUnitEntry.getAdUnitId()).setIndex(i).
                            setContainer(mRewardAds).setExtra(adUnitEntry.getExtra()).setAdPrefix(adUnitEntry.getPrefix()).
                            setAdType(AdType.AdTypeRewardedAds).build();

                    mRewardAds.add(adItem);
                }
            }

            // 有广告位被跳过时，按列表顺序重新编号
            if (mRewardAds.size() != ids.length) {
                // Example: "a,,b" builds b with index 2, renumbered here to 1, so indices match
                // list positions as getNextAdToLoad expects.
                for (int i = 0; i < mRewardAds.size(); i++) {
                    MkFullScreenAd adItem = mRewardAds.get(i);
                    if (adItem != null) {
                        adItem.setIndex(i);
                    }
                }
            }
        }
    }

    /**
     * Reports an empty ID as already contained, so it is never added; the check is a linear scan.
     */
    private boolean isAdUnitContained(String adUnitID) {
        if (TextUtils.isEmpty(adUnitID)) {
            return true;
        }

        if (mAdUnitIDs != null) {
            int len = mAdUnitIDs.size();
            for (int i = 0; i < len; i++) {
                AdUnitEntry adUnitEntry = mAdUnitIDs.get(i);
                if (adUnitEntry != null && adUnitID.equals(adUnitEntry.getAdUnitId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void initAdsId() {
        if (!bAdsIdInited) {
            initIds();
            bAdsIdInited = true;
        }
    }

    public boolean isAdsIdInited() {
        return bAdsIdInited;
    }

    /**
     * Counts units preloaded by the handler plus repeated IDs skipped in preload; the rewarded
     * queue timer starts when it equals the unit count.
     */
    private int mInitPreloadFinishedCounter = 0;
    /**
     * Parses IDs once and creates the reload handler once; the handler runs each queued unit's
     * preload on the main thread.
     */
    @Override
    public void initInterstitial() {
        initAdsId();
        if (mReloadHandler == null) {
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    // 60103 is the only message code acted on; preload and preloadAll send it, and
                    // refresh removes it.
                    if (msg.what == 60103) {
                        if (msg.obj instanceof MkFullScreenAd) {
                            MkFullScreenAd adItem = (MkFullScreenAd) msg.obj;

                            adItem.preload("initiate");

                            mInitPreloadFinishedCounter++;

                            // Uses ==, so the timer starts exactly when the count reaches the
                            // size; e.g. 3 units with one repeated ID: 1 counted at queue time,
                            // then two messages bring it to 3.
                            if (mRewardAds != null && mInitPreloadFinishedCounter == mRewardAds.size()) {
                                TLog.d(TAG, "Start Rewarded Ad queue timer");
                                AdsManager.getInstance().startQueueTimer(AdsManager.AD_REWARDED);
                            }
                        }
                    }
                }
            };
       }
    }

    @Override
    public void refresh() {
        // Destroys the units and drops their queued preloads, rebuilds both lists from the
        // current config and then preloads every unit.
        if (mAdUnitIDs != null) {
            mAdUnitIDs.clear();
        }

        if (mRewardAds != null) {
            for (MkFullScreenAd iad : mRewardAds) {
                iad.destroy();
            }
            mRewardAds.clear();
        }

        if (mReloadHandler != null) {
            // Pending messages still point at the destroyed units, so they are dropped before the
            // lists are rebuilt.
            mReloadHandler.removeMessages(60103);
        }

        initIds();
        preloadAll();
    }

    /**
     * vendorFlag 3 queues promo units then the rest, 1 only promo, 2 only others.
     */
    @Override
    public void preload(final int vendorFlag) {
        initInterstitial();

        if (isInterstitialArrayAviable()) {
            List<MkFullScreenAd> allAdItemList = new ArrayList<>();
            List<MkFullScreenAd> promoAdItemList = new ArrayList<>();
            List<MkFullScreenAd> otherAdItemList = new ArrayList<>();
            for (int index = 0; index < mRewardAds.size(); index++) {
                MkFullScreenAd adItem = mRewardAds.get(index);

                AdVendor vendor = adItem.getVendor();
                if (vendor == AdVendor.DFP_CUSTOM_PROMO) {
                    promoAdItemList.add(adItem);
                } else {
                    otherAdItemList.add(adItem);
                }
            }

            // 位 1：promo 广告；位 2：其他广告
            boolean bPromoVendor = ((vendorFlag & 1) == 1);
            if (!promoAdItemList.isEmpty() && bPromoVendor) {
                allAdItemList.addAll(promoAdItemList);
            }

            boolean bOtherVendor = ((vendorFlag & 2) == 2);
            if (!otherAdItemList.isEmpty() && bOtherVendor) {
                allAdItemList.addAll(otherAdItemList);
            }

            // The delay uses the position in the combined list, e.g. promo P then A, B load at 0,
            // 1000 and 2000 ms; a skipped repeat still takes its slot.
            for (int i = 0; i < allAdItemList.size(); i++) {
                Message message = mReloadHandler.obtainMessage();
                message.obj = allAdItemList.get(i);
                message.what = 60103;

                String adUnitID = allAdItemList.get(i).getAdUnitId();
                // IDs AdsManager reports as repeated are not queued but count toward the timer
                // counter.
                if (AdsManager.getInstance().isAdIdRepeat(adUnitID)) {
                    TLog.d(TAG, "Ad ID repeat, do not to preload, adUnitId = ", adUnitID);
                    mInitPreloadFinishedCounter++;
                } else {
                    long delay = i * 1000L;
                    mReloadHandler.sendMessageDelayed(message, delay);
                }
            }

        }
    }

    /**
     * Same as preload(3): every promo unit is queued first, then all others.
     */
    @Override
    public void preloadAll() {
        initInterstitial();

        if (isInterstitialArrayAviable()) {
            List<MkFullScreenAd> allAdItemList = new ArrayList<>();
            List<MkFullScreenAd> promoAdItemList = new ArrayList<>();
            List<MkFullScreenAd> otherAdItemList = new ArrayList<>();
            for (int index = 0; index < mRewardAds.size(); index++) {
                MkFullScreenAd adItem = mRewardAds.get(index);

                AdVendor vendor = adItem.getVendor();
                if (vendor == AdVendor.DFP_CUSTOM_PROMO) {
                    promoAdItemList.add(adItem);
                } else {
                    otherAdItemList.add(adItem);
                }
            }

            if (!promoAdItemList.isEmpty()) {
                allAdItemList.addAll(promoAdItemList);
            }

            if (!otherAdItemList.isEmpty()) {
                allAdItemList.addAll(otherAdItemList);
            }

            for (int i = 0; i < allAdItemList.size(); i++) {
                Message message = mReloadHandler.obtainMessage();
                message.obj = allAdItemList.get(i);
                message.what = 60103;

                String adUnitID = allAdItemList.get(i).getAdUnitId();
                if (AdsManager.getInstance().isAdIdRepeat(adUnitID)) {
                    TLog.d(TAG, "Ad ID repeat, do not to preload, adUnitId = ", adUnitID);
                    mInitPreloadFinishedCounter++;
                } else {
                    long delay = i * 1000L;
                    mReloadHandler.sendMessageDelayed(message, delay);
                }
            }

        }
    }

    /**
     * Has an empty body; showWithInfo calls it before the load check.
     */
    private void specialProcessForMokiVitial() {
    }

    /**
     * Returns the first unit in list order that is not loaded or is expired, skipping position
     * originPriorityIndex; e.g. unit 0 failed, 1 ready, 2 unloaded gives unit 2. Null if no other
     * unit needs loading.
     */
    private MkFullScreenAd getNextAdToLoad(int originPriorityIndex) {
        for (int i = 0; i < mRewardAds.size(); i++) {
            MkFullScreenAd iad = mRewardAds.get(i);
            if (!iad.isLoaded() || iad.isAdExpired()) {
                // 跳过原优先级的广告
                if (i != originPriorityIndex) {
                    return iad;
                }
            }
        }

        return null;
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    /**
     * True if any unit is loaded and not expired.
     */
    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for(int i=0; i<mRewardAds.size(); i++) {
                MkFullScreenAd iad = mRewardAds.get(i);
                if (iad.isLoaded() && !iad.isAdExpired()) {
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

    /**
     * Calls within 2 s of the last one return false before anything is counted or logged.
     */
    @Override
    public boolean showWithInfo(HashMap<String, String> extInfo) {
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }

        // Incremented before the checks, so failed calls also get an event number.
        AdsMsg.CALL_SHOW_REWARD_COUNT++;
        AdsMsg.sendAdPlacementEvent("reward", AdsMsg.CALL_SHOW_REWARD_COUNT);

        String prefixEventName = "reward";
        String showFailureEvent = prefixEventName + "_" + "ads_show_failed";
        // Another full-screen ad is on screen, so two failure events are logged and true is
        // returned without showing.
        if (BaseApplication.isFullScreenAdShowing) {
            String showStatus = "show_exist";
            AdsMsg.sendAdsShowStatusEventWithExtra(showFailureEvent, showStatus,
                    AdsMsg.CALL_SHOW_REWARD_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", showStatus,
                    AdsMsg.CALL_SHOW_REWARD_COUNT, "", extInfo);
            return true;
        }

        specialProcessForMokiVitial();

        // Same readiness test as the loop below, so the loop normally finds a unit.
        if (!isLoad()) {
            String showStatus = "loaded_failed";
            AdsMsg.sendAdsShowStatusEventWithExtra(showFailureEvent, showStatus,
                    AdsMsg.CALL_SHOW_REWARD_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", showStatus,
                    AdsMsg.CALL_SHOW_REWARD_COUNT, "", extInfo);
            return false;
        }

        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mRewardAds.size(); i++) {
                MkFullScreenAd iad = mRewardAds.get(i);

                if (iad != null && iad.isLoaded() && !iad.isAdExpired()) {
                    iad.setAdsNumForEvent(AdsMsg.CALL_SHOW_REWARD_COUNT);
                    boolean bSuccess = iad.show(extInfo);

                    // Non-promo units are marked unloaded at once so isLoad skips them; promo
                    // units keep their status and are refreshed on close.
                    if (iad.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        iad.resetLoadedStatus();
                    }

                    return bSuccess;
                } else if (iad.isLoaded() && iad.isAdExpired()) {
                    iad.preload("Expired");
                }
            }
        }

        return false;
    }


    @Override
    public void setAutoShow(boolean autoShow) {
        isAutoShow = autoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    /**
     * Destroys the units and sets the list to null, after which isInterstitialArrayAviable is
     * false, then unregisters callbacks and clears the singleton.
     */
    @Override
    public void onDestroy() {
        if (mRewardAds != null) {
            for(MkFullScreenAd iad : mRewardAds) {
                iad.destroy();
            }

            mRewardAds.clear();
            mRewardAds = null;
        }

        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        instance = null;
    }

    /**
     * Returns the live list itself.
     */
    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mRewardAds;
    }

    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd ad : mRewardAds) {
            ad.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd ad : mRewardAds) {
            ad.interruptRequests();
        }
    }

    /**
     * Nothing here reacts to a unit finishing or failing a load.
     */
    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd adItem) {

    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd adItem, String errorCode) {

    }

    /**
     * Read by showWithInfo to refuse overlapping full-screen shows.
     */
    @Override
    public void onInterstitialAdOpened(MkFullScreenAd adItem) {
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd adItem) {

    }

    /**
     * Clears the showing flag and starts loading a different unit.
     */
    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd adItem) {
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(adItem);
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd adItem) {
        // Clears the showing flag and reloads the closed unit.
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(adItem);
    }

    /**
     * Promo units are refreshed via notifyUpdatePromoAd, others preload again, matching the
     * loaded-status reset done in showWithInfo. Log numbers are 1-based.
     */
    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd currAdItem) {

        if (isInterstitialArrayAviable() && currAdItem != null) {
            TLog.i(TAG, "Ad_", currAdItem.getIndex() + 1, " *Closed*,trigger to request itself one more time right now!");
            if (currAdItem.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                currAdItem.notifyUpdatePromoAd();
            } else {
                currAdItem.preload("ads_closed");
            }
        }
    }


    /**
     * Picks another not-ready unit than the failed one and preloads it; the inner check repeats
     * getNextAdToLoad's test.
     */
    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd currAdItem) {


        if (isInterstitialArrayAviable() && currAdItem != null) {
            MkFullScreenAd nextAdItem = getNextAdToLoad(currAdItem.getIndex());

            if (nextAdItem != null) {
                if (!nextAdItem.isLoaded() || nextAdItem.isAdExpired()) {
                    TLog.d(TAG, "Ad_", currAdItem.getIndex() + 1, " *Failed*,trigger to request Ad_", nextAdItem.getIndex() + 1);
                    nextAdItem.preload("show time out, request next ad_" + (nextAdItem.getIndex() + 1));
                }
            }
        }
    }

    /**
     * Always returns null.
     */
    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd currAdItem, int failedCounter) {
        return null;
    }

    /**
     * False when the list is null, as after onDestroy, or empty.
     */
    private boolean isInterstitialArrayAviable() {
        return (mRewardAds != null) && !mRewardAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Resumes units only if the resume is not from an in-app activity and IDs were parsed; units
     * currently showing are left alone.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (bAdsIdInited) {
                TLog.d(TAG, "Native App Resumed,resume all interstitial ads");

                for (MkFullScreenAd adItem : mRewardAds) {
                    if (adItem != null && !adItem.isShowing()) {
                        adItem.resume();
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
        
        // Checked on every activity stop; all units pause only once CustomActivityManager reports
        // the app in background.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");

            for (MkFullScreenAd adItem : mRewardAds) {
                if (adItem != null) {
                    adItem.pause();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
