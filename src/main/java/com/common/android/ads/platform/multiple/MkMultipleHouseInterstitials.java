/*
 * Keeps one shared set of house interstitial ads, built from a comma-separated list of unit ids
 * taken from manifest meta-data or the remote config, and shows the first one that is loaded and
 * not expired. initInterstitial parses the ids once and creates a main-thread Handler. preload and
 * preloadAll then queue one message per ad, spaced one second apart, and the handler fires each
 * preload. Ad callbacks keep the global full-screen flag in step and request a reload after a
 * close or a failed open. Lifecycle callbacks pause all ads when the app goes to the background
 * and resume them when an activity resumes.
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
 * House插屏广告(可以包括自己的插屏和其他的插屏)
 *
 */
public class MkMultipleHouseInterstitials extends BaseInterstitial implements
        MkInnerInterstitialListener,
        Application.ActivityLifecycleCallbacks {
    private static String TAG = "HouseLog";
    /**
     * The single shared object. onDestroy sets it back to null, so the next getInstance builds a
     * new one.
     */
    private static MkMultipleHouseInterstitials instance;

    /**
     * mAdUnitIDs and mInterstitialAds are filled together in initIds, so the entry and the ad at
     * the same position describe the same unit id.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
    private List<MkFullScreenAd> mInterstitialAds = new ArrayList<MkFullScreenAd>();
    /**
     * Set once initIds has run from initInterstitial. Until it is true, onActivityResumed leaves
     * the ads alone.
     */
    private boolean bAdsIdInited = false;

    /**
     * 初始化的时候预加载计数器
     */
    private int mInitPreloadFinishedCounter = 0;

    /**
     * Registering here ties pause and resume of every ad to the app's activities. If MkSDK has no
     * Application yet, no callbacks are registered.
     */
    private MkMultipleHouseInterstitials() {
        if(MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleHouseInterstitials(Context context) {
        super(context);
        //创建观察生命周期监听器
        if(MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * 1、废弃的,需要传入Context是不太妥当的
     *
     * @param context
     * @return
     */
    @Deprecated
    public static MkMultipleHouseInterstitials getInstance(Context context) {

        // Not synchronized, unlike getInstance(). The context reaches the base class only when
        // this call is the one that creates the object.
        if (instance == null) {
            instance = new MkMultipleHouseInterstitials(context);
        }

        return instance;
    }

    /**
     * 2、替换方案
     *
     * @return
     */
    public static MkMultipleHouseInterstitials getInstance() {
        // Double-checked creation under the class lock, so concurrent first callers get the same
        // instance.
        if (instance == null) {
            synchronized (MkMultipleHouseInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleHouseInterstitials();
                }
            }
        }
        return instance;
    }

    /**
     * Also pushes the listener to the ads already built. Ads built later in initIds get the
     * adsListener field through the builder.
     */
    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);

        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd ad : mInterstitialAds) {
                ad.setAdsListener(listener);
            }
        }
    }

    private int getAdsCount() {
        return mAdUnitIDs.size();
    }

    /**
     * Returns the list position of the first loaded, unexpired ad, or 0 when none is ready or the
     * list is empty.
     */
    private int getPriorityIndex() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd ad = mInterstitialAds.get(i);
                if (ad.isLoaded() && !ad.isAdExpired()) {
                    return i;
                }
            }
        }

        //如果所有的都没加载成功，就用第一个
        return 0;
    }


    /**
     * Reads the unit-id list and appends the generated Vitial id when a Vitial remote config
     * exists. It then builds one AdUnitEntry and one MkFullScreenAd per id. It appends to both
     * lists without clearing them, so a caller that rebuilds must clear them first, as refresh
     * does.
     */
    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitIds;

        // 测试模式下不加载House插屏
        if (AppUtils.isTestAds(context)) {
            return;
        }

        String configKey = "Phone House Interstitial";
        if (AppUtils.isTablet(context)) {
            configKey = "Pad House Interstitial";
        }
        //原始获取广告id
        adUnitIds = AppUtils.getStringMetaData(context, configKey);

        // Whenever a remote config object exists, its value for this device type replaces the
        // meta-data value. If that value is null, no ads are built.
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        if (remoteConfig != null) {// Remote Ad Id Using first

            // Tablet Device
            if (AppUtils.isTablet(context)) {
                adUnitIds = remoteConfig.getPadHouseInterstitialIds();
            } else {
                // Mobile Device
                adUnitIds = remoteConfig.getPhoneHouseInterstitialIds();
            }
        }

        if (adUnitIds != null) {
            //加入Vitial的输出
            PromoAdRemoteConfig vitialRemoteConfig = AdsManager.getInstance().getVitialRemoteConfig();
            if (vitialRemoteConfig != null) {
                String projectId = AppUtils.getStringMetaData(context, "ProjectId");
                String version = SystemInfo.getAppVersion(context);

                if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(version)) {

                    // Unit_id:
                    // DFP_CUSTOM_PROMO-<PROJECTID>-Vitial-<Phone|Tablet>-v<version>|xxxxxx
                    String type = "Phone";
                    if (AppUtils.isTablet(context)) {
                        type = "Tablet";
                    }
                    // Example: ProjectId "abc", a phone and version 1.2 append
                    // ",DFP_CUSTOM_PROMO-ABC-Vitial-Phone-v1.2|xxxxxx". The leading comma makes it
                    // a separate entry after the split.
                    adUnitIds += "," + "DFP_CUSTOM_PROMO-" + projectId.toUpperCase() + "-Vitial-" + type + "-v" + version + "|xxxxxx";

                } else {
                    TLog.e(TAG, "Vitial  ad id needs a ProjectId");
                }
            }

            //按逗号分割广告id
            String[] adIds = adUnitIds.split(",");
            if (adIds != null) {
                for (int i = 0; i < adIds.length; i++) {
                    // Trimming allows ids written as "a, b". An id that trims to empty is skipped.
                    String unitId = adIds[i].trim();
                    TLog.d(TAG, "Initiate: Ad unit[", i, "] = ", unitId);
                    //避免remote config中配置的广告id和config中配置的广告id出现重复的情况
                    if (!TextUtils.isEmpty(unitId) && mAdUnitIDs != null && !isAdUnitContained(unitId)) {

                        AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(unitId);
                        mAdUnitIDs.add(entry);

                        // Each ad gets the shared mInterstitialAds list as its container and its
                        // position i in the split array. That position can leave gaps when ids are
                        // skipped.
                        MkFullScreenAd ad = new MkFullScreenAd.Builder(context)
                                .setAdListener(adsListener)
                                .setMkCustomInterstitialListener(this)
                                .setAdVendor(entry.getVendor())
                                .setAdID(entry.getAdUnitId())
                                .setIndex(i)
                                .setContainer(mInterstitialAds)
                                .setExtra(entry.getExtra())
                                .setAdPrefix(entry.getPrefix())
                                .setAdType(AdType.AdTypeHouseInterstitialAds)
                                .build();

                        mInterstitialAds.add(ad);
                    }
                }

                //有id被跳过时重新设置索引
                if (mInterstitialAds.size() != adIds.length) {
                    // Example: "A, ,B" splits into three ids but builds two ads with indices 0 and
                    // 2. This loop renumbers them 0 and 1 so that getIndex matches the list
                    // position, which getNextAdToLoad relies on.
                    for (int i = 0; i < mInterstitialAds.size(); i++) {
                        MkFullScreenAd vendorAd = mInterstitialAds.get(i);
                        if (vendorAd != null) {
                            vendorAd.setIndex(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断是否已存在于mAdUnitIDs中
     *
     * @param unitId
     * @return
     */
    private boolean isAdUnitContained(String unitId) {
        // An empty id counts as contained, so the caller skips it. Otherwise the raw string is
        // compared with each stored entry's getAdUnitId value.
        if (TextUtils.isEmpty(unitId)) return true;
        if (null != mAdUnitIDs) {
            int count = mAdUnitIDs.size();
            for (int i = 0; i < count; i++) {
                AdUnitEntry entry = mAdUnitIDs.get(i);
                if (null != entry && unitId.equals(entry.getAdUnitId())) return true;
            }
        }
        return false;
    }

    @Override
    public void initInterstitial() {

        // The flag guards only initIds. The handler is created separately, on its own null check.
        if (!bAdsIdInited) {
            initIds();

            bAdsIdInited = true;
        }

        // Created once and reused later by refresh and onDestroy to remove queued 60102 messages.
        if (mReloadHandler == null) {
            // Built on the main looper, so preload calls always run on the main thread, whichever
            // thread queued the messages.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message 60102 carries an MkFullScreenAd in obj. Any other message or payload
                    // is ignored.
                    if (msg.what == 60102) {
                        if (msg.obj instanceof MkFullScreenAd) {
                            MkFullScreenAd adItem = (MkFullScreenAd) msg.obj;

                            BaseApplication.logTimelineWithInfo("Start Request Ad");
                            adItem.preload("initiate");

                            //计数器增加
                            mInitPreloadFinishedCounter++;
                            // The counter is never reset, so the timer starts whenever the running
                            // total of handled preload messages equals the current ad count, for
                            // example after the second message when there are two ads.
                            if (mInterstitialAds != null && (mInitPreloadFinishedCounter == mInterstitialAds.size())) {
                                TLog.d(TAG, "Start House Interstitial queue timer");
                                //全部预加载请求发出后启动队列定时器
                                AdsManager.getInstance().startQueueTimer(AdsManager.AD_HOUSE_INTERSITIAL);
                            }
                        }
                    }
                }
            };
        }
    }


    @Override
    public void refresh() {
        if (mAdUnitIDs != null) {
            // Both lists are emptied before initIds runs again so that entries and ads stay paired
            // by position. The old ads are destroyed and their queued preloads dropped.
            mAdUnitIDs.clear();
        }

        if (mInterstitialAds != null) {
            for (MkFullScreenAd ad : mInterstitialAds) {
                ad.destroy();
            }
            mInterstitialAds.clear();
        }

        if (mReloadHandler != null) {
            mReloadHandler.removeMessages(60102);
        }

        // initIds runs directly, bypassing the bAdsIdInited flag. preloadAll then queues fresh
        // preloads for the rebuilt list.
        initIds();

        preloadAll();
    }

    /**
     * flags is a bit mask: 0x1 selects DFP_CUSTOM_PROMO ads and 0x2 selects all others. Selected
     * promo ads are always queued before the rest.
     */
    @Override
    public void preload(int flags) {

        initInterstitial();
        if (isInterstitialArrayAviable()) {

            List<MkFullScreenAd> preloadAds = new ArrayList<>();

            List<MkFullScreenAd> promoAds = new ArrayList<>();
            List<MkFullScreenAd> sequenceAds = new ArrayList<>();
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd ad = mInterstitialAds.get(i);
                if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    promoAds.add(ad);
                } else {
                    sequenceAds.add(ad);
                }
            }

            boolean bPreloadPromoAds = ((flags & 0x01) == 0x1);
            if (!promoAds.isEmpty() && bPreloadPromoAds) {
                preloadAds.addAll(promoAds);
            }

            boolean bPreloadSequenceAds = ((flags & 0x02) == 0x2);
            if (!sequenceAds.isEmpty() && bPreloadSequenceAds) {
                preloadAds.addAll(sequenceAds);
            }

            for (int i = 0; i < preloadAds.size(); i++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = preloadAds.get(i);
                msg.what = 60102;
                // Delays grow by one second per queued ad. With flags 3, one promo ad and two
                // other ads are preloaded at 0, 1000 and 2000 ms. With flags 2, only the two
                // others are preloaded, at 0 and 1000 ms.
                mReloadHandler.sendMessageDelayed(msg, i * 1000);
            }
        }
    }

    /**
     * 预加载全部广告，推广广告在前，第一个不需要延时
     */
    @Override
    public void preloadAll() {
        // Same ordering as preload(3): every promo ad first, then the rest, spaced one second
        // apart through the handler.
        initInterstitial();

        if (isInterstitialArrayAviable()) {

            List<MkFullScreenAd> preloadAds = new ArrayList<>();

            List<MkFullScreenAd> promoAds = new ArrayList<>();
            List<MkFullScreenAd> sequenceAds = new ArrayList<>();
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd ad = mInterstitialAds.get(i);
                if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    promoAds.add(ad);
                } else {
                    sequenceAds.add(ad);
                }
            }

            if (!promoAds.isEmpty()) {
                preloadAds.addAll(promoAds);
            }

            if (!sequenceAds.isEmpty()) {
                preloadAds.addAll(sequenceAds);
            }

            for (int i = 0; i < preloadAds.size(); i++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = preloadAds.get(i);
                msg.what = 60102;
                mReloadHandler.sendMessageDelayed(msg, i * 1000);
            }
        }
    }

    /**
     * Returns the first ad in list order that is unloaded or expired, skipping the one at position
     * startIndex. Returns null when every other ad is ready or the list is empty.
     */
    private MkFullScreenAd getNextAdToLoad(int startIndex) {
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            MkFullScreenAd ad = mInterstitialAds.get(i);
            if ((!ad.isLoaded() || ad.isAdExpired()) && startIndex != i) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 是否已经预加载
     *
     * @return
     */
    @Override
    public boolean isPreloaded() {
        return isLoad();
    }


    /**
     * True as soon as any ad is loaded and unexpired. False for an empty or destroyed list.
     */
    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd ad = mInterstitialAds.get(i);
                if (ad.isLoaded() && !ad.isAdExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 展示广告信息
     */
    @Override
    public boolean show() {
        return showWithInfo(null);
    }

    /**
     * 展示广告，用于打点
     *
     * @param extraEventParams 扩展Ad显示事件属性
     * @return 是否展示成功
     */
    @Override
    public boolean showWithInfo(HashMap<String, String> extraEventParams) {

        // A second call within 2000 ms returns false at once, before the show counter is
        // incremented or any event is sent.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            //防止全屏广告快速调用
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }

        //增加全屏广告展示的次数的统计
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT += 1;
        TLog.w(TAG, "Multiple call show().......", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);

        AdsMsg.sendAdPlacementEvent("interstitial", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);

        // Builds the event name "interstitial_ads_show_failed". Each failure below is reported
        // under this name without extra params, and again as "ads_show_failed" with the caller's
        // params.
        StringBuffer sb = new StringBuffer();
        sb.append("interstitial");
        sb.append("_");
        sb.append("ads_show_failed");

        String showFailureEvent = sb.toString();

        // When a full-screen ad is already showing, the call reports show_exist but still returns
        // true.
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra(showFailureEvent, "show_exist",
                    AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);

            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist",
                    AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extraEventParams);
            return true;
        }

        specialProcessForMokiVitial();

        // isLoad applies the same loaded-and-unexpired test as the loop below.
        if (!isLoad()) {

            AdsMsg.sendAdsShowStatusEventWithExtra(showFailureEvent, "loaded_failed",
                    AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);

            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "loaded_failed",
                    AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", extraEventParams);

            return false;
        }

        boolean bShowSuccess = false;
        // Show ads from priority level 1 to bottom
        if (isInterstitialArrayAviable()) {
            // Walks the ads in list order, so an id listed earlier in the config has priority.
            // Loaded but expired ads met before the shown one are preloaded again.
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd ad = mInterstitialAds.get(i);
                if (ad != null && ad.isLoaded() && !ad.isAdExpired()) {
                    /**
                     * 设置多少次调用show
                     */
                    ad.setAdsNumForEvent(AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                    bShowSuccess = ad.show(extraEventParams);
                    // Non-promo ads are marked unloaded after showing, so the next show skips them
                    // until they reload. Promo ads keep their loaded state and are refreshed
                    // through notifyUpdatePromoAd on close instead.
                    if (ad.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        ad.resetLoadedStatus();// Reset to unloaded if showed
                    }
                    return bShowSuccess;
                } else if (ad.isLoaded() && ad.isAdExpired()) {
                    //Preload expired Ad again
                    ad.preload("Expired");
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

    /**
     * 销毁资源
     */
    @Override
    public void onDestroy() {
        // After this the list is null, so isInterstitialArrayAviable returns false for later
        // calls. Queued preload messages are removed and the singleton is dropped.
        if (mInterstitialAds != null) {
            for (MkFullScreenAd ad : mInterstitialAds) {
                ad.destroy();
            }

            mInterstitialAds.clear();
            mInterstitialAds = null;
        }

        if (mReloadHandler != null) {
            mReloadHandler.removeMessages(60102);
        }

        if(MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mInterstitialAds;
    }

    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd ad : mInterstitialAds) {
            ad.recoveryRequests();
        }
    }

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd ad : mInterstitialAds) {
            ad.interruptRequests();
        }
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * ADS LISTENER FOR ALL ADS VENDOR, CAN USE TO TRACKING ADS EVENT.
     * ---------------------------------------------------------------------------------------------
     */

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd ad) {
    }

    /**
     * The global flag set here makes showWithInfo report show_exist until a close or failed-open
     * callback clears it.
     */
    @Override
    public void onInterstitialAdOpened(MkFullScreenAd ad) {
        /**
         * 标识全屏广告显示
         */
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd ad) {
        //标识全屏广告已经关闭
        BaseApplication.isFullScreenAdShowing = false;
        // A failed open hands loading to another ad that is not ready, skipping the failed ad's
        // own position.
        adFailedEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd ad) {
        //标识全屏广告已经关闭
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd ad) {

    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String errorCode) {
    }

    /**
     * 广告关闭事件的处理逻辑
     */
    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd ad) {
        // After a close, a promo ad updates its content, while any other ad preloads itself again,
        // because showWithInfo reset its loaded state.
        if (isInterstitialArrayAviable() && ad != null) {
            TLog.i(TAG, "Ad_", ad.getIndex() + 1, " *Closed*,trigger to request itself one more time right now!");


            if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                //推广广告更新资源
                ad.notifyUpdatePromoAd();
            } else {
                ad.preload("ads_closed");
            }

        }
    }

    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd ad) {
        if (isInterstitialArrayAviable() && ad != null) {


            // Example: if ad 0 fails to open, ad 1 is ready and ad 2 is unloaded, then ad 2 is
            // preloaded.
            MkFullScreenAd nextAd = getNextAdToLoad(ad.getIndex());
            if (nextAd != null && (!nextAd.isLoaded() || nextAd.isAdExpired())) {
                TLog.d(TAG, "Ad_", ad.getIndex() + 1, " *Failed*,trigger to request Ad_", nextAd.getIndex() + 1);
                nextAd.preload("show time out, request next ad_" + (nextAd.getIndex() + 1));
            }
        }
    }


    private MkFullScreenAd getNextSingleInterstitialByVendor(MkFullScreenAd currentAd, int findCount) {
        return null;
    }

    /**
     * False when the list is empty, as in test-ads mode, or when it is null after onDestroy.
     */
    private boolean isInterstitialArrayAviable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    /*************************************************************************************
     *  For Activity Life Cycle observer interface
     *************************************************************************************/

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /*************************************************************************************
     *  For pause and resume logic
     *************************************************************************************/
    @Override
    public void onActivityResumed(Activity activity) {

        // When CustomActivityManager reports a return from an in-app activity, the ads are left
        // untouched.
        if (CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            return;
        }

        // Progress activity resume to do something
        if (bAdsIdInited) {
            //原生app任何页面打开都会用广告恢复广告数据
            TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
            // An ad that is currently showing is not resumed.
            for (MkFullScreenAd ad : mInterstitialAds) {
                if (ad != null && !ad.isShowing()) {
                    ad.resume();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {


    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping one activity does not pause the ads. They pause only when CustomActivityManager
        // reports the whole app in the background.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            //app进入后台才进行广告预加载的停止
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd ad : mInterstitialAds) {
                if (ad != null) {
                    ad.pause();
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


    private void specialProcessForMokiVitial() {

    }

}
