/*
 * Routes every ad format through one lazily created singleton: setup() enables formats by bit
 * flag, then show, preload, refresh and banner-layout calls go to the per-format singletons, or to
 * Jni counterparts off Android and Unity3D. Acting as their listener, it turns clicks, expansions,
 * collapses and rewards into JSON messages for the Unity listener. cacheToQueue splits pending ad
 * objects into two queues per format, and repeating tasks on the shared thread pool start the head
 * of each. IDs and child-directed settings come from remote config or a saved file before manifest
 * meta-data; setup() must precede initGoogleAdsSDKs.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.HouseInterstitialAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.ExtendedAdsListener;
import com.common.android.ads.platform.multiple.AdUnitEntry;
import com.common.android.ads.platform.multiple.AdVendor;
import com.common.android.ads.platform.multiple.MkBannerAd;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.MkRectAd;
import com.common.android.ads.platform.multiple.MkReward;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeBridge;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.beans.AdmobCLDResponse;
import com.common.android.beans.AdmobInitializationSettings;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager implements ExtendedAdsListener, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AdsManager";
    /**
     * Format flags are distinct powers of two (1, 2, 4, 8, 16, 32), so setup() can take several at
     * once: AD_BANNER | AD_REWARDED is 17, and setup tests each bit with a mask. startQueueTimer
     * takes exactly one flag per call.
     */
    public static final int AD_BANNER = 1;
    public static final int AD_RECT = 2;
    public static final int AD_INTERSTITIAL = 4;
    public static final int AD_HOUSE_INTERSITIAL = 8;

    public static final int AD_REWARDED = 16;

    public static final int AD_NATIVEBANNER = 32;

    /**
     * Shared manager built by getInstance() and set back to null by destroy(), after which the
     * next getInstance() builds a fresh one.
     */
    private static AdsManager instance = null;

    /**
     * Set only at the end of setup(); refreshAll, preload, showAd, removeAd, interruptAds,
     * recoveryAds and initGoogleAdsSDKs return early while it is false.
     */
    private boolean bInited = false;
    /**
     * Main-looper handler built by initHandler and dropped by releaseTimerAndHandler; it maps
     * WHAT_* message codes to the queue handlers.
     */
    private Handler mHandler;

    /**
     * Queue 1 per format of ad objects waiting to start a request. Copy-on-write lists let the
     * pool threads call get(0) while other threads add or remove entries without a
     * ConcurrentModificationException.
     */
    private List<MkBannerAd> cacheBannersQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheHouseInterstitialsQueue = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheRewardsQueue = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue = new CopyOnWriteArrayList<>();

    /**
     * Queue 2 per format; canCacheInQueue1 decides which of the two queues an ad object goes into,
     * and each queue has its own repeating task.
     */
    private List<MkBannerAd> cacheBannersQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheHouseInterstitialsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkFullScreenAd> cacheRewardsQueue2 = new CopyOnWriteArrayList<>();
    private List<MkRectAd> cacheRectsQueue2 = new CopyOnWriteArrayList<>();

    /**
     * True between interruptAds and recoveryAds; while set, showAd and showAdWithInfo return false
     * and the queue tasks are cancelled.
     */
    private boolean mAdsInterrupted = false;
    /**
     * Remote configuration; when null, ad IDs come from manifest meta-data, queue placement uses
     * the local half-split rule and the interval fields keep their defaults.
     */
    private AdsRemoteConfig mAdsRemoteConfig = null;
    /**
     * Stored and returned for callers; this class does not read these two configs itself.
     */
    private PromoAdRemoteConfig mVitialRemoteConfig = null;
    private PromoAdRemoteConfig mVitialBannerRemoteConfig = null;

    /**
     * Timer handles that releaseTimerAndHandler purges, cancels and nulls.
     */
    private Timer mBannerQueue1Timer;
    private Timer mInterstitialQueue1Timer;
    private Timer mBannerQueue2Timer;
    private Timer mInterstitialQueue2Timer;

    /**
     * Handles returned by scheduleWithFixedDelay for each queue task, kept so
     * releaseTimerAndHandler can cancel them with cancel(false).
     */
    private ScheduledFuture<?> mBannerQueue1Future;
    private ScheduledFuture<?> mBannerQueue2Future;
    private ScheduledFuture<?> mInterstitialQueue1Future;
    private ScheduledFuture<?> mInterstitialQueue2Future;
    private ScheduledFuture<?> mHouseInterstitialQueue1Future;
    private ScheduledFuture<?> mHouseInterstitialQueue2Future;
    private ScheduledFuture<?> mRewardedQueue1Future;
    private ScheduledFuture<?> mRewardedQueue2Future;

    private Timer mTimer;
    private Timer mHouseInterstitialQueue1Timer;

    private Timer mHouseInterstitialQueue2Timer;

    /**
     * Queue task periods in seconds; initAllIntervalValues replaces them from the remote config,
     * and house and rewarded tasks reuse the interstitial periods.
     */
    private int mBannerQ1Interval = 10;
    private int mBannerQ2Interval = 10;
    private int mInterstitialQ1Interval = 5;
    private int mInterstitialQ2Interval = 5;


    private Context context;
    /**
     * Minimum gap in seconds that canDoAdsReq demands between two requests; remote config can
     * replace the default of 3.
     */
    private int mQ1Q2Interval = 3;

    /**
     * Last request timestamps in milliseconds; -1 means no request yet, which canDoAdsReq accepts
     * at once.
     */
    private long mBannerLastReqTime = -1;
    private long mInterstitialLastReqTime = -1;
    private long mRectLastReqTime = -1;

    private long mRewardLastReqTime = -1;
    /**
     * Name of the Unity game object passed as the first argument of every sendMessage call.
     */
    private String gameObjName;

    /**
     * Every ad ID entry found at setup() time, split on commas and not trimmed; null when no IDs
     * were found. isAdIdRepeat counts matches in it.
     */
    public List<String> adsIdTmpList;

    /**
     * Receives JSON callbacks; when null the listener methods only log.
     */
    private UnityMessageListener unityMessageListener;
    private static AdvertisingIdClient.Info adIdInfo;
    /**
     * Reflectively created initializer from prepareAmzApsSDK; stays null when no app ID, no class
     * name or a reflection error.
     */
    private MkBaseMediationSDKInitUtil mAmzApsSDKUtil;
    /**
     * Latches the first notifyToPreloadAds call so its preloads run once per instance.
     */
    private boolean mGameNotifiedPreloadAd = false;
    /**
     * Set right after MobileAds.initialize is called (not when it completes), so initGoogleAdsSDKs
     * initializes once per instance.
     */
    private boolean bInitedMediationAdsSDK = false;

    public boolean isGameNotifiedPreloadAd() {
        return mGameNotifiedPreloadAd;
    }

    /**
     * On the first call only, preloads banners and rewarded ads with argument 2; interstitials are
     * not preloaded here. No bInited check is made, but preload3rdPartAd still requires each
     * format to be inited.
     */
    public void notifyToPreloadAds() {
        if (!mGameNotifiedPreloadAd) {
            mGameNotifiedPreloadAd = true;
            preload3rdPartAd(AdType.AdTypeBannerAds.getValue());
            preload3rdPartAd(AdType.AdTypeRewardedAds.getValue());
        }
    }

    /**
     * False when there is no BannerAds instance; otherwise whatever it reports.
     */
    public boolean isBannerShowing() {
        boolean isShowing = false;
        if (BannerAds.getInstance() != null) {
            isShowing = BannerAds.getInstance().isShowing();
        }
        return isShowing;
    }

    /**
     * Counts entries of adsIdTmpList that contain id as a substring, so "a1" matches both "a1" and
     * "a12" (count 2, result true) while "a12" matches only itself (count 1, result false).
     * Returns true only for two or more matches, or when id carries the Fake-Vitial-Cross-ID
     * marker.
     */
    public boolean isAdIdRepeat(String id) {
        boolean ret = true;

        // Marker IDs are reported as repeated without consulting the list.
        if (id != null && id.contains("Fake-Vitial-Cross-ID")) {
            return ret;
        }
        int c = 0;

        // A null list (no registered IDs) makes every non-marker id count as not repeated.
        if (adsIdTmpList != null) {
            for (int i = 0; i < adsIdTmpList.size(); i++) {
                if (adsIdTmpList.get(i).contains(id)) {
                    c++;
                }
            }
            if (c <= 1) {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }


    /**
     * Stores the application context when handed an Activity so the long-lived singleton does not
     * keep the Activity reachable. Unlike the no-argument constructor, this one does not register
     * lifecycle callbacks.
     */
    @Deprecated
    private AdsManager(Context ctx) {

        if (ctx instanceof Activity) {
            context = ctx.getApplicationContext();
        } else {
            context = ctx;
        }
    }

    /**
     * Registers for activity lifecycle events so onActivityResumed can report a return from an ad;
     * nothing is registered if CustomActivityManager has no Application yet. destroy()
     * unregisters.
     */
    private AdsManager() {
        if (CustomActivityManager.getInstance().getApplication() != null) {
            CustomActivityManager.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Not synchronized; the context is used only when this call creates the instance and is
     * ignored afterwards.
     */
    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each building one.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }


    /**
     * Reads the manifest string meta-data stored under fieldName; null for an empty name or when
     * no application context is available.
     */
    public String getAdPluginName(String fieldName) {
        String pluginClassName = null;
        if (!TextUtils.isEmpty(fieldName)) {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                pluginClassName = AppUtils.getStringMetaData(context, fieldName);
            }
        }
        return pluginClassName;
    }

    /**
     * allIds is a comma list where each entry is a key directly followed by its ID; the remainder
     * of the first entry starting with key is returned. With key "abc" and "xyz12,abc456" the
     * result is "456". Entries are not trimmed, so " abc456" after a space does not match, and a
     * missing key gives null.
     */
    private String getAppIDByKey(String key, String allIds) {
        String appId = null;
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(allIds)) {
            String[] ids = allIds.split(",");
            if (ids.length > 0) {
                for (String id : ids) {
                    // First match wins, so a key that is a prefix of another key can pick up the
                    // other entry if it comes first.
                    if (id.startsWith(key)) {
                        appId = id.substring(key.length());
                        break;
                    }
                }
            }
        }
        return appId;
    }

    /**
     * Lazily prepares the initializer; can still return null when preparation finds nothing to
     * load, and in that case the next call tries again.
     */
    public MkBaseMediationSDKInitUtil getAmzApsSDKUtil() {
        if (mAmzApsSDKUtil == null) {
            prepareAmzApsSDK();
        }
        return mAmzApsSDKUtil;
    }

    /**
     * Calling this may trigger the reflective preparation in prepareAmzApsSDK.
     */
    public boolean isSupportAmazonAps() {
        return getAmzApsSDKUtil() != null;
    }

    /**
     * Looks up the app ID for the vendor key, then the implementation class named by manifest
     * meta-data "<key>InitializerClassName", instantiates it by reflection through its no-argument
     * constructor, sends it an init action and registers it with AmzApsUtil. Nothing happens
     * without both an app ID and a class name.
     */
    public void prepareAmzApsSDK() {
        if (mAmzApsSDKUtil == null) {
            final String key = AdVendor.AMAZON.getVendorName();
            String appId = parseAppIDFromConfig(key);
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            if (context != null && !TextUtils.isEmpty(appId)) {
                String implClassName = AppUtils.getStringMetaData(context, key + "InitializerClassName");
                if (!TextUtils.isEmpty(implClassName)) {
                    try {
                        // Loading by name lets the app build without this implementation; a
                        // missing class lands in the ClassNotFoundException branch and leaves the
                        // field null.
                        Class aClass = Class.forName(implClassName);
                        mAmzApsSDKUtil = (MkBaseMediationSDKInitUtil) aClass.newInstance();
                        mAmzApsSDKUtil.setKey(key);

                        // The initializer receives its work through a Bundle: ACTION selects the
                        // init-SDK action and APP_ID carries the resolved ID.
                        Bundle bundle = new Bundle();
                        bundle.putInt("ACTION", AmzApsUtil.ACTION_INIT_SDK);
                        bundle.putString("APP_ID", parseAppIDFromConfig(key));
                        mAmzApsSDKUtil.handleExtraWork(bundle);

                        // Registration comes after init so AmzApsUtil is handed an initializer
                        // that already has its key and init request.
                        AmzApsUtil.setMediationSDKInitUtil(mAmzApsSDKUtil);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds one comma-joined string of all ad unit IDs for banner, interstitial, house
     * interstitial and rewarded (rect IDs are not included). Returns null without an application
     * context.
     */
    private String getAllRegiterdAdsID() {

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        String[] titles = null;
        AdsRemoteConfig config = getRemoteConfig();

        // With remote config the four per-type lists are joined with a comma between each, whether
        // or not a list is empty.
        if (config != null) {
            sb.append(config.getAdsIds(context, AdType.AdTypeBannerAds));
            sb.append(",");

            sb.append(config.getAdsIds(context, AdType.AdTypeInterstitialAds));
            sb.append(",");

            sb.append(config.getAdsIds(context, AdType.AdTypeHouseInterstitialAds));
            sb.append(",");

            sb.append(config.getAdsIds(context, AdType.AdTypeRewardedAds));
        } else {

            // Without remote config the IDs come from manifest meta-data keyed by these titles,
            // using the Pad set on tablets.
            titles = new String[]{"Phone Banner", "Phone Interstitial", "Phone House Interstitial", "Phone Rewarded"};
            if (AppUtils.isTablet(context)) {
                titles = new String[]{"Pad Banner", "Pad Interstitial", "Pad House Interstitial", "Pad Rewarded"};
            }
            String ads = null;
            for (int index = 0; index < titles.length; index++) {
                String title = titles[index];
                ads = AppUtils.getStringMetaData(context, title);
                if (!TextUtils.isEmpty(ads)) {
                    TLog.w("getAdsIds(local)", "type:", title, ",ids = ", ads);
                    sb.append(ads);
                    // A comma is appended only after a non-empty entry that is not the last title,
                    // so with Phone Banner "b1,b2", Phone Interstitial "i1" and nothing else the
                    // result is "b1,b2,i1,"; String.split drops the trailing empty piece.
                    if (index < (titles.length - 1)) {
                        sb.append(",");
                    }
                }
            }
        }


        // An empty string comes back when no IDs are found, which callers test with
        // TextUtils.isEmpty.
        return sb.toString();
    }


    /**
     * Returns null when there are no IDs. Arrays.asList gives a fixed-size list backed by the
     * array, so adding to or removing from adsIdTmpList throws UnsupportedOperationException.
     */
    private List<String> cacheAdsIDtoTmpList() {

        List<String> tmp = null;
        String ids = getAllRegiterdAdsID();
        if (!TextUtils.isEmpty(ids)) {
            String[] idsArray = ids.split(",");
            // Entries keep any surrounding spaces, unlike groupAdUnitIDbyVendor which trims them.
            tmp = Arrays.asList(idsArray);
        }

        return tmp;
    }

    /**
     * Groups the registered IDs by vendor name: each trimmed entry is parsed by
     * AdUnitEntry.createAdUnitEntry, entries without a recognised vendor are logged and skipped,
     * and each vendor's list keeps distinct ad unit IDs in first-seen order.
     */
    private ConcurrentHashMap<String, ArrayList<String>> groupAdUnitIDbyVendor() {
        String allIds = getAllRegiterdAdsID();
        ConcurrentHashMap<String, ArrayList<String>> map = new ConcurrentHashMap<>();
        if (!TextUtils.isEmpty(allIds)) {
            String[] idsArray = allIds.split(",");
            for (String id : idsArray) {
                // Trimming lets "a, b" and "a,b" produce the same entries; blank pieces such as
                // those from ",," are skipped.
                String curId = id.trim();
                if (!TextUtils.isEmpty(curId)) {
                    AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(curId);
                    if (entry.getVendor() != null) {
                        String vendorName = entry.getVendor().getVendorName();
                        if (!map.containsKey(vendorName)) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(entry.getAdUnitId());
                            map.put(vendorName, list);
                        } else {
                            ArrayList<String> list = map.get(vendorName);
                            if (list != null && !list.contains(entry.getAdUnitId())) {
                                list.add(entry.getAdUnitId());
                                map.put(vendorName, list);
                            }
                        }
                    } else {
                        TLog.e(TAG, "Group the id occurs error, id = ", curId);
                    }
                }
            }
        }
        return map;
    }


    /**
     * Remote config app IDs are tried first; if they give no match for key, the manifest APP_IDS
     * meta-data is searched. Null when neither matches and also when no application context exists
     * for the fallback.
     */
    public String parseAppIDFromConfig(String key) {
        AdsRemoteConfig config = getRemoteConfig();
        if (config != null) {
            String allIds = config.getAppIDs();
            TLog.d(TAG, "RemoteConfig APP IDs:", allIds);
            String s = getAppIDByKey(key, allIds);
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        }

        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            String allIds = AppUtils.getStringMetaData(context, "APP_IDS");
            TLog.d(TAG, "LocalConfig APP IDs:", allIds);
            return getAppIDByKey(key, allIds);
        }
        return null;
    }

    public AdsRemoteConfig getRemoteConfig() {
        return mAdsRemoteConfig;
    }

    /**
     * Setting this changes ID lookups and queue placement at once, but the task periods only on
     * the next queue timer start, since initAllIntervalValues runs only then.
     */
    public void setRemoteConfig(AdsRemoteConfig mAdsRemoteConfig) {
        this.mAdsRemoteConfig = mAdsRemoteConfig;
    }

    public PromoAdRemoteConfig getVitialRemoteConfig() {
        return mVitialRemoteConfig;
    }

    public void setVitialRemoteConfig(PromoAdRemoteConfig mVitialRemoteConfig) {
        this.mVitialRemoteConfig = mVitialRemoteConfig;
    }

    public PromoAdRemoteConfig getVitialBannerRemoteConfig() {
        return mVitialBannerRemoteConfig;
    }

    public void setVitialBannerRemoteConfig(PromoAdRemoteConfig mVitialBannerRemoteConfig) {
        this.mVitialBannerRemoteConfig = mVitialBannerRemoteConfig;
    }

    /**
     * Treats empty values and placeholder text starting with "Replace to" as unavailable.
     */
    private boolean checkValueAvliable(String v) {
        if (!TextUtils.isEmpty(v)) {
            return !v.startsWith("Replace to");
        }
        return false;
    }

    /**
     * Converts the response to text and parses it into AdmobCLDResponse via AppUtils.fromJson;
     * returns null when that yields null, otherwise its initializer settings, which may themselves
     * be null.
     */
    private static AdmobInitializationSettings getInitializerSettingsFromCLDJson(JSONObject cldConfigJson) {
        AdmobInitializationSettings initializationSettings = null;
        AdmobCLDResponse cldResponse = AppUtils.fromJson(cldConfigJson.toString(), AdmobCLDResponse.class);
        if (cldResponse != null) {
            initializationSettings = cldResponse.getInitializerSettings();
        }
        return initializationSettings;
    }

    /**
     * Maps a mediation adapter class name from the config response to the matching AdVendor name;
     * an unlisted class name gives null, which the caller skips.
     */
    private String getAdSdkAliasByMediationAdapterClassName(String name) {
        String alias = null;
        if (("com.google.ads.mediation.applovin" +
                ".AppLovinMediationAdapter").equals(name)) {
            alias = AdVendor.APPLOVIN.getVendorName();
        } else if (("com.google.ads.mediation.facebook" +
                ".FacebookMediationAdapter").equals(name)) {
            alias = AdVendor.FAN.getVendorName();
        } else if (("com.google.ads.mediation.ironsource" +
                ".IronSourceMediationAdapter").equals(name)) {
            alias = AdVendor.IRON_SOURCE.getVendorName();
        } else if (("com.google.ads.mediation.unity" +
                ".UnityMediationAdapter").equals(name)) {
            alias = AdVendor.UNITY.getVendorName();
        } else if (("com.google.ads.mediation.mopub" +
                ".MoPubMediationAdapter").equals(name)) {
            alias = AdVendor.MOPUB.getVendorName();
        } else if ("com.google.ads.mediation.adcolony.AdColonyMediationAdapter".equals(name)) {
            alias = AdVendor.ADCOLONY.getVendorName();
        } else if ("com.google.ads.mediation.fyber.FyberMediationAdapter".equals(name)) {
            alias = AdVendor.FYBER.getVendorName();
        } else if ("com.google.ads.mediation.vungle.VungleMediationAdapter".equals(name)) {
            alias = AdVendor.VUNGLE.getVendorName();
        }
        return alias;
    }

    /**
     * Fetches the publisher's mediation config from the Google Ads endpoint and passes the vendor
     * names of the adapters it lists to MkMediationSDKsMonitor.setup. Returns without a request if
     * there is no context, no ADMOB_APP_ID or the ID has an unexpected shape.
     */
    public void init3rdPartyAdsSDKsForGMA() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        String admobAppId = AppUtils.getStringMetaData(context, "ADMOB_APP_ID");
        if (TextUtils.isEmpty(admobAppId)) {
            return;
        }

        // Only IDs of the form "ca-app-pub-" + 16 digits + "~" + 10 digits are used, which fixes
        // the offsets below.
        if (admobAppId.matches("^ca-app-pub-[0-9]{16}~[0-9]{10}$")) {
            String prefixAppId;
            String suffixAppId;

            // "ca-app-pub-" is 11 characters plus 16 digits, so the publisher part ends at index
            // 27, index 27 holds "~" and the 10-digit app part starts at 28. For
            // "ca-app-pub-1234567890123456~0987654321" the parts are "ca-app-pub-1234567890123456"
            // and "0987654321".
            prefixAppId = admobAppId.substring(0, 27);
            suffixAppId = admobAppId.substring(28);

            // The publisher part goes in client, the app part in admob_appcc, with cld_mode fixed
            // at 1.
            String urlStr = String.format(Locale.getDefault(), "https://googleads.g.doubleclick.net" +
                    "/getconfig/pubsetting?client=%1$s&admob_appcc=%2$s&cld_mode=%3$d", prefixAppId,
                    suffixAppId, 1);
            // A new Volley queue is created for each call of this method.
            RequestQueue rq = Volley.newRequestQueue(context);
            // Volley delivers the response on the main thread; the error listener is null, so a
            // failed request produces no callback and the monitor is not set up.
            Request configRequest = new JsonObjectRequest(Request.Method.GET, urlStr, null, response -> {
                AdmobInitializationSettings initializationSettings =
                        getInitializerSettingsFromCLDJson(response);
                if (initializationSettings != null) {
                    List<String> adaptersName = new ArrayList<>();
                    for (String className : initializationSettings.getConfig().keySet()){
                        TLog.d(TAG, "initializationSettings: adapter class name = ",
                                 className);
                        // Adapter class names without a known alias are left out; aliases are
                        // upper-cased before being handed to the monitor.
                        String vendorAlias = getAdSdkAliasByMediationAdapterClassName(className);
                        if (!TextUtils.isEmpty(vendorAlias)) {
                            adaptersName.add(vendorAlias.toUpperCase());
                        }
                    }
                    // Called even when no adapter matched, in which case the monitor gets an empty
                    // list.
                    MkMediationSDKsMonitor.getInstance().setup(adaptersName);
                }
            }, null);
            rq.add(configRequest);
        }
    }


    /**
     * Initializes one vendor SDK by name directly through the monitor, without fetching the
     * mediation config.
     */
    public void init3dPartAdsSDKDirectly() {
       MkMediationSDKsMonitor.getInstance().initSpecifiedAdsSDK(AdVendor.APPLOVIN.getVendorName());
    }

    /**
     * Requires setup() to have run and does its work once per instance; later calls return
     * immediately.
     */
    public void initGoogleAdsSDKs() {
        if (bInitedMediationAdsSDK || !bInited) {
            return;
        }
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        // Request configuration must be in place before MobileAds.initialize so the
        // child-directed, rating and test-device settings apply to the first requests.
        initGMAConfiguration();

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                BaseApplication.logTimelineWithInfo("GMA SDK was inited successfully");
            }
        });

        // Set once initialize has been called, not when the completion callback fires, so a second
        // call made before completion still returns early.
        bInitedMediationAdsSDK = true;
    }


    /**
     * type is a bitmask of the AD_* flags, e.g. 5 enables banner and interstitial. On Android or
     * Unity3D each chosen format's singleton gets the debug flag, is marked inited and reports to
     * this listener; elsewhere the Jni classes get the flags and no listener. Finally the ID list
     * is cached, bInited is set and the handler is created.
     */
    public void setup(int type, boolean isDebugAd) {
        if (AppPlateform.isAndroid() || AppPlateform.isUnity3D()) {
            if ((type & AD_BANNER) == AD_BANNER) {
                BannerAds.getInstance().setDebugMode(isDebugAd);
                BannerAds.getInstance().setInited(true);
                BannerAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_RECT) == AD_RECT) {
                RectAds.getInstance().setDebugMode(isDebugAd);
                RectAds.getInstance().setInited(true);
                // Rect ads send callbacks here only under Unity3D; on plain Android they get no
                // listener from this method.
                if(AppPlateform.isUnity3D()) {
                    RectAds.getInstance().setAdsListener(this);
                }
            }

            if ((type & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAds.getInstance().setDebugMode(isDebugAd);
                InterstitialAds.getInstance().setInited(true);
                InterstitialAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAds.getInstance().setDebugMode(isDebugAd);
                HouseInterstitialAds.getInstance().setInited(true);
                HouseInterstitialAds.getInstance().setAdsListener(this);
            }

            if ((type & AD_REWARDED) == AD_REWARDED) {
                RewardedAds.getInstance().setDebugMode(isDebugAd);
                RewardedAds.getInstance().setInited(true);
                RewardedAds.getInstance().setAdsListener(this);
            }
        } else {

            // In the Jni branch rect ads are not configured and house interstitials only receive
            // the debug flag.
            if ((type & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setDebugMode(isDebugAd);
                BannerAdsJni.getInstance().setInited(true);

            }

            if ((type & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setDebugMode(isDebugAd);
                InterstitialAdsJni.getInstance().setInited(true);
            }

            if ((type & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAdsJni.getInstance().setDebugMode(isDebugAd);
            }

            if ((type & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setDebugMode(isDebugAd);
                RewardedAdsJni.getInstance().setInited(true);
            }
        }

        // The ID cache is built from whatever remote config is set at this moment; a config set
        // later does not refresh adsIdTmpList.
        adsIdTmpList = cacheAdsIDtoTmpList();
        bInited = true;
        initHandler();
    }

    /**
     * Listener receiving the JSON callback messages; null disables them.
     */
    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }

    public void setUnityMsgLister(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    /**
     * Refreshes each format whose singleton reports inited, whether or not setup() enabled it in
     * this call; rect ads are not refreshed.
     */
    public void refreshAll() {
        if (!bInited) {
            return;
        }
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().refresh();
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().refresh();
        }
        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().refresh();
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().refresh();
        }
    }

    /**
     * House interstitials preload their whole set first, then banner, interstitial and rewarded
     * each call preload(1).
     */
    public void preload() {
        if (!bInited) {
            return;
        }

        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().preloadAll();
        }
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preload(1);
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preload(1);
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preload(1);
        }
    }

    /**
     * Every inited format loads its whole set via preloadAll.
     */
    public void preloadAll() {
        if (!bInited) {
            return;
        }
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preloadAll();
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preloadAll();
        }
        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().preloadAll();
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preloadAll();
        }
    }

    /**
     * Unlike preload(), this skips the bInited check and calls preload(2) for the one format
     * matched by getAdType; rect, native and unknown values do nothing.
     */
    public void preload3rdPartAd(int type) {
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance().isInited()) {
                    BannerAds.getInstance().preload(2);
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance().isInited()) {
                    InterstitialAds.getInstance().preload(2);
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance().isInited()) {
                    HouseInterstitialAds.getInstance().preload(2);
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance().isInited()) {
                    RewardedAds.getInstance().preload(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Performs the same steps in the same order as preload().
     */
    public void preloadCrossAdAndOtherCustomAd() {
        if (!bInited) {
            return;
        }
        if (HouseInterstitialAds.getInstance().isInited()) {
            HouseInterstitialAds.getInstance().preloadAll();
        }
        if (BannerAds.getInstance().isInited()) {
            BannerAds.getInstance().preload(1);
        }
        if (InterstitialAds.getInstance().isInited()) {
            InterstitialAds.getInstance().preload(1);
        }
        if (RewardedAds.getInstance().isInited()) {
            RewardedAds.getInstance().preload(1);
        }
    }

    /**
     * Returns false before setup() or while interrupted. Banners count as shown as soon as
     * BannerAds.show() is called, since it gives no result; the other formats return their own
     * show() result, and unmapped types return false.
     */
    public boolean showAd(int type) {
        if (!bInited) {
            return false;
        }
        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }
        boolean ret = false;
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                // The null check guards a singleton that may have been torn down by onDestroy.
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().show();
                    ret = true;
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    ret = InterstitialAds.getInstance().show();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    ret = HouseInterstitialAds.getInstance().show();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    ret = RewardedAds.getInstance().show();
                }
                break;
            default:
                break;
        }
        return ret;

    }

    /**
     * Same gates as showAd, forwarding args to showWithInfo; banners are not handled here and
     * return false.
     */
    public boolean showAdWithInfo(int type, HashMap<String, String> args) {
        if (!bInited) {
            return false;
        }
        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }
        boolean ret = false;
        switch (getAdType(type)) {
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    ret = InterstitialAds.getInstance().showWithInfo(args);
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    ret = HouseInterstitialAds.getInstance().showWithInfo(args);
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAds.getInstance() != null) {
                    ret = RewardedAds.getInstance().showWithInfo(args);
                }
                break;
            default:
                break;
        }
        return ret;

    }

    /**
     * Tears down the format singletons and the native bridge and unregisters lifecycle callbacks,
     * but unlike static destroy() it keeps the singleton instance, its timers and its handler.
     */
    @Deprecated
    public void destory() {
        BannerAds.onDestroy();
        RectAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();

        AdmobNativeBridge.destroy();
        if (CustomActivityManager.getInstance().getApplication() != null) {
            CustomActivityManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    /*
     * 隐藏/移除广告
     */
    public void removeAd(int type) {
        // Only banners are removed; other type values are ignored.
        if (!bInited) {
            return;
        }
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().remove();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts a hide request into setVisible(!bHide) on the banner; other types are ignored.
     */
    @Deprecated
    protected void setHidden(int type, boolean bHide) {
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setVisible(!bHide);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The layout value is forwarded only for the banner type; BannerAds interprets it.
     */
    public void setBannerPosition(int type, int layout) {
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setLayout(layout);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Absolute banner position in whatever units BannerAds.setPosition expects.
     */
    public void setBannerPositionXY(int x, int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPosition(x, y);
        }
    }

    /**
     * Moves only the vertical position of the banner.
     */
    public void setBannerPositionY(int y) {
        if (BannerAds.getInstance() != null) {
            BannerAds.getInstance().setPositionVertical(y);
        }
    }

    /**
     * The type argument is ignored; returns 0 when there is no BannerAds instance.
     */
    public int getAdBannerWidth(int type) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewWidth();
        }
        return 0;
    }

    public int getAdBannerHeight(int type) {
        if (BannerAds.getInstance() != null) {
            return BannerAds.getInstance().getAdViewHeight();
        }
        return 0;
    }

    /**
     * Reads the ID from the format's current ad object; a null ID is turned into "", so the result
     * is never null.
     */
    public String getAdid(int type) {
        String adid = "";
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    adid = BannerAds.getInstance().mBanner.getAdId();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAds.getInstance() != null) {
                    adid = InterstitialAds.getInstance().mInterstitial.getAdId();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAds.getInstance() != null) {
                    adid = HouseInterstitialAds.getInstance().mInterstitial.getAdId();
                }
                break;
            case AdTypeRewardedAds:
                // Rewarded ads expose no ad id here
                RewardedAds.getInstance();
                break;
            default:
                break;
        }
        return adid != null ? adid : "";
    }

    /**
     * Converts an int to AdType by comparing with each AdType value; any value not listed falls
     * back to AdTypeNone, which every switch in this class ignores.
     */
    private AdType getAdType(int type) {
        if (type == AdType.AdTypeBannerAds.getValue()) {
            return AdType.AdTypeBannerAds;
        } else if (type == AdType.AdTypeInterstitialAds.getValue()) {
            return AdType.AdTypeInterstitialAds;
        } else if (type == AdType.AdTypeHouseInterstitialAds.getValue()) {
            return AdType.AdTypeHouseInterstitialAds;
        } else if (type == AdType.AdTypeRewardedAds.getValue()) {
            return AdType.AdTypeRewardedAds;
        } else if (type == AdType.AdTypeNativeAds.getValue()) {
            return AdType.AdTypeNativeAds;
        } else if (type == AdType.AdTypeNone.getValue()) {
            return AdType.AdTypeNone;
        } else if (type == AdType.AdTypeRectAds.getValue()) {
            return AdType.AdTypeRectAds;
        }
        return AdType.AdTypeNone;
    }

    /**
     * Only the banner refresh interval can be set; other types are ignored.
     */
    public void setRefreshInterval(int type, int interval) {
        switch (getAdType(type)) {
            case AdTypeBannerAds:
                if (BannerAds.getInstance() != null) {
                    BannerAds.getInstance().setRefreshInterval(interval);
                }
                break;
            default:
                break;
        }
    }

    public String getGameObjName() {
        return gameObjName;
    }

    /**
     * Must be set before callbacks fire, or messages are addressed to a null object name.
     */
    public void setGameObjName(String objName) {
        this.gameObjName = objName;
    }

    /**
     * Both static helpers delegate to AppUtils, which holds the registered banner contexts.
     */
    public static void registerContextForBanner(Context c) {
        AppUtils.registerContextForBanner(c);

    }

    public static void unRegisterContextForBanner(Context c) {
        AppUtils.unRegisterContextForBanner(c);
    }

    /**
     * Sends {"ad_type":"<value>"} to the "OnAdsClicked" method; with an AdType value of 1 the
     * payload is {"ad_type":"1"}. Only logs when no Unity listener is set.
     */
    @Override
    public void onAdsClicked(AdType type) {
        TLog.d(TAG, "call back onAdsClicked----", type);
        if (unityMessageListener != null) {

            // put can only throw for invalid arguments, so an exception here still lets an empty
            // object "{}" be sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String messageString = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", messageString);
        }
    }

    /**
     * Same payload shape as the click callback, sent to "OnAdsCollapsed".
     */
    @Override
    public void onAdsCollapsed(AdType type) {

        TLog.d(TAG, " call back onAdsCollapsed----", type);
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String messageString = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", messageString);
        }

    }

    /**
     * Same payload shape, sent to "OnAdsExpanded".
     */
    @Override
    public void onAdsExpanded(AdType type) {

        TLog.d(TAG, "call back onAdsExpanded----", type);
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(type.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String messageString = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", messageString);
        }
    }

    /**
     * Adds "ad_id" with the ad unit ID when the ad object yields one, and reuses the
     * "OnAdsExpanded" method, so the Unity side receives both forms through one entry point.
     */
    @Override
    public void onAdsExpandedWithInfo(AdType type, Object adObj) {
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(type.getValue()));
                String adId = getAdIdFromAdObj(adObj);
                if (!TextUtils.isEmpty(adId)) {
                    jsonObject.put("ad_id", adId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If put throws, the partly filled object is still sent.
            String messageString = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", messageString);
        }
    }

    /**
     * Loaded, clicked and failed info variants and the collapsed info variant are not forwarded to
     * Unity.
     */
    @Override
    public void onAdsLoadedWithInfo(AdType type, Object adObj) {

    }

    @Override
    public void onAdsClickedWithInfo(AdType type, Object adObj) {

    }

    /**
     * Load and failure events are only logged, never sent to Unity.
     */
    @Override
    public void onAdsLoaded(AdType type) {

        TLog.d(TAG, "call back onAdsLoaded----", type);

    }

    @Override
    public void onAdsFailed(AdType type, AdsErrorCode errorCode) {

        TLog.d(TAG, "call back onAdsFailed----", type);

    }

    @Override
    public void onAdsFailedWithInfo(AdType type, AdsErrorCode errorCode, Object adObj) {

    }

    @Override
    public void onAdsCollapsedWithInfo(AdType type, Object adObj) {

    }


    /**
     * Sends item name, amount as a string and isskipped as "1" or "0" to "OnRewarded"; e.g.
     * ("coin", 50, false) becomes {"item_name":"coin","amount":"50","isskipped":"0"}. Here a JSON
     * error skips the message entirely.
     */
    @Override
    public void onRewarded(String itemName, int amount, boolean isSkipped) {
        TLog.d(TAG, "call back onRewarded----");
        if (unityMessageListener != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("item_name", itemName);
                jsonObject.put("amount", String.valueOf(amount));
                // The flag is sent as a numeric string rather than a JSON boolean.
                jsonObject.put("isskipped", String.valueOf(isSkipped ? 1 : 0));
                String messageString = jsonObject.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", messageString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns the ad unit ID for banner and full-screen ad objects; null for null or any other
     * type, which makes callers omit the field.
     */
    private String getAdIdFromAdObj(Object adObj) {
        String adId = null;
        if (adObj != null) {
            if (adObj instanceof MkBannerAd) {
                adId = ((MkBannerAd) adObj).getAdUnitId();
            } else if (adObj instanceof MkFullScreenAd) {
                adId = ((MkFullScreenAd) adObj).getAdUnitId();
            }
        }
        return adId;
    }

    /**
     * Releases timers, the handler and the lifecycle callbacks before clearing the singleton, so
     * scheduled queue ticks stop before a new instance can be created.
     */
    public static void destroy() {
        // The format singletons are torn down even when no AdsManager instance was ever created.
        BannerAds.onDestroy();
        InterstitialAds.onDestroy();
        HouseInterstitialAds.onDestroy();
        RewardedAds.onDestroy();
        RectAds.onDestroy();
        // Timer and handler release needs the instance, so it is skipped when none exists.
        if (instance != null) {
            instance.releaseTimerAndHandler();
            if (CustomActivityManager.getInstance().getApplication() != null) {
                CustomActivityManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            }
        }
        instance = null;

    }

    /**
     * True when there is no remote config or it lists no IDs for the object's format. Goes through
     * getInstance(), which is this object unless destroy() has run.
     */
    private boolean isRemoteIdNullOrEmpty(Object adObj) {
        AdsRemoteConfig config = getInstance().getRemoteConfig();
        if (config == null) {
            return true;
        } else {
            // Objects that are neither banners nor full-screen ads are looked up as AdTypeNone.
            AdType type = AdType.AdTypeNone;
            if (adObj instanceof MkBannerAd) {
                type = AdType.AdTypeBannerAds;
            } else if (adObj instanceof MkFullScreenAd) {
                type = ((MkFullScreenAd) adObj).getAdType();
            }
            return TextUtils.isEmpty(config.getAdsIds(CustomActivityManager.getInstance().getApplicationContext(), type));
        }
    }


    /**
     * Decides whether an ad at zero-based curIndex of a format with queueSize IDs belongs to queue
     * 1. The type string only feeds the log lines.
     */
    private boolean canCacheInQueue1(int queueSize, int curIndex, Object adObj) {
        String tag = " in Queue1 ";
        String type = "Banner";
        if (adObj instanceof MkFullScreenAd) {
            type = "Interstitial";
            MkFullScreenAd fullScreenAd = (MkFullScreenAd) adObj;
            if (fullScreenAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                type = "House";
            } else if (fullScreenAd.getAdType() == AdType.AdTypeRewardedAds) {
                type = "Reward";
            }
        } else if (adObj instanceof MkRectAd) {
            type = "Rect";
        } else if (adObj instanceof MkReward) {
            type = "Reward";
        }
        boolean ret = true;
        // Local rule worked: queueSize 4 gives 4/2+1 = 3, so indices 0, 1, 2 go to queue 1 and 3
        // to queue 2; queueSize 5 also gives 3, sending 0–2 to queue 1 and 3–4 to queue 2.
        if (isRemoteIdNullOrEmpty(adObj)) {
            // Without remote ids, the first half of the local ids goes to queue 1
            ret = curIndex < (queueSize / 2 + 1);
            TLog.d(TAG, "Local Queue Rule -> ", type, " Local ID", (curIndex + 1), !ret ? " in Queue2" : tag);
        } else {
            // Remote rule: the config lists 1-based positions for queue 1, so curIndex 0 is looked
            // up as 1; positions not listed go to queue 2. Rect and other objects match neither
            // branch and keep the initial true.
            AdsRemoteConfig config = getInstance().getRemoteConfig();
            if (adObj instanceof MkBannerAd) {
                List<Integer> q1Indexs = config.getInQ1BannerIndexs();
                ret = q1Indexs.contains(curIndex + 1);
                TLog.d(TAG, "Remote Queue Rule ->", type, " Remote ID:", ((MkBannerAd) adObj).getAdUnitId(),
                        ",index = ", (curIndex + 1), !ret ? " in Queue2" : tag);
            } else if (adObj instanceof MkFullScreenAd) {
                MkFullScreenAd fullScreenAd = (MkFullScreenAd) adObj;
                List<Integer> q1Indexs = null;
                if (fullScreenAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                    q1Indexs = config.getHouseInterstitialInQ1Indexs();
                } else if (fullScreenAd.getAdType() == AdType.AdTypeRewardedAds) {
                    q1Indexs = config.getRewardInQ1Indexs();
                } else {
                    q1Indexs = config.getNormalInterstitialInQ1Indexs();
                }
                // House, rewarded and plain interstitials each use their own remote index list.
                ret = q1Indexs.contains(curIndex + 1);
                TLog.d(TAG, "Remote Queue Rule ->", type, " Remote ID:", fullScreenAd.getAdUnitId(),
                        ",index = ", (curIndex + 1), !ret ? " in Queue2" : tag);
            }
        }
        return ret;
    }

    /**
     * Synchronized so the contains-then-add steps for one queue cannot interleave and insert the
     * same object twice. adsNum is the number of IDs of that format and drives the local split;
     * objects that are neither banners nor full-screen ads are ignored.
     */
    public synchronized void cacheToQueue(int adsNum, Object adObj) {
        if (adObj == null) {
            return;
        }
        if (adObj instanceof MkBannerAd) {
            MkBannerAd bAd = (MkBannerAd) adObj;
            int index = bAd.getIndex();
            TLog.i(TAG, "Cache banner to request-queue:", bAd.getAdUnitId());
            // The ad's own getIndex() is its zero-based position among the format's IDs.
            if (canCacheInQueue1(adsNum, index, adObj)) {
                if (!cacheBannersQueue.contains(bAd)) {
                    cacheBannersQueue.add(bAd);
                }
            } else {
                if (!cacheBannersQueue2.contains(bAd)) {
                    cacheBannersQueue2.add(bAd);
                }
            }
        } else if (adObj instanceof MkFullScreenAd) {
            MkFullScreenAd iAd = (MkFullScreenAd) adObj;
            int index = iAd.getIndex();
            TLog.i(TAG, "Cache fullscreen ad to request-queue:", iAd.getAdUnitId());
            // Full-screen ads are split by their AdType into house, rewarded and plain
            // interstitial queue pairs.
            if (iAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (canCacheInQueue1(adsNum, index, adObj)) {
                    if (!cacheHouseInterstitialsQueue.contains(iAd)) {
                        cacheHouseInterstitialsQueue.add(iAd);
                    }
                } else {
                    if (!cacheHouseInterstitialsQueue2.contains(iAd)) {
                        cacheHouseInterstitialsQueue2.add(iAd);
                    }
                }
            } else if (iAd.getAdType() == AdType.AdTypeRewardedAds) {
                if (canCacheInQueue1(adsNum, index, adObj)) {
                    if (!cacheRewardsQueue.contains(iAd)) {
                        cacheRewardsQueue.add(iAd);
                    }
                } else {
                    if (!cacheRewardsQueue2.contains(iAd)) {
                        cacheRewardsQueue2.add(iAd);
                    }
                }
            } else {
                if (canCacheInQueue1(adsNum, index, adObj)) {
                    if (!cacheInterstitialsQueue.contains(iAd)) {
                        cacheInterstitialsQueue.add(iAd);
                    }
                } else {
                    if (!cacheInterstitialsQueue2.contains(iAd)) {
                        cacheInterstitialsQueue2.add(iAd);
                    }
                }
            }

        }
    }

    /**
     * queueIndex 1 selects queue 1; any other value selects queue 2.
     */
    public boolean checkContainedInQueue(Object adObj, int queueIndex) {
        if (adObj == null) {
            return false;
        }
        if (adObj instanceof MkBannerAd) {
            return queueIndex == 1 ? cacheBannersQueue.contains(adObj) : cacheBannersQueue2.contains(adObj);
        } else if (adObj instanceof MkFullScreenAd) {
            MkFullScreenAd iAd = (MkFullScreenAd) adObj;
            if (iAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                return queueIndex == 1 ? cacheHouseInterstitialsQueue.contains(adObj) : cacheHouseInterstitialsQueue2.contains(adObj);
            } else if (iAd.getAdType() == AdType.AdTypeRewardedAds) {
                return queueIndex == 1 ? cacheRewardsQueue.contains(adObj) : cacheRewardsQueue2.contains(adObj);
            }
            return queueIndex == 1 ? cacheInterstitialsQueue.contains(adObj) : cacheInterstitialsQueue2.contains(adObj);
        }
        return false;
    }

    /**
     * Removes the object from both queues of its format, so callers need not know which queue
     * holds it.
     */
    public void removeFromQueue(Object adObj) {
        if (adObj == null) {
            return;
        }
        if (adObj instanceof MkBannerAd) {
            if (cacheBannersQueue.contains(adObj)) {
                cacheBannersQueue.remove(adObj);
            }
            if (cacheBannersQueue2.contains(adObj)) {
                cacheBannersQueue2.remove(adObj);
            }
        }
        if (adObj instanceof MkFullScreenAd) {
            MkFullScreenAd iAd = (MkFullScreenAd) adObj;
            if (iAd.getAdType() == AdType.AdTypeHouseInterstitialAds) {
                if (cacheHouseInterstitialsQueue.contains(adObj)) {
                    cacheHouseInterstitialsQueue.remove(adObj);
                }
                if (cacheHouseInterstitialsQueue2.contains(adObj)) {
                    cacheHouseInterstitialsQueue2.remove(adObj);
                }
            } else if (iAd.getAdType() == AdType.AdTypeRewardedAds) {
                if (cacheRewardsQueue.contains(adObj)) {
                    cacheRewardsQueue.remove(adObj);
                }
                if (cacheRewardsQueue2.contains(adObj)) {
                    cacheRewardsQueue2.remove(adObj);
                }
            } else {
                if (cacheInterstitialsQueue.contains(adObj)) {
                    cacheInterstitialsQueue.remove(adObj);
                }
                if (cacheInterstitialsQueue2.contains(adObj)) {
                    cacheInterstitialsQueue2.remove(adObj);
                }
            }
        }
    }

    /**
     * A request is allowed when none has been made or at least mQ1Q2Interval seconds have passed:
     * with the default 3, a request 2500 ms after the last is refused and one at 3000 ms is
     * allowed.
     */
    private boolean canDoAdsReq(long lastReqTime) {
        if (lastReqTime == -1) {
            return true;
        } else {
            long curTime = System.currentTimeMillis();
            // The seconds-to-milliseconds product is int arithmetic before being compared with the
            // long difference.
            if ((curTime - lastReqTime) >= mQ1Q2Interval * 1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called with the head of a banner queue each tick. In the background nothing is done and the
     * ad stays queued for the next tick; an inactive ad is left in place.
     */
    private void doBannerReq(MkBannerAd bAd, int queueNo) {
        // The task is not cancelled here; it simply skips ticks until the app returns to the
        // foreground.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d("BannerLog", "App in background? Queue_", queueNo, "'s timer keeps running to wait for Banner Ads resume!");
        } else {
            if (bAd.isActive()) {
                // pickFromQueue starting the request is what removes the ad from both queues,
                // letting the next ad become the head; if it returns false the ad stays at the
                // head and is tried again next tick.
                if (bAd.pickFromQueue(queueNo)) {
                    TLog.d("BannerLog", "Ad_", (bAd.getIndex() + 1), " is removed from queue_", queueNo);
                    removeFromQueue(bAd);
                } else {
                    TLog.d("BannerLog", "Ad_", (bAd.getIndex() + 1), " can not be removed from queue_", queueNo, ",since request was canceled!");
                }
            }
        }

    }

    /**
     * Same steps as doBannerReq for interstitial, house and rewarded objects, logging under the
     * ad's own tag and removing before logging.
     */
    private void doInterstitialReq(MkFullScreenAd adObj, int queueNo) {
        String tag = MkFullScreenAd.getLogTag(adObj);
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(tag, "App in background? Queue_", queueNo, "'s timer keeps running to wait for Interstitial Ads resume!");
        } else {
            if (adObj.isActive()) {
                if (adObj.pickFromQueue(queueNo)) {
                    removeFromQueue(adObj);
                    TLog.d(tag, "Ad_", (adObj.getIndex() + 1), " is removed from queue_", queueNo);
                } else {
                    TLog.d(tag, "Ad_", (adObj.getIndex() + 1), " can not be removed from queue_", queueNo, ",since request was canceled!");

                }
            }
        }
    }

    private void doRectReq(MkRectAd rectAd) {

    }

    private void doRewardReq(MkReward mkReward) {

    }

    /**
     * Peeks at the head without removing it; removal happens only when doBannerReq starts a
     * request, so at most one ad per queue is started per tick (one every 10 seconds with default
     * banner timing).
     */
    private void handleBannerRequestInQueue(int type) {
        switch (type) {
            case AD_BANNER:
                if (!cacheBannersQueue.isEmpty()) {
                    // A concurrent remove between isEmpty and get(0) on the copy-on-write list
                    // could empty it, so the pair is not atomic.
                    MkBannerAd bannerAd = cacheBannersQueue.get(0);
                    doBannerReq(bannerAd, 1);
                }
                break;
            case AD_RECT:
                if (!cacheRectsQueue.isEmpty()) {
                    MkRectAd rectAd = cacheRectsQueue.get(0);
                    doRectReq(rectAd);
                }
                break;
            default:
                break;
        }
    }

    private void handleBannerRequestInQueue2(int type) {
        switch (type) {
            case AD_BANNER:
                if (!cacheBannersQueue2.isEmpty()) {
                    MkBannerAd bannerAd = cacheBannersQueue2.get(0);
                    doBannerReq(bannerAd, 2);
                }
                break;
            case AD_RECT:
                if (!cacheRectsQueue2.isEmpty()) {
                    MkRectAd rectAd = cacheRectsQueue2.get(0);
                    doRectReq(rectAd);
                }
                break;
            default:
                break;
        }
    }


    /**
     * One handler serves interstitial, house and rewarded queue 1, selected by the AD_* flag;
     * every branch goes through doInterstitialReq.
     */
    private void handleInterstitialRequestInQueue(int type) {
        switch (type) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue.isEmpty()) {
                    MkFullScreenAd iAd = cacheInterstitialsQueue.get(0);
                    doInterstitialReq(iAd, 1);

                }
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue.isEmpty()) {
                    MkFullScreenAd iAd = cacheHouseInterstitialsQueue.get(0);
                    doInterstitialReq(iAd, 1);
                }
                break;
            case AD_REWARDED:
                if (!cacheRewardsQueue.isEmpty()) {
                    MkFullScreenAd iAd = cacheRewardsQueue.get(0);
                    doInterstitialReq(iAd, 1);
                }
                break;
            default:
                break;
        }
    }

    private void handleInterstitialRequestInQueue2(int type) {
        switch (type) {
            case AD_INTERSTITIAL:
                if (!cacheInterstitialsQueue2.isEmpty()) {
                    MkFullScreenAd iAd = cacheInterstitialsQueue2.get(0);
                    doInterstitialReq(iAd, 2);
                }
                break;
            case AD_HOUSE_INTERSITIAL:
                if (!cacheHouseInterstitialsQueue2.isEmpty()) {
                    MkFullScreenAd iAd = cacheHouseInterstitialsQueue2.get(0);
                    doInterstitialReq(iAd, 2);
                }
                break;
            case AD_REWARDED:
                if (!cacheRewardsQueue2.isEmpty()) {
                    MkFullScreenAd iAd = cacheRewardsQueue2.get(0);
                    doInterstitialReq(iAd, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts seconds to the first delay in milliseconds, so the first tick waits a full period:
     * 5 becomes 5000.
     */
    private long getFirstTime(int interval) {
        return 1000 * interval;
    }

    /**
     * Message codes for mHandler, one per queue; distinct values let removeMessages clear one
     * queue's pending ticks.
     */
    private static final int WHAT_BANNER_QUEUE1 = 70002;
    private static final int WHAT_BANNER_QUEUE2 = 70003;
    private static final int WHAT_INTERSTITIAL_QUEUE1 = 70004;
    private static final int WHAT_INTERSTITIAL_QUEUE2 = 70005;
    private static final int WHAT_HOUSE_INTERSTITIAL_QUEUE1 = 70006;
    private static final int WHAT_HOUSE_INTERSTITIAL_QUEUE2 = 70007;
    private static final int WHAT_REWARDED_QUEUE1 = 70008;
    private static final int WHAT_REWARDED_QUEUE2 = 70009;


    /**
     * Called by interruptAds and destroy(). Timers are purged and cancelled, futures cancelled,
     * pending handler messages removed and every field nulled so later initHandler and
     * init*QueueTimer calls build fresh ones.
     */
    private void releaseTimerAndHandler() {
        if (mBannerQueue1Timer != null) {
            mBannerQueue1Timer.purge();
            mBannerQueue1Timer.cancel();
            mBannerQueue1Timer = null;
        }
        if (mBannerQueue2Timer != null) {
            mBannerQueue2Timer.purge();
            mBannerQueue2Timer.cancel();
            mBannerQueue2Timer = null;
        }
        if (mInterstitialQueue1Timer != null) {
            mInterstitialQueue1Timer.purge();
            mInterstitialQueue1Timer.cancel();
            mInterstitialQueue1Timer = null;
        }
        if (mInterstitialQueue2Timer != null) {
            mInterstitialQueue2Timer.purge();
            mInterstitialQueue2Timer.cancel();
            mInterstitialQueue2Timer = null;
        }

        // cancel(false) lets a tick already running finish but stops any further runs.
        if (mBannerQueue1Future != null) {
            mBannerQueue1Future.cancel(false);
            mBannerQueue1Future = null;
        }
        if (mBannerQueue2Future != null) {
            mBannerQueue2Future.cancel(false);
            mBannerQueue2Future = null;
        }
        if (mInterstitialQueue1Future != null) {
            mInterstitialQueue1Future.cancel(false);
            mInterstitialQueue1Future = null;
        }
        if (mInterstitialQueue2Future != null) {
            mInterstitialQueue2Future.cancel(false);
            mInterstitialQueue2Future = null;
        }
        if (mHouseInterstitialQueue1Future != null) {
            mHouseInterstitialQueue1Future.cancel(false);
            mHouseInterstitialQueue1Future = null;
        }
        if (mHouseInterstitialQueue2Future != null) {
            mHouseInterstitialQueue2Future.cancel(false);
            mHouseInterstitialQueue2Future = null;
        }
        if (mRewardedQueue1Future != null) {
            mRewardedQueue1Future.cancel(false);
            mRewardedQueue1Future = null;
        }
        if (mRewardedQueue2Future != null) {
            mRewardedQueue2Future.cancel(false);
            mRewardedQueue2Future = null;
        }

        // The house interstitial codes are not in this removal list.
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_BANNER_QUEUE1);
            mHandler.removeMessages(WHAT_BANNER_QUEUE2);
            mHandler.removeMessages(WHAT_INTERSTITIAL_QUEUE1);
            mHandler.removeMessages(WHAT_INTERSTITIAL_QUEUE2);
            mHandler.removeMessages(WHAT_REWARDED_QUEUE1);
            mHandler.removeMessages(WHAT_REWARDED_QUEUE2);
            // Nulling the handler lets recoveryAds' initHandler create a new one.
            mHandler = null;
        }

    }

    /**
     * Starts the queue 1 and queue 2 tasks for one format flag; rect and other flags do nothing.
     * Each call schedules new tasks and stores them in the format's future fields.
     */
    public void startQueueTimer(int type) {
        switch (type) {
            case AD_BANNER:
                initBannerQueueTimer();
                break;
            case AD_INTERSTITIAL:
                initInterstitialQueueTimer();
                break;
            case AD_HOUSE_INTERSITIAL:
                initHouseInterstitialQueueTimer();
                break;
            case AD_REWARDED:
                initRewardedQueueTimer();
                break;
            default:
                break;
        }
    }


    /**
     * Copies remote periods over the fields only when a remote config is set; otherwise the
     * previous values (defaults 10, 10, 5, 5 and 3) remain.
     */
    private void initAllIntervalValues() {
        if (mAdsRemoteConfig != null) {
            mQ1Q2Interval = mAdsRemoteConfig.getRequestTimeInterval();
            mBannerQ1Interval = mAdsRemoteConfig.getBannerQueueTimer1();
            mBannerQ2Interval = mAdsRemoteConfig.getBannerQueueTimer2();
            mInterstitialQ1Interval = mAdsRemoteConfig.getInterstitalQueueTimer1();
            mInterstitialQ2Interval = mAdsRemoteConfig.getInterstitalQueueTimer2();
        }
    }

    /**
     * Schedules queue 1 and queue 2 banner tasks on the shared scheduled pool; their run() calls
     * happen on pool threads, not the main thread.
     */
    private void initBannerQueueTimer() {
        initAllIntervalValues();
        // With fixed delay the next tick is counted from the end of the previous run, so a slow
        // tick pushes later ones back instead of overlapping; default 10 s gives first run at 10 s
        // then 10 s after each run ends.
        mBannerQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue(AD_BANNER);
            }
        }, getFirstTime(mBannerQ1Interval), mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mBannerQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue2(AD_BANNER);
            }
        }, getFirstTime(mBannerQ2Interval), mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Interstitial tasks use the interstitial periods, 5 s each by default.
     */
    private void initInterstitialQueueTimer() {
        initAllIntervalValues();
        mInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);
        mInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * House interstitial tasks reuse the interstitial periods; there are no separate house
     * intervals.
     */
    private void initHouseInterstitialQueueTimer() {
        initAllIntervalValues();
        mHouseInterstitialQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mHouseInterstitialQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Rewarded tasks also reuse the interstitial periods.
     */
    private void initRewardedQueueTimer() {
        initAllIntervalValues();
        mRewardedQueue1Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);
        mRewardedQueue2Future = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_REWARDED);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the queue tasks of all four queued formats, whichever of them setup() enabled.
     */
    private void initTimers() {
        initBannerQueueTimer();
        initInterstitialQueueTimer();
        initHouseInterstitialQueueTimer();
        initRewardedQueueTimer();
    }


    /**
     * Builds the main-looper handler only if none exists, so repeated setup() or recoveryAds calls
     * keep one handler; each WHAT_* code runs the matching queue handler on the main thread.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case WHAT_BANNER_QUEUE1:
                            handleBannerRequestInQueue(AD_BANNER);
                            break;
                        case WHAT_BANNER_QUEUE2:
                            handleBannerRequestInQueue2(AD_BANNER);
                            break;
                        case WHAT_INTERSTITIAL_QUEUE1:
                            handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                            break;
                        case WHAT_INTERSTITIAL_QUEUE2:
                            handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                            break;

                        case WHAT_HOUSE_INTERSTITIAL_QUEUE1:
                            handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                            break;
                        case WHAT_HOUSE_INTERSTITIAL_QUEUE2:
                            handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
                            break;
                        case WHAT_REWARDED_QUEUE1:
                            handleInterstitialRequestInQueue(AD_REWARDED);
                            break;
                        case WHAT_REWARDED_QUEUE2:
                            handleInterstitialRequestInQueue2(AD_REWARDED);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Only acts after interruptAds: clears the flag, rebuilds the handler, restarts all four
     * formats' queue tasks and then asks every format, rect included, to resume its requests.
     */
    public void recoveryAds() {
        if (!bInited) {
            return;
        }
        if (mAdsInterrupted) {
            mAdsInterrupted = false;
            // The handler and tasks are recreated here because interruptAds released them.
            initHandler();
            initTimers();
            BannerAds.getInstance().recoveryRequests();
            InterstitialAds.getInstance().recoveryRequests();
            HouseInterstitialAds.getInstance().recoveryRequests();
            RectAds.getInstance().recoveryRequests();
            RewardedAds.getInstance().recoveryRequests();
        }
    }

    /**
     * Cancels the queue tasks before telling each format to stop its requests, so no tick can
     * start a new request during the interruption.
     */
    public void interruptAds() {
        if (!bInited) {
            return;
        }
        if (!mAdsInterrupted) {
            mAdsInterrupted = true;
            // Releasing here also cancels tasks that startQueueTimer started.
            releaseTimerAndHandler();
            BannerAds.getInstance().interruptRequests();
            InterstitialAds.getInstance().interruptRequests();
            HouseInterstitialAds.getInstance().interruptRequests();
            RectAds.getInstance().interruptRequests();
            RewardedAds.getInstance().interruptRequests();
        }
    }

    public boolean isAdsInterrupted() {
        return mAdsInterrupted;
    }

    /**
     * Builds the GMA request configuration from AdDFF and applies it globally with
     * MobileAds.setRequestConfiguration.
     */
    private void initGMAConfiguration() {
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // Child-directed tagging and the maximum content rating are applied only when AppUtils
        // reports a non-debug build.
        if (!AppUtils.isDebug()) {
            TLog.i(TAG, "tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = "
                    + AdDFF.getInstance().getTagForChildDirectedTreatment()
                    + " MAX_AD_CONTENT_RATING = "
                    + AdDFF.getInstance().getMaxAdContentRating());

            builder.setTagForChildDirectedTreatment(AdDFF.getInstance().getTagForChildDirectedTreatment())
                    .setMaxAdContentRating(AdDFF.getInstance().getMaxAdContentRating());
        }

        // The test device list is applied in every build.
        builder.setTestDeviceIds(Arrays.asList("44303B8AA519D8AABFDF4A68C18BDA86",
                "0CD1D1EFF70CA9DF84EA62BF92A72584",
                "31381488DC1895965E2B508FFB2936DC",
                "C6EDA13EFBCA188602364665C730852F",
                "527743C88846BCA8670315E5C6966C30"));

        MobileAds.setRequestConfiguration(builder.build());
    }

    /**
     * A saved "tag_for_child" JSON (file store) takes precedence over the manifest. The manifest
     * DFF_* meta-data is read only when nothing is saved.
     */
    public void initTagForChildAdsConfiguration() {
        // Values set here reach GMA only if this runs before initGoogleAdsSDKs, whose
        // initGMAConfiguration reads AdDFF.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String savedDffJson = BaseInternalManager.getLocalValueFromFile("tag_for_child");

        // When the saved JSON cannot be parsed, fromJson's null leaves AdDFF unchanged and the
        // manifest is not consulted either.
        if (!TextUtils.isEmpty(savedDffJson)) {
            AdDFF adDFF = AppUtils.fromJson(savedDffJson, AdDFF.class);
            if (adDFF != null) {
                AdDFF.getInstance().setTagForChildDirectedTreatment(adDFF.getTagForChildDirectedTreatment());
                AdDFF.getInstance().setMaxAdContentRating(adDFF.getMaxAdContentRating());
            }
        } else if (context != null) {

            String adDFF = AppUtils.getStringMetaData(context, "DFF_MaxAdContentRating");
            if (!TextUtils.isEmpty(adDFF)) {
                AdDFF.getInstance().setMaxAdContentRating(adDFF);
            }

            // "true" in any case maps to the TRUE constant and any other non-empty value to FALSE;
            // an absent value leaves the current setting.
            adDFF = AppUtils.getStringMetaData(context, "DFF_TagForChildren");
            if (!TextUtils.isEmpty(adDFF)) {
                if ("true".equalsIgnoreCase(adDFF)) {
                    AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                } else {
                    AdDFF.getInstance().setTagForChildDirectedTreatment(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
                }
            }
        }
    }

    /**
     * After a full-screen ad click took the user out of the app, sends one
     * "back_to_game_after_ads_out_app" event to Firebase through AnalyticsCenter with the saved
     * parameters, then clears both so it is not sent again. With no saved parameters the flag
     * stays set.
     */
    private void checkBackAppAdEvent() {
        if (BaseApplication.bClickedFullScreenAd) {
            if (BaseApplication.mGameEventParamsWrapper != null) {
                AnalyticsCenter.getInstace().sendEvent2Firebase("back_to_game_after_ads_out_app",
                        BaseApplication.mGameEventParamsWrapper);
                BaseApplication.bClickedFullScreenAd = false;
                BaseApplication.mGameEventParamsWrapper = null;
            }
        }
    }

    /**
     * Created, started, paused, stopped, save-state and destroyed events are not used.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Only the main activity's resume counts as a return to the game; other activities are
     * ignored.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (CustomActivityManager.getInstance().isMainActivity(activity)) {
            checkBackAppAdEvent();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
