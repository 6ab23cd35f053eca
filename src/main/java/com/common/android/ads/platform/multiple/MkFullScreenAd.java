/*
 * Drives one full-screen ad unit (interstitial, house or rewarded) through request, load, show and
 * close for whichever vendor it is given. AdMob and DFP load through Google Mobile Ads callbacks,
 * ADMOB_NATIVE and DFP_CUSTOM_PROMO open their own activities through bridge singletons, and
 * vendors without their own branch go to an MkAdBasePlugin created by reflection. preload() first
 * asks newRequestWillCanceled(), then posts the vendor load to the UI thread. The vendor paths
 * report into processAdLoaded, processAdFailed, processAdOpened, processAdClicked and
 * processAdClosed, which keep bLoaded, bShowing and mLoadingCount and notify the AdsListener and
 * MkInnerInterstitialListener. The AdMob and DFP show paths arm a timeout that reports a failed
 * open and requests again if no impression arrives. Instances come from the nested Builder, and
 * destroy() releases timers, handler, listeners and context.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdsListener;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBean;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBridge;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.DfpCustomTemplateAdsListener;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.common.android.view.LockMask;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements AppEventListener so a loaded DFP interstitial can pass "click" app events to
 * onAppEvent. The two native listener interfaces let the AdMob native and promo activities report
 * impression, click and close back to this instance through the bridge beans that carry it.
 */
public class MkFullScreenAd implements AppEventListener, AdmobNativeAdsListener, DfpCustomTemplateAdsListener {
    /**
     * Default log tag. Builder.build replaces it with getLogTag's result, so rewarded and house
     * instances log under their own tags; the field is not final because of that late assignment.
     */
    private String TAG = "InterstitialLog";

    public static final int TYPE_NORMAL = -1;
    public static final int TYPE_HOUSE_ADS = 1;
    public static final int TYPE_REWARD_ADS = 2;

    /**
     * Application context taken in the constructor, so no activity is held. destroy() sets it to
     * null, and preload, dfpInterstitialPreload, downloadCustomCrossAdFile and the mask posts
     * treat null as a destroyed instance.
     */
    private Context mContext;

    private MkAdBasePlugin mMkAdBasePlugin = null;
    /**
     * Cached loaded flag that isLoaded returns for the Google and ADMOB_NATIVE vendors.
     * processAdLoaded sets it, while closing, the show timeout, onAdPluginBeforeToLoad and opening
     * the native activity clear it. For UNITY, IRON_SOURCE and DFP_CUSTOM_PROMO, isLoaded
     * overwrites it from the plugin or the promo creative.
     */
    private boolean bLoaded = false;
    /**
     * Main-looper handler that turns reload-timer ticks into preload calls. interruptRequests and
     * destroy set it to null, after which timer ticks are dropped, and resume and recoveryRequests
     * create it again.
     */
    protected Handler mReloadHandler = null;
    /**
     * Delay in milliseconds (10 seconds) before a paused instance checks again whether it may
     * request.
     */
    protected int mReloadInterval = 10000;
    protected Timer mTimer = null;
    /**
     * Number of requests in flight. Each load path raises it before asking its network, and
     * processAdLoaded or processAdFailed lowers it; while it is above zero, newRequestWillCanceled
     * refuses new requests.
     */
    protected int mLoadingCount = 0;

    private String mAdID = null;
    private BaseInterstitial mFullScreenAdManager;
    private AdVendor mAdVendor = null;
    private MkInnerInterstitialListener mkInnerInterstitialListener;
    private AdsListener mAdsListener;
    /**
     * Passed to the plugin as its ad slot in initMkAdAdapter.
     */
    private String extra = null;
    /**
     * Key used to look up the plugin class name and the app id in AdsManager.
     */
    private String mAdPrefix = null;
    /**
     * True between processAdOpened and a close; while it is true, newRequestWillCanceled refuses
     * new requests.
     */
    private boolean bShowing = false;

    /**
     * Zero-based priority of this unit. Logs print index + 1, so index 0 appears as Ad_1 with
     * priority 1.
     */
    private int index = -1;
    /**
     * Defaults to an interstitial. The type chooses the reward branches, the event prefix, the log
     * tag and the showed counter.
     */
    private AdType adType = AdType.AdTypeInterstitialAds;
    private float revenue = 0f;
    /**
     * Only its size is read here: cache2Queue hands that size to AdsManager.cacheToQueue together
     * with this instance.
     */
    private List<MkFullScreenAd> mInterstitialContainer = new ArrayList<>();

    /** AdMob Ads **/
    private FullScreenContentCallback googleAdsListener;
    /**
     * Set to true just before a Google rewarded ad is shown and to false by its reward callback.
     * The dismiss callback reads it to close as SKIPPED or COMPLETED.
     */
    private boolean bSkippedRewardAd = true;
    /**
     * The shared content callback sets the AdMob ad objects to null once they have shown or failed
     * to show, because a Google full-screen ad object is shown once.
     */
    private InterstitialAd admobInterstitialAd;
    private RewardedAd mAdmobRewardAd;

    /** DFP Ads **/
    private AdManagerInterstitialAd dfpInterstitialAd;
    /**
     * DFP rewarded ad loaded with an AdManagerAdRequest; its failed-load callback sets it to null.
     */
    private RewardedAd mDFPRewardAd;
    private NativeCustomFormatAd dfpNativeCustomTemplateAd;
    private RewardedInterstitialAd mDfpRewardedInterstitialAd;

    /** DFP Custom Cross Ads **/
    private static final long AD_VALID_INTERVAL = 30 * 60L;//unit: seconds
    /**
     * Load time in epoch seconds, written by processAdLoaded, or -1 after a failure or close.
     * isAdVaild treats the ad as fresh for AD_VALID_INTERVAL, 30 * 60 = 1800 seconds, after that
     * time.
     */
    private long mValidCounter = -1;
    /**
     * Milliseconds the show timeout waits for an impression before reporting a failed open.
     */
    private int mAdsShowTimeout = 6000;//6 seconds
    private Timer mShowVideoTimeoutTimer;
    /**
     * Pending show-timeout task on the shared scheduled pool; null when none is armed.
     */
    private ScheduledFuture<?> mShowVideoTimeoutScheduledFuture;
    /**
     * False between pause() and resume(). A close also sets it back to true, so closing an ad ends
     * a pause.
     */
    private boolean bActive = true;

    private PromoAdCreative mPromoAdCreative;
    /**
     * Promo that dfpCustomPromoShow presents. isLoaded, the promo state listener and
     * setCurrentDfpCustomPromo refresh it.
     */
    private DfpCustomPromo mCurrentDfpCustomPromo;

    /**
     * Request reason for non-promo vendors, used in the load and fail logs; promo instances keep
     * theirs in PromoAdCreativeManager instead.
     */
    private String mRequestCase = "";

    private String mUUID = UUID.randomUUID().toString();
    /**
     * Game-supplied parameters attached to the showed and closed analytics events. show() replaces
     * the map only when given a non-null one, and sendGameAdEventParams clears it after a closed
     * event.
     */
    private HashMap<String,String> mGameEventParams = new HashMap<>();

    /** Vitial native Ad only ****/
    private NativeAd admobNativeAd;
    private NativeAdView admobNativeAdView;
    /**
     * Counts resume() calls: the first call does not preload, later ones do.
     */
    private int resumeCounter = 0;
    /**
     * Placement number sent as ads_number in events and passed to the promo activity.
     */
    private int numForAdsPlacement = 0;

    /**
     * 是否已处理过DFP_CUSTOM_PROMO的Json数据，每个实例只需处理一次
     */
    private boolean bHandledPromoAdCreativeJson = false;
    /**
     * Created once by initPromoAdStateListener and given to PromoAdCreativeManager, which reports
     * asset downloads and current-promo changes through it.
     */
    private PromoAdStateListener mPromoAdStateListener = null;

    /**
     * Keeps the application context rather than the one passed in, then creates the reload handler
     * so it exists before any timer can post to it.
     */
    public MkFullScreenAd(Context context) {
        mContext = context.getApplicationContext();
        initReloadHandler();
    }

    /**
     * Only flips the flag. The pause takes effect the next time newRequestWillCanceled or the
     * 70001 reload message runs.
     */
    public void pause(){
        bActive = false;
    }

    /**
     * Promo instances return before any of this. The first call only counts; from the second call
     * on, the handler is rebuilt, since interruptRequests may have dropped it, and a preload with
     * reason resume is tried. For example, resumeCounter 0 gives no request and becomes 1, and the
     * next resume requests.
     */
    public synchronized void resume(){
        bActive = true;
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO) return;
        long start = System.currentTimeMillis();
        if(resumeCounter>0){
            initReloadHandler();
            preload("resume");
        }
        long end = System.currentTimeMillis();
        TLog.d(TAG, "resume time = ", (end - start));
        resumeCounter ++;
    }

    /**
     * Asks the shared promo manager to refresh the creative for this ad unit id and event prefix;
     * other vendors do nothing.
     */
    public void notifyUpdatePromoAd(){
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO){
            PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(getAdUnitId(), getAdEventPrefix());
        }
    }

    public boolean isActive() {
        return bActive;
    }

    /**
     * House interstitials log as HouseLog, rewarded ads as RewardedLog, and every other type,
     * banners included, as InterstitialLog.
     */
    public static String getLogTag(MkFullScreenAd ad){
        String tag = ad.getAdType() == AdType.AdTypeHouseInterstitialAds ? "HouseLog" : "InterstitialLog";
        return ad.getAdType() == AdType.AdTypeRewardedAds ? "RewardedLog" : tag;
    }

    /**
     * call by MkFullScreenManager
     */
    public void recoveryRequests(){
        // The handler is rebuilt first because interruptRequests set it to null. The preload that
        // follows can still be refused by newRequestWillCanceled.
        initReloadHandler();
        preload("recovery");
    }

    /**
     * call by MkFullScreenManager
     */
    public void interruptRequests(){
        // Removes pending reload and resume messages and drops the handler; a Timer that still
        // fires finds it null and sends nothing.
        releaseHandler();
    }

    /**
     * call by tryFromQueue
     */
    public boolean pickFromQueue(int index){
        // The queue position becomes the request reason, e.g. queue_2 for index 2. The result is
        // preload's, which is false when the request is refused.
        String reason = "queue_" + index;
        return preload(reason);
    }

    public void setMkInnerInterstitialListener(MkInnerInterstitialListener listener){
        this.mkInnerInterstitialListener = listener;
    }

    public void setAdsListener(AdsListener listener){
        this.mAdsListener = listener;
    }

    public String getAdPrefix() {
        return mAdPrefix;
    }

    public void setAdPrefix(String adPrefix) {
        this.mAdPrefix = adPrefix;
    }

    public void setAdVendor(AdVendor vendor){
        mAdVendor = vendor;
    }

    public void setAdUnitID(String id){
        mAdID = id;
    }

    public String getAdUnitId(){
        return mAdID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BaseInterstitial getFullScreenAdManager() {
        return mFullScreenAdManager;
    }

    public void setFullScreenAdManager(BaseInterstitial mFullScreenAdManager) {
        this.mFullScreenAdManager = mFullScreenAdManager;
    }

    public List<MkFullScreenAd> getInterstitialContainer() {
        return mInterstitialContainer;
    }

    public void setInterstitialContainer(List<MkFullScreenAd> mInterstitialContainer) {
        this.mInterstitialContainer = mInterstitialContainer;
    }

    public AdVendor getVendor(){
        return mAdVendor;
    }

    public void setAdType(AdType adType){
        this.adType = adType;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public float getRevenue() {
        return revenue;
    }

    public void setRevenue(float revenue) {
        this.revenue = revenue;
    }

    /**
     * Maps the ad type to the prefix of analytics event names, e.g. a rewarded click is sent as
     * reward_ads_clicked. Interstitial and house share interstitial_, and a type not listed gives
     * an empty prefix.
     */
    public String getAdEventPrefix() {
        String ads_type_prefix = "";
        switch (getAdType()) {
            case AdTypeInterstitialAds:
            case AdTypeHouseInterstitialAds:
                ads_type_prefix = "interstitial_";
                break;
            case AdTypeBannerAds:
                ads_type_prefix = "banner_";
                break;
            case AdTypeRewardedAds:
                ads_type_prefix = "reward_";
                break;
        }
        return ads_type_prefix;
    }

    /**
     * The counters are static fields of AdsMsg, so one count is shared by every instance of the
     * same type across the app. Banners are not counted.
     */
    public void updateAdShowedCountForGameEventParams(){
        switch (getAdType()) {
            case AdTypeInterstitialAds:
                AdsMsg.INTERSTITIAL_AD_SHOWED_COUNT++;
                break;
            case AdTypeHouseInterstitialAds:
                AdsMsg.CROSS_AD_SHOWED_COUNT++;
                break;
            case AdTypeRewardedAds:
                AdsMsg.REWARD_AD_SHOWED_COUNT++;
                break;
        }
    }

    /**
     * Reads the counter that updateAdShowedCountForGameEventParams raises, or 0 for a type without
     * one.
     */
    public int getAdShowedCountForGameEventParams(){
        int count = 0;
        switch (getAdType()) {
            case AdTypeInterstitialAds:
                count = AdsMsg.INTERSTITIAL_AD_SHOWED_COUNT;
                break;
            case AdTypeHouseInterstitialAds:
                count = AdsMsg.CROSS_AD_SHOWED_COUNT;
                break;
            case AdTypeRewardedAds:
                count = AdsMsg.REWARD_AD_SHOWED_COUNT;
                break;
        }
        return count;
    }

    /**
     * Returns false when newRequestWillCanceled refuses. Otherwise it records the reason, sends
     * the request event, posts the vendor load to the UI thread and returns true before anything
     * has loaded; the outcome arrives later through processAdLoaded or processAdFailed. Vendors
     * without their own branch, UNITY and IRON_SOURCE among them, go to the plugin.
     */
    public boolean preload(String reason){
        if(mContext == null){
            return true;
        }

        if(newRequestWillCanceled()){
            return false;
        }

        // The reason is stored before sendAdRequestEvent because that method logs it.
        setRequestReason(reason);
        sendAdRequestEvent();
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getVendor()){
                    case ADMOB:
                        admobFullScreenAdPreload();
                        break;
                    case DFP:
                        dfpFullScreenAdPreload();
                        break;
                    case DFP_CUSTOM_PROMO:
                        dfpCustomPromoPreload();
                        break;
                    case ADMOB_NATIVE:
                        admobNativeInterstitialPreload();
                        break;
                    default:
                        preloadMkAdapterInterstitialAd();
                        break;
                }
            }
        });

        return true;
    }

    /**
     * Promo instances share one reason through the manager singleton, so a request by one promo
     * unit changes the reason that every promo unit logs.
     */
    private String getRequestReason(){
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO){
            return PromoAdCreativeManager.getInstance().getAdRequestReason();
        }
        return mRequestCase;
    }

    private void setRequestReason(String reason){
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO){
            PromoAdCreativeManager.getInstance().setAdRequestReason(reason);
        }else{
            mRequestCase = reason;
        }
    }

    public void setAdsNumForEvent(int num){
        numForAdsPlacement = num;
    }

    private int getNumForAdsPlacement(){
        return numForAdsPlacement;
    }

    /**
     * Synchronized with isLoaded and isShowing. The result says whether a show was started, not
     * whether it appeared. Most paths post the work to the UI thread, and the outcome arrives
     * through processAdOpened or processAdClosed.
     */
    public synchronized boolean show(HashMap<String,String> map){
        // A null map keeps the parameters of the previous show, unless a closed event has already
        // cleared them.
        if(map!=null){
            mGameEventParams = map;
        }

        boolean success = false;

        switch (getVendor()){
            case ADMOB:
                success = admobFullScreenAdShow();
                break;
            case DFP:
                success = dfpFullScreenAdShow();
                break;
            case DFP_IMAGE_NATIVE:
                success = dfpCustomCrossImageInterstitialShow();
                break;
            case DFP_VIDEO_NATIVE:
                success = dfpCustomCrossVideoInterstitialShow();
                break;
            case DFP_CUSTOM_PROMO:
                success = dfpCustomPromoShow();
                break;
            case ADMOB_NATIVE:
                success = admobNativeInterstitialShow();
                break;
            default:
                success = showMkAdapterInterstitialAd();
                break;
        }
        return success;
    }

    public synchronized boolean isShowing(){
        return bShowing;
    }

    /**
     * Releases in this order: timers and the mask, the reload handler, the Google ad object for
     * ADMOB or DFP, the promo creative for this ad unit id, and the plugin. Listeners and context
     * are cleared last, so the mask close posted by cancelShowVideoTimeoutTimer still runs.
     * Afterwards preload makes no request because the context is null.
     */
    public void destroy(){
        cancelReloadTimer();
        cancelShowVideoTimeoutTimer();

        if(mReloadHandler != null){
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }

        switch (getVendor()){
            case ADMOB:
                admobInterstitialAd = null;
                break;
            case DFP:
                dfpInterstitialAd = null;
                break;
            case DFP_IMAGE_NATIVE:
                break;
            case ADMOB_NATIVE:
                break;
        }

        // Called for every vendor, keyed by ad unit id.
        PromoAdCreativeManager.releasePromoAdCreative(getAdUnitId());

        if(mMkAdBasePlugin != null){
            mMkAdBasePlugin.onDestroy();
        }

        mkInnerInterstitialListener = null;
        mAdsListener = null;
        googleAdsListener = null;
        mContext = null;
    }

    public void setLoaded(){
        bLoaded = true;
    }

    /**
     * For ADMOB, DFP, ADMOB_NATIVE and unlisted vendors, the cached flag is returned as is. UNITY
     * and IRON_SOURCE overwrite it from the plugin, and DFP_CUSTOM_PROMO from the shared
     * creative's availability. The promo branch also refreshes mCurrentDfpCustomPromo, which
     * dfpCustomPromoShow relies on. A missing plugin or creative leaves the flag unchanged.
     */
    public synchronized boolean isLoaded(){
        switch (getVendor()){
            case ADMOB:
                break;
            case DFP:
                break;
            case UNITY:
            case IRON_SOURCE:
                if(mMkAdBasePlugin != null){
                    bLoaded = mMkAdBasePlugin.isAdLoaded();
                }
                break;
            case ADMOB_NATIVE:
                break;
            case DFP_CUSTOM_PROMO:
                PromoAdCreative promoAd = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(getAdUnitId());
                if(promoAd != null){
                    bLoaded = promoAd.isAvailable();
                    mCurrentDfpCustomPromo = promoAd.getCurrentDfpCustomPromo();
                }
                break;
        }
        return bLoaded;
    }

    /**
     * Cancels a pending show timeout without interrupting one that is already running. It then
     * posts closing the lock mask to the UI thread while the context is still set.
     */
    private void cancelShowVideoTimeoutTimer(){
        if(mShowVideoTimeoutTimer != null){
            mShowVideoTimeoutTimer.purge();
            mShowVideoTimeoutTimer.cancel();
            mShowVideoTimeoutTimer = null;
        }

        if(mShowVideoTimeoutScheduledFuture != null){
            mShowVideoTimeoutScheduledFuture.cancel(false);
            mShowVideoTimeoutScheduledFuture = null;
        }

        if(mContext != null){
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockMask.getInstance().closeMask();
                }
            });
        }
    }

    /**
     * Arms the show timeout. After mAdsShowTimeout (6000 ms) the task runs on the pool thread: it
     * clears the loaded flag, requests again, tells the inner listener the open failed and sends a
     * show-failed event. processAdOpened and processAdClosed cancel it, so an impression within 6
     * seconds stops it. Meanwhile a lock mask covers the top activity.
     */
    private void createShowVideoTimeoutTimer(){
        mShowVideoTimeoutScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                // Cleared before preload so that, for vendors whose isLoaded returns this flag,
                // the loaded check in newRequestWillCanceled does not refuse the new request.
                bLoaded = false;
                preload("show time out");
                TLog.d(TAG,getVendor().getVendorName(), " Ad_", getIndex()+1, " showing-time-out error occured,ad unit id = ", getAdUnitId());

                if(mkInnerInterstitialListener!=null){
                    mkInnerInterstitialListener.onInterstitialAdOpenedFailed(MkFullScreenAd.this);
                }

                //发送展示失败的事件
                sendAdShowFailedEventWithReason("show ad timeout");
            }
        }, mAdsShowTimeout, TimeUnit.MILLISECONDS);

        if(mContext != null){
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = CustomActivityManager.getInstance().getTopActivity();
                    if(activity != null){
                        // lock the screen while the ad is being opened
                        LockMask.getInstance().showMask(
                                activity,
                                -1000,
                                153);
                    }
                }
            });
        }
    }

    /**
     * Stops any pending reload tick. processAdLoaded calls it so the timer does not request a unit
     * that has already loaded.
     */
    public void cancelReloadTimer(){
        if(mTimer!=null){
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Replaces any pending reload tick with one that fires after delay ms and sends message what
     * to the reload handler on the main looper. While ads are interrupted no tick is armed, which
     * also ends the 70001 pause loop.
     */
    @Deprecated
    protected synchronized void resetReloadTimer(int delay, final int what){
        cancelReloadTimer();

        if(AdsManager.getInstance().isAdsInterrupted()){
            TLog.d(TAG, "Ad_", getIndex() + 1, " timer was interrupted,(id = ", getAdUnitId() ,")");
            return;
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mReloadHandler != null){
                    mReloadHandler.sendEmptyMessage(what);
                }
            }
        }, delay);
    }

    private void releaseHandler(){
        if(mReloadHandler != null){
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
    }

    /**
     * Idempotent: a handler is built only when none exists. Both messages lower mLoadingCount
     * before preloading so the in-flight check does not refuse the retry. For 70001 a paused
     * instance is not requested; instead the timer is re-armed for mReloadInterval (10 seconds)
     * and checks again.
     */
    private void initReloadHandler(){
        if(mReloadHandler == null){

            mReloadHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 60100: reload interstitial, 70001: check to resume
                    if(msg.what == 60100){
                        mLoadingCount--;
                        preload("MSG_RELOAD_INTERSTITIAL");
                    }else if(msg.what == 70001){
                        if(isActive()){
                            mLoadingCount--;
                            preload("MSG_CHECK_TO_RESUME");
                        }else{
                            resetReloadTimer(mReloadInterval,70001);
                        }
                    }
                }
            };

        }
    }

    /**
     * Returns true when a new request must be skipped. A paused instance is skipped at once,
     * before any later check, and resume() requests again; a promo one, which resume() does not
     * request, goes on to the other checks. After that the order is: loaded, loading, showing,
     * interrupted, then a rewarded promo whose ad unit id is repeated.
     */
    private boolean newRequestWillCanceled(){
        if(!isActive() && getVendor() != AdVendor.DFP_CUSTOM_PROMO){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is paused]. Ad id = ", getAdUnitId());
            return true;
        }

        // Besides answering, isLoaded can refresh the flag and the current promo for the plugin
        // and promo vendors.
        if(isLoaded()){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is loaded]. Ad id = ", getAdUnitId());
            return true;
        }

        //is loading/re-loading
        if(mLoadingCount > 0){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is loading/re-loading]. Ad id = ", getAdUnitId());
            return true;
        }

        if(isShowing()){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is showing]. Ad id = ", getAdUnitId());
            return true;
        }

        //is interrupted
        if(AdsManager.getInstance().isAdsInterrupted()){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is interrupted]. Ad id = ", getAdUnitId());
            return true;
        }

        // Such a rewarded instance does not request on its own. In
        // checkIfNeedInitPromoAdCreativeManager, a non-rewarded promo instance with the same ad
        // unit id handles the JSON and pushes it to the rewarded one.
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && isRewardAd() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())){
            TLog.d(TAG, "Ad_", getIndex() + 1, ": new request is Canceled, Reason: [is is repeated]. Ad id = ", getAdUnitId());
            return true;
        }

        return false;
    }

    /**
     * Stamps the load time in whole seconds.
     */
    private void updateAdValidCounter(){
        mValidCounter = System.currentTimeMillis()/1000;
    }

    private void resetAdVaildCounter(){
        mValidCounter = -1;
    }

    /**
     * Fresh when a stamp exists and fewer than AD_VALID_INTERVAL seconds have passed. Loaded at
     * second 1000, an ad is fresh up to second 2799 and stale from 2800; -1 is never fresh.
     */
    private boolean isAdVaild(){
        //sec
        long current_counter = System.currentTimeMillis()/1000;
        return ((mValidCounter>0) && ((current_counter - mValidCounter) < AD_VALID_INTERVAL));
    }

    public boolean isAdExpired(){
        return false;
    }

    /**
     * AdMob loads a rewarded ad for the rewarded type and an interstitial for any other type.
     */
    private void admobFullScreenAdPreload() {
        if(isRewardAd()){
            admobRewardPreload();
        }else{
            admobInterstitialPreload();
        }
    }

    /**
     * Needs the main activity. Without one it returns before counting the request, so no callback
     * follows and the in-flight count is unchanged. The count is raised just before the load so
     * that processAdLoaded or processAdFailed can lower it.
     */
    private void admobInterstitialPreload(){
        AdRequest.Builder builder = new AdRequest.Builder();
        // The network extras map must hold adapter classes as keys and Bundles as values, since
        // each entry is cast to those types.
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if(entry != null){
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        AdRequest adRequest = builder.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity == null){
            return;
        }

        mLoadingCount ++;

        TLog.d(TAG, "Current thread:", Thread.currentThread().getName());

        InterstitialAd.load(activity, getAdUnitId(), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                admobInterstitialAd = interstitialAd;
                // The shared content callback is attached before the load is reported, so a show
                // that follows reports its open and close events.
                admobInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
                interstitialAd.getResponseInfo().getResponseExtras();
                processAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                processAdFailed(loadAdError.toString());
                // The ad is dropped after the failure is reported, so a later show finds no ad.
                admobInterstitialAd = null;
            }
        });
    }

    /**
     * Same flow as the interstitial path but loads a RewardedAd; whether the reward was earned is
     * detected at show time.
     */
    private void admobRewardPreload(){
        AdRequest.Builder builder = new AdRequest.Builder();
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if(entry != null){
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        AdRequest adRequest = builder.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity == null){
            return;
        }

        mLoadingCount ++;

        RewardedAd.load(activity, getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mAdmobRewardAd = rewardedAd;
                mAdmobRewardAd.setFullScreenContentCallback(getGoogleAdsListener());
                processAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                processAdFailed(loadAdError.toString());
                mAdmobRewardAd = null;
            }
        });

    }

    /**
     * DFP splits by type the same way AdMob does.
     */
    private void dfpFullScreenAdPreload() {
        if(isRewardAd()){
            dfpRewardPreload();
        }else{
            dfpInterstitialPreload();
        }
    }

    /**
     * Loads a rewarded ad through the Ad Manager request builder, with the same main-activity
     * precondition and counting as the AdMob paths.
     */
    private void dfpRewardPreload(){
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if(entry != null){
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        AdManagerAdRequest adRequest = builder.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity == null){
            return;
        }

        mLoadingCount ++;

        RewardedAd.load(activity, getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mDFPRewardAd = rewardedAd;
                mDFPRewardAd.setFullScreenContentCallback(getGoogleAdsListener());
                processAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                processAdFailed(loadAdError.toString());
                mDFPRewardAd = null;
            }
        });

    }

    /**
     * Loads a rewarded interstitial for dfpRewardInterstitialShow, with the same activity check
     * and counting as the other Google paths.
     */
    private void dfpRewardInterstitialPreload(){
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if(entry != null){
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        AdManagerAdRequest adRequest = builder.build();

        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity == null){
            return;
        }

        mLoadingCount ++;

        RewardedInterstitialAd.load(activity, getAdUnitId(), adRequest, new RewardedInterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedInterstitialAd rewardedInterstitialAd) {
                mDfpRewardedInterstitialAd = rewardedInterstitialAd;
                mDfpRewardedInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
                processAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                processAdFailed(loadAdError.toString());
                mDfpRewardedInterstitialAd = null;
            }
        });
    }

    /**
     * Unlike the other Google paths, this one loads with the application context, adds the
     * openInStore custom targeting and no network extras, and registers this instance for app
     * events so a click event reaches onAppEvent. A null context or an exception is reported as an
     * Internal ERROR failure, which processAdFailed records as internal_error.
     */
    private void dfpInterstitialPreload(){
        if(mContext == null){
            processAdFailed("Internal ERROR: context is null");
            return;
        }

        try {
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            builder.addCustomTargeting("openInStore", "_yes");
            AdManagerAdRequest adRequest = builder.build();

            mLoadingCount ++;

            AdManagerInterstitialAd.load(mContext, getAdUnitId(), adRequest, new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(AdManagerInterstitialAd adManagerInterstitialAd) {
                    super.onAdLoaded(adManagerInterstitialAd);
                    dfpInterstitialAd = adManagerInterstitialAd;
                    dfpInterstitialAd.setAppEventListener(MkFullScreenAd.this);
                    dfpInterstitialAd.setFullScreenContentCallback(getGoogleAdsListener());
                    processAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    processAdFailed(loadAdError.toString());
                    dfpInterstitialAd = null;
                }
            });
        }catch (Exception e){
            processAdFailed("Internal ERROR: Unknown error");
        }
    }

    private void initAdmobInterstitial(){
    }

    private void initDfpInterstitial(){
    }

    /**
     * Two callbacks share the work. The native-ad listener registers the ad with AdmobNativeBridge
     * under this ad unit id, where the interstitial activity finds it, and the AdListener reports
     * load, failure and clicks. Videos start muted. The count is raised after the loader is built
     * and before loadAd.
     */
    private void admobNativeInterstitialPreload(){
        AdLoader.Builder builder = new AdLoader.Builder(mContext, getAdUnitId());

        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // The previous native ad is destroyed before it is replaced, so only the latest
                // one is held.
                if (admobNativeAd != null) {
                    admobNativeAd.destroy();
                }
                admobNativeAd = nativeAd;

                AdmobNativeBridge.getInstance().addNativeBean(
                        new AdmobNativeBean(
                                getAdUnitId(),
                                MkFullScreenAd.this,
                                admobNativeAd));
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                processAdFailed(loadAdError.toString());
            }

            @Override
            public void onAdClicked() {
                //处理Ads Click事件
                super.onAdClicked();
                processAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                processAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        }).build();

        mLoadingCount ++;

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Attach extras from mediation networks
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if(entry != null){
                adRequestBuilder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        AdRequest adRequest = adRequestBuilder.build();

        adLoader.loadAd(adRequest);
    }

    /**
     * Returns the part after the last slash, so a/b/clip.mp4 gives clip.mp4. A string without a
     * slash is returned whole, because lastIndexOf gives -1 and the substring starts at 0. A null
     * or empty URL gives an empty name.
     */
    private String getAdFileNameFromUrl(String url){
        String name = "";
        if(!TextUtils.isEmpty(url)){
            name = url.substring(url.lastIndexOf("/")+1);
        }
        TLog.d(TAG, "getCustomCrossAdFileName = ", name);
        return name;
    }

    /**
     * Returns the extension with its dot, so clip.mp4 gives .mp4; a name without a dot gives an
     * empty string.
     */
    private String getAdFileExtFromUrl(String url){
        String ext = "";
        String name = getAdFileNameFromUrl(url);
        if(!TextUtils.isEmpty(name)){
            int dotIndex = name.lastIndexOf(".");
            if(dotIndex >= 0){
                ext = name.substring(dotIndex);
            }
        }
        TLog.d(TAG, "getCustomCrossAdFileExt = ", ext);
        return ext;
    }

    /**
     * Picks the asset field by flag, whose meanings getCustomCrossAdLog names. Flags 1, 2 and 4
     * read image_url, flag 3 reads video_url, and any other flag gives an empty URL, as does a
     * missing field.
     */
    private String getCustomCrossAdFileUrl(int flag, NativeCustomFormatAd ad){
        String url = "";
        String key = "";

        switch (flag){
            case 1:
            case 2:
                key = "image_url";
                break;
            case 3:
                key = "video_url";
                break;
            case 4:
                key = "image_url";
                break;
        }

        if(!TextUtils.isEmpty(key)){
            CharSequence charSequence = ad.getText(key);
            if(charSequence != null){
                url = charSequence.toString();
            }
        }
        TLog.d(TAG, "getCustomCrossAdFileUrl = ", url);
        return url;
    }

    /**
     * A cached asset is named by the MD5 of its URL plus the URL's extension, in APP_FILES_DIR;
     * this is the same name downloadCustomCrossAdFile saves under, e.g. a/b/clip.mp4 becomes the
     * hash followed by .mp4. Only existence is checked, not size. A null ad or an empty field
     * gives false.
     */
    private boolean isCrossAdsFileAvailable(NativeCustomFormatAd ad, String key){
        if(ad == null) return false;
        if(ad.getText(key) == null) return false;

        String url = ad.getText(key).toString();
        if(TextUtils.isEmpty(url)) return false;

        String md5FileName = MD5Util.getValueEncodeByMD5(url);
        String fileName = md5FileName + getAdFileExtFromUrl(url);
        String absPath = BaseInternalManager.APP_FILES_DIR.getAbsolutePath() +
                File.separator +
                fileName;
        File cFile = new File(absPath);

        return cFile.exists();
    }

    /**
     * True when the cross bean registered for this ad unit id has a cached video or image; false
     * when no bean is registered.
     */
    private boolean checkCrossAds(){
        DfpCustomCrossBean crossBean = DfpCustomCrossAdBridge.getInstance().getNativeBean(getAdUnitId());
        if(crossBean == null) return false;
        return isCrossAdsFileAvailable(crossBean.getNativeCustomTemplateAd(), "video_url")
                || isCrossAdsFileAvailable(crossBean.getNativeCustomTemplateAd(), "image_url");
    }

    /**
     * Makes sure the asset for flag is on disk and reports through callback. It reports true at
     * once on a cache hit, after a finished video download, or after an image download that
     * decodes. It reports false on a download error or an image that does not decode. A null ad is
     * reported as an internal failure, a null context returns silently, and an empty URL returns
     * without calling back.
     */
    private void downloadCustomCrossAdFile(int flag, NativeCustomFormatAd ad, DfpCrossFileDownloadCallback callback){
        if(ad == null) {
            processAdFailed("Internal ERROR: Unexcepted Exception >>download_failed");
            return;
        }

        if(mContext == null){
            return;
        }

        String saveDir = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();

        String url = getCustomCrossAdFileUrl(flag, ad);
        if(!TextUtils.isEmpty(url)){
            String md5FileName = MD5Util.getValueEncodeByMD5(url);
            String fileName = md5FileName + getAdFileExtFromUrl(url);
            String cacheFilePath = saveDir + File.separator + fileName;
            // an empty cached file is deleted so that it gets downloaded again
            File cacheFile = new File(cacheFilePath);
            // A zero-length file left by an interrupted download would otherwise count as cached,
            // so it is deleted and fetched again.
            if(cacheFile.exists() && cacheFile.length() == 0){
                Log.e(TAG, getCustomCrossAdLog(flag) + "is empty, deleted");
                cacheFile.delete();
            }

            String crossAdFileName = getAdFileNameFromUrl(url);

            if(!cacheFile.exists()){
                TLog.d(TAG,getCustomCrossAdLog(flag), " is downloading,url:", url);

                // Saved under the MD5 name so that isCrossAdsFileAvailable and later calls find
                // it.
                PRDownloader.download(url, saveDir, fileName)
                        .build()
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                switch (flag){
                                    case 1:
                                    case 2: {
                                        // Images must decode before success is reported; a broken
                                        // file ends with callback false and no success event.
                                        boolean isValid = Utils.isValidBitmap(cacheFilePath);
                                        if(!isValid) {
                                            if(callback !=null) callback.DfpCrossFileDownloaded(false);
                                            return;
                                        }else{
                                            Bundle params = new Bundle();
                                            params.putString("ads_id",getAdUnitId());
                                            params.putString("name",crossAdFileName);
                                            AdsMsg.sendAdsEventWithExtra("image_download_success", params);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        Bundle params = new Bundle();
                                        params.putString("ads_id",getAdUnitId());
                                        params.putString("name",crossAdFileName);
                                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", params);
                                        break;
                                    }
                                    case 4: {
                                        boolean isValid = Utils.isValidBitmap(cacheFilePath);
                                        if(!isValid) {
                                            if(callback !=null) callback.DfpCrossFileDownloaded(false);
                                            return;
                                        }else{
                                            Bundle params = new Bundle();
                                            params.putString("ads_id",getAdUnitId());
                                            params.putString("name",crossAdFileName);
                                            AdsMsg.sendAdsEventWithExtra("moki_vitial_image_download_success", params);
                                        }
                                        break;
                                    }
                                }

                                TLog.d(TAG, getCustomCrossAdLog(flag), " is downloaded,url:", url);
                                if(callback!=null) callback.DfpCrossFileDownloaded(true);
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                if(callback!=null) callback.DfpCrossFileDownloaded(false);
                            }
                        });

                // The start events are sent after the download has been started.
                switch (flag){
                    case 1:
                    case 2:
                        Bundle params = new Bundle();
                        params.putString("ads_id",getAdUnitId());
                        params.putString("name",crossAdFileName);
                        AdsMsg.sendAdsEventWithExtra("image_download_start", params);
                        break;
                    case 3:
                        params = new Bundle();
                        params.putString("ads_id",getAdUnitId());
                        params.putString("name",crossAdFileName);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_start", params);
                        break;
                    case 4:
                        params = new Bundle();
                        params.putString("ads_id",getAdUnitId());
                        params.putString("name",crossAdFileName);
                        AdsMsg.sendAdsEventWithExtra("moki_vitial_image_download_start", params);
                        break;
                }
            }else{
                // A cache hit becomes the logged reason for the load that follows.
                setRequestReason("Cached Resource");
                if(callback!=null) callback.DfpCrossFileDownloaded(true);
            }
        }
    }

    /**
     * Built once. A download report triggers processAdLoaded, an update stores the promo that show
     * presents, and getAdMarker gives the manager this unit's event prefix.
     */
    private void initPromoAdStateListener(){
        if(mPromoAdStateListener == null){
            mPromoAdStateListener = new PromoAdStateListener() {
                @Override
                public void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo, String key, boolean success) {
                    processAdLoaded();
                    BaseApplication.logTimelineWithInfo("Vitial assets downloaded");
                }

                @Override
                public void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo, String key) {
                    mCurrentDfpCustomPromo = dfpCustomPromo;
                }

                @Override
                public String getAdMarker() {
                    return getAdEventPrefix();
                }
            };
        }
    }

    private void syncCachedPromoJsonData(){
    }

    /**
     * The listener is created on the caller's thread and the rest runs on a new sub-thread. The
     * JSON is handled at most once per instance: an empty argument falls back to the manager's
     * stored JSON for this ad unit id, and when neither exists the flag stays false so a later
     * call can retry. When isNew is true and JSON has been handled, the manager is asked to
     * refresh the creative.
     */
    public void checkIfNeedInitPromoAdCreativeManager(boolean isNew, String json){
        initPromoAdStateListener();
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {

            if(!bHandledPromoAdCreativeJson){
                String promoJson = json;

                if(TextUtils.isEmpty(promoJson)){
                    promoJson = PromoAdCreativeManager.getInstance().getPromoAdJson(getAdUnitId());
                }

                if(!TextUtils.isEmpty(promoJson)) {
                    long start = System.currentTimeMillis();
                    PromoAdCreativeManager.getInstance().handlePromoAdCreativeJson(
                            getAdEventPrefix(),
                            getAdUnitId(),
                            promoJson,
                            mPromoAdStateListener);
                    // Set only after the manager has taken the JSON, so a lookup that found
                    // nothing does not block a later call.
                    bHandledPromoAdCreativeJson = true;
                    TLog.i(TAG, "Promo ads json, handle json cost: ", (System.currentTimeMillis() - start), " ms");

                    /**
                     * reward ads with the same ad id share the promo resource,
                     * so they need to sync the latest resource as well
                     */
                    if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())
                            && !isRewardAd()){
                        // The rewards list is built if needed, before it is searched for instances
                        // with the same ad unit id.
                        if(!MkMultipleRewards.getInstance().isAdsIdInited()){
                            MkMultipleRewards.getInstance().initAdsId();
                        }

                        List<MkFullScreenAd> adItemList = MkMultipleRewards.getInstance().getAdItemList();
                        if(adItemList != null && !adItemList.isEmpty()){
                            for(int i=0; i < adItemList.size(); i++){
                                MkFullScreenAd ad = adItemList.get(i);
                                if(getAdUnitId().equals(ad.getAdUnitId())){
                                    //如果有多个同样配置的RewardAd使用了PromoAdCreativeManager的资源，就需要统一资源的刷新
                                    ad.checkIfNeedInitPromoAdCreativeManager(false, null);
                                }
                            }
                        }
                    }
                }
            }

            // isNew is true when fresh remote JSON arrived from dfpCustomPromoPreload, so the
            // refresh runs even when JSON was handled earlier.
            if(isNew && bHandledPromoAdCreativeJson){
                notifyUpdatePromoAd();
            }

        });
    }

    /**
     * Without a plugin nothing is requested and no callback follows. The plugin raises the
     * in-flight count itself through onAdPluginBeforeToLoad.
     */
    private void preloadMkAdapterInterstitialAd(){
        if(mMkAdBasePlugin != null){
            mMkAdBasePlugin.requestFullScreenAd();
        }
    }

    /**
     * Without a plugin the show is reported as not started.
     */
    private boolean showMkAdapterInterstitialAd(){
        if(mMkAdBasePlugin != null){
            return mMkAdBasePlugin.showInterstitialOrRewardAd();
        }
        return false;
    }

    private String getAdapterClassName(){
        return AdsManager.getInstance().getAdPluginName(getAdPrefix());
    }

    /**
     * Creates the plugin only when none exists and a class name is configured. Builder.build calls
     * it, so the ad unit id, vendor, extra, type and prefix must be set first, and the vendor must
     * be non-null for getVendorName. The class is created by reflection through its no-argument
     * constructor, and its callbacks are wired to the process methods. If reflection fails, the
     * plugin stays null and plugin vendors neither request nor show.
     */
    public void initMkAdAdapter(){
        String adapterClassName = getAdapterClassName();
        if(!TextUtils.isEmpty(adapterClassName)){
            TLog.i(TAG, "adapterClassName : ", adapterClassName);
            if(mMkAdBasePlugin == null){
                try {
                    mMkAdBasePlugin = (MkAdBasePlugin) Class.forName(adapterClassName).newInstance();
                    AdUnitConfig config = new AdUnitConfig.Builder()
                            .setAdUnit(getAdUnitId())
                            .setAdVendorName(getVendor().getVendorName())
                            .setIsFullScreenAd(true)
                            .setAdSlot(getExtra())
                            .setIsRewardAd(isRewardAd())
                            .setSupportAmazonAps(AdsManager.getInstance().isSupportAmazonAps())
                            .setAppId(AdsManager.getInstance().parseAppIDFromConfig(getAdPrefix()))
                            .build();
                    mMkAdBasePlugin.setup(config, new MkAdPluginListener() {
                        @Override
                        public void onAdPluginBeforeToLoad() {
                            // Mirrors what the Google paths do before a load: the unit stops
                            // counting as loaded and one request is counted as in flight.
                            bLoaded = false;
                            mLoadingCount ++;
                        }

                        @Override
                        public void onAdPluginLoaded() {
                            processAdLoaded();
                        }

                        @Override
                        public void onAdPluginFailedToLoad(String errorLog) {
                            processAdFailed(errorLog);
                        }

                        @Override
                        public void onAdPluginClicked() {
                            processAdClicked();
                        }

                        @Override
                        public void onAdPluginOpened() {
                            processAdOpened();
                        }

                        @Override
                        public void onAdPluginOpenFailed(String errorLog) {
                            // An open failure closes with ERROR, which skips the closed analytics,
                            // and is reported as a show failure instead.
                            processAdClosed(AdCloseType.ERROR);
                            sendAdShowFailedEventWithReason(errorLog);
                        }

                        @Override
                        public void onAdPluginClosed(AdCloseType type, String... extra) {
                            processAdClosed(type);
                        }
                    });
                } catch (ClassNotFoundException
                        | IllegalAccessException
                        | InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the manager's per-ad-unit lock so two instances with the same id do not both fetch. If
     * the id is locked, another instance is working, so this one only subscribes its listener to
     * the existing creative, if there is one, and counts no request. Otherwise it locks, counts
     * one request, and on a sub-thread unlocks at once, turns the remote config apps into JSON and
     * hands it to checkIfNeedInitPromoAdCreativeManager.
     */
    private void dfpCustomPromoPreload(){
        if(PromoAdCreativeManager.getInstance().isLocked(getAdUnitId())){
            TLog.w(TAG, "Custom Promo Preload is canceled, because the same ad unit is already doing jobs by other object. ID = ", getAdUnitId());
            initPromoAdStateListener();
            PromoAdCreative promoAdCreative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(getAdUnitId());
            if(promoAdCreative != null){
                promoAdCreative.addPromoAdStateListener(mPromoAdStateListener);
            }
            return;
        }

        PromoAdCreativeManager.getInstance().lock(getAdUnitId());
        mLoadingCount++;
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            PromoAdCreativeManager.getInstance().unLock(getAdUnitId());
            String json = null;

            try {
                // A serialisation error is logged and leaves json null, which the empty check
                // below handles.
                json = AppUtils.toJson(AdsManager.getInstance().getVitialRemoteConfig().apps);
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

            if(TextUtils.isEmpty(json)) {
                // Nothing to load: the request started above no longer counts as in flight.
                mLoadingCount--;
                return;
            }

            TLog.i(TAG, "Promo ads json: ", json);

            checkIfNeedInitPromoAdCreativeManager(true,json);
        });
    }

    /**
     * Needs the main activity, the loaded DFP ad and isLoaded. The show timeout is armed on the UI
     * thread just before showing, and true means the show was posted.
     */
    private boolean dfpInterstitialShow(){
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null){
            if(dfpInterstitialAd != null && isLoaded()){
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createShowVideoTimeoutTimer();
                        dfpInterstitialAd.show(activity);
                    }
                });
                return true;
            }
        }

        return false;
    }

    /**
     * AdMob chooses the rewarded or the interstitial show by type, as its preload does.
     */
    private boolean admobFullScreenAdShow(){
        if(isRewardAd()){
            return admobRewardShow();
        }else{
            return admobInterstitialShow();
        }
    }

    /**
     * Same checks as the DFP show. The content callback sets the loaded ad to null once it has
     * shown or failed to show.
     */
    private boolean admobInterstitialShow(){
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null){
            if(admobInterstitialAd != null && isLoaded()){
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //如果AdMob Sdk没有回调广告时间事件，就直接把广告清空
                        createShowVideoTimeoutTimer();
                        admobInterstitialAd.show(activity);
                    }
                });
                return true;
            }
        }
        return false;
    }

    private boolean admobRewardShow(){
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null){
            if(mAdmobRewardAd != null && isLoaded()){
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //如果AdMob Sdk没有回调广告时间事件，就直接把广告清空
                        createShowVideoTimeoutTimer();

                        // Reset before each show so that a reward earned in an earlier show does
                        // not mark this one as completed.
                        bSkippedRewardAd = true;
                        mAdmobRewardAd.show(activity, rewardItem -> bSkippedRewardAd = false);
                    }
                });
                return true;
            }
        }
        return false;
    }

    private boolean dfpFullScreenAdShow(){
        if(isRewardAd()){
            return dfpRewardShow();
        }else{
            return dfpInterstitialShow();
        }
    }

    /**
     * Same as the AdMob rewarded show, using the DFP ad and the same skip flag.
     */
    private boolean dfpRewardShow(){
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null){
            if(mDFPRewardAd != null && isLoaded()){
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //如果AdMob Sdk没有回调广告时间事件，就直接把广告清空
                        createShowVideoTimeoutTimer();

                        bSkippedRewardAd = true;
                        mDFPRewardAd.show(activity, rewardItem -> bSkippedRewardAd = false);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the other rewarded shows, for the rewarded interstitial ad.
     */
    private boolean dfpRewardInterstitialShow(){
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if(activity != null){
            if(mDfpRewardedInterstitialAd != null && isLoaded()){
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //如果AdMob Sdk没有回调广告时间事件，就直接把广告清空
                        createShowVideoTimeoutTimer();

                        bSkippedRewardAd = true;
                        mDfpRewardedInterstitialAd.show(activity, rewardItem -> bSkippedRewardAd = false);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the top activity and opens AdmobNativeInterstitialActivity with the ad unit id, the key
     * under which the preload registered the native bean. Impression and close come back through
     * onAdmobNativeAdsImpression and onAdmobNatvieAdsClose. No show timeout is armed here.
     */
    private boolean admobNativeInterstitialShow(){
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity != null && isLoaded()) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //重置为false,不让admob_native广告的unit id重复请求
                    bLoaded = false;
                    Intent intent = new Intent(activity, AdmobNativeInterstitialActivity.class);
                    intent.putExtra("UNIT_ID", getAdUnitId());
                    activity.startActivity(intent);
                }
            });
            return true;
        }

        return false;
    }

    public void setCurrentDfpCustomPromo(DfpCustomPromo promo){
        mCurrentDfpCustomPromo = promo;
    }

    /**
     * Does not call isLoaded: it presents mCurrentDfpCustomPromo as last refreshed and checks only
     * that it is available. The show counter is raised and cached before the activity starts, a
     * cross bean is registered under the promo's uuid, and the activity receives that uuid, the
     * event prefix and the placement number. A failure is classed as context_is_null (no top
     * activity), obj_is_null (no promo) or obj_can_not_show (promo unavailable), then reported as
     * render_err_case and as a render_error show failure.
     */
    private boolean dfpCustomPromoShow(){
        String fail_reason = "unknown";
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if(activity != null){
            if(mCurrentDfpCustomPromo != null && mCurrentDfpCustomPromo.isAvailableForShow()){
                mCurrentDfpCustomPromo.updateShowedCounter();
                PromoAdCreativeManager.getInstance().updateCachedData(getAdUnitId(), mCurrentDfpCustomPromo);
                TLog.i(TAG, "handlePromoAdCreativeJson,DfpCustomPromo OBJ:",mCurrentDfpCustomPromo.toString());
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String crossAdUnitId = mCurrentDfpCustomPromo.getUuid();
                        DfpCustomCrossBean crossBean = new DfpCustomCrossBean(crossAdUnitId,MkFullScreenAd.this, mCurrentDfpCustomPromo);
                        crossBean.setAdUnit(getAdUnitId());
                        TLog.e(TAG, crossBean.toString());
                        DfpCustomCrossAdBridge.getInstance().addNativeBean(crossBean);
                        Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
                        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY, mCurrentDfpCustomPromo.getUuid());
                        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.AD_EVENT_PREFIX_KEY, getAdEventPrefix());
                        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.AD_PLACEMENT_NUM_KEY, getNumForAdsPlacement());
                        activity.startActivity(intent);
                    }
                });

                return true;
            }else{
                fail_reason = "obj_is_null";
                if(mCurrentDfpCustomPromo !=null){
                    fail_reason = "obj_can_not_show";
                }
            }
        }else{
            fail_reason = "context_is_null";
        }

        Bundle params = new Bundle();
        params.putString("ads_id",getAdUnitId());
        params.putString("reason", fail_reason);
        AdsMsg.sendAdsEventWithExtra("render_err_case", params);

        sendAdShowFailedEventWithReason("render_error");
        return false;
    }

    /**
     * One callback object per instance, used by each Google full-screen ad it loads. A failed show
     * closes with ERROR and reports the error message. A shown ad drops the AdMob objects, because
     * a Google full-screen ad is shown once. An impression reports the open, which also cancels
     * the show timeout. A dismiss closes as COMPLETED, or, for rewarded ads, as SKIPPED unless the
     * reward callback fired.
     */
    private FullScreenContentCallback getGoogleAdsListener(){

        if(googleAdsListener == null){
            googleAdsListener = new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    /**
                     * If this callback is called, the GMA SDK will not call onAdDismissedFullScreenContent().
                     */
                    super.onAdFailedToShowFullScreenContent(adError);
                    // Closing here resets the flags and fires the close listeners, since per the
                    // note above no dismiss will follow.
                    processAdClosed(AdCloseType.ERROR);

                    //发送展示失败的事件，提示给开发者：广告加载到了，但是没有正确显示出来
                    sendAdShowFailedEventWithReason(adError.getMessage());

                    admobInterstitialAd = null;
                    mAdmobRewardAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    admobInterstitialAd = null;
                    mAdmobRewardAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();

                    admobInterstitialAd = null;
                    mAdmobRewardAd = null;

                    if(!isRewardAd()){
                        processAdClosed(AdCloseType.COMPLETED);
                    }else{
                        // A rewarded close without a reward counts as skipped.
                        processAdClosed(bSkippedRewardAd ? AdCloseType.SKIPPED : AdCloseType.COMPLETED);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    TLog.d(TAG,"GMA callback: onAdImpression, ", getAdUnitId());

                    processAdOpened();
                }
            };
        }

        TLog.d(TAG, "googleAdsListener:" + googleAdsListener);

        return googleAdsListener;
    }

    private boolean isRewardAd(){
        return (getAdType() == AdType.AdTypeRewardedAds);
    }

    private boolean dfpCustomCrossImageInterstitialShow() {
        return false;
    }

    private boolean dfpCustomCrossVideoInterstitialShow() {
        return false;
    }

    /**
     * Handles app events from the DFP interstitial. Only the name click acts: it passes the event
     * data to the app store opener, sends the click event and marks a full-screen click. Other
     * names, null and empty are ignored.
     */
    @Override
    public void onAppEvent(String name, String data) {
        if(!TextUtils.isEmpty(name) && name.equals("click")){
            AppUtils.openAppStore(mContext, data);
            AdsMsg.sendAdsEvent(getAdEventPrefix()+"ads_clicked", getAdUnitId());
            BaseApplication.bClickedFullScreenAd = true;
        }
    }

    /**
     * Hands this instance to AdsManager's queue together with the container size; processAdFailed
     * calls it after a failed load.
     */
    private void cache2Queue(){
        AdsManager.getInstance().cacheToQueue(mInterstitialContainer.size(), this);
    }

    /**
     * Logs the request with its reason and sends the request event under the type's prefix.
     */
    private void sendAdRequestEvent(){
        TLog.d(TAG,"Requesting Ad_", getIndex() + 1,
                ". time_interval = ", AdsMsg.getTimeIntervalFromAppStart(),
                " ==> Case: [request reason: ", getRequestReason() + "]. Ad Unit id =", getAdUnitId());
        AdsMsg.sendAdRequestEvent(getAdEventPrefix(), getAdUnitId());
    }

    /**
     * An empty reason becomes show_failed_error_null, and a reason of 100 or more characters is
     * cut to its first 98: 150 characters give 98, while 99 stay as they are. Two events follow,
     * the prefixed one without game parameters and the generic ads_show_failed one with them.
     */
    private void sendAdShowFailedEventWithReason(String reason){
        if(TextUtils.isEmpty(reason)){
            reason = "show_failed_error_null";
        }

        if(!TextUtils.isEmpty(reason) && reason.length() >= 100){
            reason = reason.substring(0, 98);
        }

        /**事件1，详细上报失败的case原因，用来对发生的问题做出分析，一般应该是显示错误**/
        AdsMsg.sendAdsShowStatusEventWithExtra(getAdEventPrefix()+"ads_show_failed",reason, getNumForAdsPlacement(), getAdUnitId(), null);
        /**事件2，上报及统计所有的展示失败的case，用于归并及统计**/
        AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed",reason, getNumForAdsPlacement(), getAdUnitId(), mGameEventParams);
    }

    /**
     * Steps in order: the freshness stamp is reset, both listeners hear of the failure, the
     * request stops counting as in flight, the unit is queued, and analytics follow. The ads
     * listener is told NETWORK_NO_FILL whatever the reason. Reasons starting with Internal ERROR:
     * are reported as internal_error, and others get the same empty and length rules as show
     * failures. reason must be non-null because startsWith is called on it.
     */
    private void processAdFailed(String reason){
        resetAdVaildCounter();

        TLog.i(TAG,"Ad_", getIndex() + 1,
                " Failed, time_interval =",AdsMsg.getTimeIntervalFromAppStart() ,
                " ==> Case: [failed, request reason: ", getRequestReason(), "], ",
                "Ad Unit id = ", getAdUnitId(),"\n" ,
                "error = ", reason ,
                ", priority = " , (getIndex() + 1));

        if(mAdsListener!=null){
            mAdsListener.onAdsFailed(getAdType(), AdsErrorCode.NETWORK_NO_FILL);
        }

        if(mkInnerInterstitialListener != null){
            mkInnerInterstitialListener.onInterstitialAdFailedToLoad(this, reason);
        }

        mLoadingCount --;
        cache2Queue();

        Bundle params = new Bundle();
        params.putString("ads_id", getAdUnitId());
        if(reason.startsWith("Internal ERROR:")){
            params.putString("failed_reason", "internal_error");
        }else{
            if(TextUtils.isEmpty(reason)){
                reason = "show_failed_error_null";
            }
            if(!TextUtils.isEmpty(reason) && reason.length() >= 100){
                reason = reason.substring(0, 98);
            }
            params.putString("failed_reason", reason);
        }

        AdsMsg.sendAdLoadFailedEvent(getAdEventPrefix(), getAdUnitId(), params);
    }

    /**
     * minus is 1 for a completed rewarded close and 0 for a skipped one; only an
     * ExtendedAdsListener receives the reward.
     */
    private void processAdReward(int minus, boolean skipped){
        if(skipped){
            TLog.i(TAG, "用户跳过了Reward Ad:",getAdUnitId());
        }
        if(mAdsListener !=null && mAdsListener instanceof ExtendedAdsListener) {
            ((ExtendedAdsListener) mAdsListener).onRewarded(getAdUnitId(), minus, skipped);
            TLog.i(TAG, "用户获奖状态：skipped == ", skipped);
        }
    }

    /**
     * Marks the unit loaded and fresh, tells the ads listener, sends the loaded event, stops the
     * reload timer, leaves the queue and stops counting the request as in flight.
     */
    private void processAdLoaded(){
        TLog.i(TAG,"Ad_", getIndex() + 1,
                " Loaded. time_interval =",AdsMsg.getTimeIntervalFromAppStart() ,
                "==> Case: [loaded reason:  " + getRequestReason() ,"]," ,
                " priority = " , (getIndex() + 1),
                ", Ad Unit id = ",getAdUnitId());

        bLoaded = true;
        updateAdValidCounter();

        if(mAdsListener!=null){
            mAdsListener.onAdsLoaded(getAdType());
        }

        // A rewarded promo that shares its ad unit id is reported under interstitial_, the prefix
        // of the non-rewarded or house instance with that id, which handles the shared JSON.
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO && isRewardAd() && AdsManager.getInstance().isAdIdRepeat(getAdUnitId())){
            AdsMsg.sendAdLoadedEvent("interstitial_",getAdUnitId());
        }else{
            AdsMsg.sendAdLoadedEvent(getAdEventPrefix(), getAdUnitId());
        }

        cancelReloadTimer();
        // A unit loaded by another route must not stay at its queue's head, blocking the others.
        AdsManager.getInstance().removeFromQueue(this);
        mLoadingCount --;
    }

    /**
     * Notifies the ads listener, sends the prefixed click event and sets the app-wide full-screen
     * click flag.
     */
    private void processAdClicked(){
        TLog.i(TAG,"Ad_", getIndex() + 1, " Clicked. priority = " , (getIndex() + 1),
                ", Ad Unit id = ",getAdUnitId());

        if(mAdsListener!=null){
            mAdsListener.onAdsClicked(getAdType());
        }
        AdsMsg.sendAdsEvent(getAdEventPrefix()+"ads_clicked", getAdUnitId());

        BaseApplication.bClickedFullScreenAd = true;
    }

    /**
     * Marks the unit as showing, notifies both listeners, and sends the showed event and the game
     * event. It then cancels the show timeout, which also removes the lock mask.
     */
    private void processAdOpened(){
        TLog.i(TAG,"Ad_", getIndex() + 1, " Opened. priority = " , (getIndex() + 1), ", Ad Unit id= ",getAdUnitId());
        bShowing = true;

        if(mkInnerInterstitialListener != null){
            mkInnerInterstitialListener.onInterstitialAdOpened(this);
        }

        if(mAdsListener!=null && mAdsListener instanceof ExtendedAdsListener){
            ((ExtendedAdsListener) mAdsListener).onAdsExpandedWithInfo(getAdType(), this);
        }

        Bundle params = new Bundle();
        params.putInt("ads_number", getNumForAdsPlacement());
        params.putLong("time_interval", AdsMsg.getTimeIntervalFromAppStart());
        AdsMsg.sendAdsEventWithIdAndExtra(getAdEventPrefix() + "ads_showed", getAdUnitId(), params);

        //给GAME上报的事件，触发的动作及参数，更精细。
        updateAdShowedCountForGameEventParams();
        // The shared counter was raised just above, so ads_showed_times in the game event includes
        // this show.
        HashMap<String,String> bundle = new HashMap<>();
        bundle.put("ads_number", getNumForAdsPlacement() + "");
        bundle.put("time_interval", AdsMsg.getTimeIntervalFromAppStart() + "");
        sendGameAdEventParams("showed", bundle);

        cancelShowVideoTimeoutTimer();
    }

    /**
     * @param eventAction 事件的动作
     * @param bundle 事件参数
     */
    private void sendGameAdEventParams(String eventAction, HashMap<String,String> bundle){
        // Sends nothing when no game parameters were given. The bundle holds the game parameters,
        // ads_showed_times and ads_id, then the per-event values, which override earlier keys. It
        // is also stored in BaseApplication.mGameEventParamsWrapper and sent as ads_ plus the
        // action, e.g. ads_closed. After closed, the game parameters are cleared, so the next show
        // needs a new map.
        if(mGameEventParams!=null && !mGameEventParams.isEmpty() && eventAction!=null){
            Bundle bd = new Bundle();

            for (String key : mGameEventParams.keySet()) {
                bd.putString(key, mGameEventParams.get(key));
            }
            bd.putString("ads_showed_times", Integer.toString(getAdShowedCountForGameEventParams()));
            bd.putString("ads_id", getAdUnitId());
            if(bundle!=null && !bundle.isEmpty()){
                for (String key : bundle.keySet()) {
                    bd.putString(key, bundle.get(key));
                }
            }

            BaseApplication.mGameEventParamsWrapper = bd;

            if(AnalyticsCenter.getInstace() != null){
                String event_name = "ads_" + eventAction;
                AnalyticsCenter.getInstace().sendEvent2Firebase(event_name, bd);
            }

            if(eventAction.equals("closed")){
                mGameEventParams.clear();
            }
        }
    }

    /**
     * Lets callers mark the unit as not loaded without a close.
     */
    public void resetLoadedStatus(){
        bLoaded = false;
    }

    /**
     * Ends a show. A pause is lifted; the loaded, fresh and showing states are cleared; a rewarded
     * ad gets reward 1 only when the close is COMPLETED; and the close listeners run 300 ms later
     * on the main looper. The timeout is cancelled. Closed analytics are skipped for ERROR, or
     * when an extras bundle carries clickClose true. A rewarded SKIPPED close gives onRewarded(id,
     * 0, true) and ad_rewarded no.
     */
    private void processAdClosed(AdCloseType closeType, Bundle... extras){
        if(!isActive()) {
            bActive = true;
        }

        bLoaded = false;
        resetAdVaildCounter();
        bShowing = false;

        TLog.i(TAG,"Ad_", getIndex() + 1, " closed. priority = " , (getIndex() + 1), ", Ad Unit id = ",getAdUnitId(),",bLoaded = "+bLoaded);

        if(isRewardAd()){
            boolean skipped = (AdCloseType.COMPLETED != closeType);
            processAdReward(skipped ? 0 : 1, skipped);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mkInnerInterstitialListener != null){
                    mkInnerInterstitialListener.onInterstitialAdClosed(MkFullScreenAd.this);
                }
                if(mAdsListener!=null){
                    mAdsListener.onAdsCollapsed(getAdType());
                }
            }
        }, 300);

        cancelShowVideoTimeoutTimer();

        boolean closedByClick = false;
        // The first bundle holding clickClose decides; later bundles are not read.
        if(extras!=null){
            for (Bundle bundle : extras) {
                if(bundle != null && bundle.containsKey("clickClose")){
                    closedByClick = bundle.getBoolean("clickClose");
                    break;
                }
            }
        }

        if((closeType != AdCloseType.ERROR) && !closedByClick){
            /**
             * Analytics
             */
            AdsMsg.sendAdsEvent(getAdEventPrefix()+"ads_closed", getAdUnitId());

            HashMap<String,String> bundle = new HashMap<>();
            bundle.put("ads_number", getNumForAdsPlacement() + "");
            bundle.put("time_interval", AdsMsg.getTimeIntervalFromAppStart() + "");
            if(isRewardAd()){
                boolean notRewarded = (closeType != AdCloseType.COMPLETED);
                bundle.put("ad_rewarded", notRewarded ? "no" : "yes");
            }
            sendGameAdEventParams("closed", bundle);
        }
    }

    /**
     * The native activity's impression counts as the open.
     */
    @Override
    public void onAdmobNativeAdsImpression(String uuid) {
        processAdOpened();
    }

    /**
     * The native close counts as COMPLETED and removes the bean registered by the preload.
     */
    @Override
    public void onAdmobNatvieAdsClose(String uuid) {
        processAdClosed(AdCloseType.COMPLETED);
        AdmobNativeBridge.getInstance().removeNativeBean(uuid);
    }

    @Override
    public void onCustomCrossAdsImpression(String uuid) {
        TLog.d(TAG, "Cross Promo callback: onCustomCrossAdsImpression,",uuid);
        processAdOpened();
    }

    @Override
    public void onCustomCrossAdsClick(String uuid) {
        processAdClicked();
    }

    /**
     * For promo units with a current promo, the close is handled here instead of in
     * processAdClosed. The loaded flag is kept, since isLoaded reads availability from the
     * creative; a rewarded unit gets reward 1; and the closed analytics are skipped when the close
     * came from a click. Without a current promo, processAdClosed receives the params so
     * clickClose is honoured, and the bean is removed. Other vendors close as COMPLETED.
     */
    @Override
    public void onCustomCrossAdsClose(String uuid, Bundle params) {
        if(getVendor() == AdVendor.DFP_CUSTOM_PROMO){
            boolean closedWithoutClick = true;
            if(params != null){
                // A missing key counts as a close without a click.
                closedWithoutClick = !params.getBoolean("clickClose", false);
            }

            if(mCurrentDfpCustomPromo != null){
                if(!isActive()) {
                    bActive = true;
                }

                bShowing = false;

                TLog.i(TAG, "onCustomCrossAdsClose: Ad_", getIndex() + 1, " closed . priority = " , (getIndex() + 1), ", Ad Unit id = ", getAdUnitId());

                if(isRewardAd()){
                    processAdReward(1, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mkInnerInterstitialListener != null){
                            mkInnerInterstitialListener.onInterstitialAdClosed(MkFullScreenAd.this);
                        }
                        if(mAdsListener!=null){
                            mAdsListener.onAdsCollapsed(getAdType());
                        }
                    }
                }, 300);

                cancelShowVideoTimeoutTimer();

                /**
                 * Analytics
                 */
                if(closedWithoutClick){
                    HashMap<String,String> bundle = new HashMap<>();
                    bundle.put("ads_number", getNumForAdsPlacement() + "");
                    bundle.put("time_interval", AdsMsg.getTimeIntervalFromAppStart() + "");
                    if(isRewardAd()){
                        bundle.put("ad_rewarded", "yes");
                    }
                    sendGameAdEventParams("closed", bundle);

                    AdsMsg.sendAdsEvent(getAdEventPrefix()+"ads_closed", getAdUnitId());
                }
            }else{
                processAdClosed(AdCloseType.COMPLETED, params);
                DfpCustomCrossAdBridge.getInstance().removeNativeBean(uuid);
            }
        }else{
            processAdClosed(AdCloseType.COMPLETED);
            DfpCustomCrossAdBridge.getInstance().removeNativeBean(uuid);
        }
    }

    /**
     * Names each asset flag for the logs; other flags give an empty label.
     */
    private String getCustomCrossAdLog(int flag){
        String log = "";
        switch (flag){
            case 1:
                log = "Banner custom image ";
                break;
            case 2:
                log = "Interstitial custom image ";
                break;
            case 3:
                log = "Video custom image ";
                break;
            case 4:
                log = "Video Interstitial Card custom image ";
                break;
        }
        return log;
    }

    /**
     * Setters write straight into the instance. build() derives the log tag from the type and
     * creates the plugin from the configured values, so every setter must run before build; later
     * changes reach neither.
     */
    public static class Builder{
        private MkFullScreenAd fullScreenAd;
        public Builder(Context context){
            fullScreenAd = new MkFullScreenAd(context);
        }

        public Builder setRevenue(float revenue){
            fullScreenAd.setRevenue(revenue);
            return this;
        }

        public Builder setAdListener(AdsListener listener){
            fullScreenAd.setAdsListener(listener);
            return this;
        }

        public Builder setMkCustomInterstitialListener(MkInnerInterstitialListener listener){
            fullScreenAd.setMkInnerInterstitialListener(listener);
            return this;
        }

        public Builder setAdVendor(AdVendor vendor){
            fullScreenAd.setAdVendor(vendor);
            return this;
        }

        public Builder setAdID(String unitId){
            fullScreenAd.setAdUnitID(unitId);
            return this;
        }

        public Builder setExtra(String extra){
            fullScreenAd.setExtra(extra);
            return this;
        }

        public Builder setIndex(int index){
            fullScreenAd.setIndex(index);
            return this;
        }

        public Builder setContainer(List<MkFullScreenAd> container){
            fullScreenAd.setInterstitialContainer(container);
            return this;
        }

        public Builder setAdType(AdType adType){
            fullScreenAd.setAdType(adType);
            return this;
        }

        public Builder setAdPrefix(String prefix){
            fullScreenAd.setAdPrefix(prefix);
            return this;
        }

        public Builder setManager(BaseInterstitial manager){
            fullScreenAd.setFullScreenAdManager(manager);
            return this;
        }

        public MkFullScreenAd build(){
            fullScreenAd.TAG = MkFullScreenAd.getLogTag(fullScreenAd);
            fullScreenAd.initMkAdAdapter();
            return fullScreenAd;
        }

    }

    /**
     * Receives true after a cache hit or a good download, and false after a download error or an
     * image that does not decode.
     */
    private interface DfpCrossFileDownloadCallback {
        void DfpCrossFileDownloaded(boolean isSuccess);
    }
}
