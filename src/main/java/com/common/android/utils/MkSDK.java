/*
 * Sets up and coordinates an Android SDK layer. A singleton holds feature switches, starts
 * analytics and native helpers at init, and later fetches remote configuration from a custom
 * server and from Firebase Remote Config before starting ads. The Builder creates the instance,
 * and its build() runs init once. preProcess(activity) then runs a privacy check and calls
 * checkNetwork, which triggers fetchRemoteConfigOrNot and, when data sync is allowed, anonymous
 * sign-in and user data sync. Most config values pass through initConfigs, which either stores a
 * fresh remote value or reads the cached one from a file or shared preferences, chosen by
 * getCachedTypeByKey, and then applies it. Ads load once after the web components check, and later
 * successful retries refresh them instead; the static instance and init flag are shared by every
 * entry point.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.auth.AuthHelper;
import com.common.android.auth.AuthListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.beans.CustomServerRemoteConfig;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.listener.AnalyticsListener;
import com.common.android.listener.FileLoadListener;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.request.DownloadRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Besides holding the SDK state, it implements both analytics listener interfaces and forwards
 * their events to AnalyticsCenter as plain category, action and label events.
 */
public class MkSDK implements AnalyticsListener,AdsAnalyticsListener {

    private static final String TAG = "MkSDK";

    /**
     * Always an application-level context or whatever non-Activity context was passed in, because
     * the constructor swaps an Activity for its application context.
     */
    private Context context;
    private Application application = null;

    /**
     * Defaults to 1. setAppPlatform and initSDK copy it into AppPlateform, whose isUnity3D and
     * isCocos2dx checks pick the engine branches below.
     */
    private int appPlatform = 1;

    /**
     * Defaults to 32. It is handed to AnalyticsCenter.setPlateform and SystemFunction.setup during
     * init.
     */
    private int appStoreCode = 32;

    /**
     * The value -1 means not chosen; initAdsManager replaces it with 31 before calling
     * AdsManager.setup.
     */
    private int adType = -1;
    /**
     * The value -1 means not chosen; initAnalytics replaces it with 64 before starting the
     * analytics session.
     */
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean iapAlphaTest = false;
    private boolean needRateUsDlg = false;

    /**
     * Copied into InternalInterfaceManager only inside initSDK, so changing it after init does not
     * reach that manager through this class.
     */
    private boolean checkNetwork = true;

    private boolean showCheckNetworkProgress = false;

    /**
     * Like checkNetwork, this is copied into InternalInterfaceManager during initSDK, and
     * checkNetwork(Activity) then asks that manager, not this field, whether to sign in and sync.
     */
    private boolean needDataSync = false;

    private boolean needIAP = true;
    private boolean needAds = true;
    private boolean needAnalytics = true;
    private boolean needCrashlytics = true;

    /**
     * Stays true until loadAdsOnce has run its preload sequence.
     * tryToCheckAdsSDKInitStatusAndLoadAds reads it to choose between a first load and refreshAll.
     */
    private boolean bFirstPreloadAds = true;

    private boolean bFirstPreloadAdsRunning = false;

    /**
     * Set only by unityIsReady. Until then, on Unity, notifyNetWorkStatus and
     * notifyDataSyncStatus2GameEngine hold back the network-ready message.
     */
    private boolean bUnityIsReady = false;
    private boolean bEnableMediationAdapterInitialization = false;
    private UnityMessageListener unityMessageListener;
    private InternalInterfaceManager.NetworkCheckLister networkCheckLister;

    /**
     * Assigned by the constructor itself, so creating a Builder already replaces the current
     * singleton, even before build() runs.
     */
    private static MkSDK instance = null;

    /**
     * Set by init() and cleared by destroy(). getInstance and init() use it to run initSDK exactly
     * once per init cycle.
     */
    private static boolean bSdkInited = false;

    /**
     * Passed to Firebase as the minimum fetch interval. Zero lets every fetchAndActivate go to the
     * server instead of being served from Firebase's cache window.
     */
    private long cacheExpirationSeconds = 0L;
    private boolean enableRemoteConfig = true;
    private boolean enableAdsEvent = false;
    private boolean bFetchCustomServerConfigTimeout = false;
    /**
     * Set by the 5 s Firebase timer. Only this class assigns it, and only to true, so after one
     * timeout every later successful fetch in this process takes the cache-only path in
     * cacheFetchedValueAfterTimeout.
     */
    private boolean bFetchFirebaseConfigTimeout = false;

    /**
     * Counts custom-server retries for the life of the object. Values 0 to 2 give an immediate
     * retry, and anything higher switches retryToFetchCustomConfig to cached configs plus a
     * delayed retry.
     */
    private int fetchCustomServerConfigRetryCount = 0;
    /**
     * The 5 s timeout for the current custom-server download. A new fetch cancels the previous
     * timer, and a completed or failed download cancels it too.
     */
    private Timer fetchCustomServerConfigTimer = null;
    /**
     * The delayed retry scheduled once immediate retries are used up. It is replaced, with the old
     * one cancelled, each time that path runs again.
     */
    private Timer fetchCustomServerConfigRetryTimer = null;

    /**
     * Kept so the timeout task can cancel the download it is racing against.
     */
    private DownloadRequest jsonDownloadRequest = null;

    /**
     * Taking the application context when given an Activity keeps the singleton from holding a
     * reference to a screen that may be destroyed.
     */
    protected MkSDK(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        instance = this;
    }

    /**
     * Throws only when no instance was ever constructed. If an instance exists but is not
     * initialized, for example after destroy() or between new Builder(...) and build(), this runs
     * init() with the settings present at that moment, and a later build() then throws because the
     * SDK is already initialized.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance == null) {
                throw new RuntimeException("MkSDK need to be initialized first!");
            } else {
                instance.init();
            }
        }
        return instance;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    /**
     * Also updates the static AppPlateform immediately, so platform checks made before initSDK,
     * such as in registerUnityMessageListener, already see the new value.
     */
    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }


    public int getAppStoreCode() {
        return appStoreCode;
    }

    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isEnableMediationAdapterInitialization() {
        return bEnableMediationAdapterInitialization;
    }

    public void enableMediationAdapterInitialization(boolean enable) {
        this.bEnableMediationAdapterInitialization = enable;
    }

    /**
     * Read by fetchRemoteConfigOrNot when preProcess leads to the network check, so it can still
     * be changed after init and before preProcess.
     */
    public void enableRemoteConfig(boolean enable) {
        this.enableRemoteConfig = enable;
    }

    /**
     * Used by initConfigs only as a fallback, when neither a remote nor a cached enable_ads_event
     * value exists.
     */
    public void enableAdsEvent(boolean enable) {
        this.enableAdsEvent = enable;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }


    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getAnalyticsType() {
        return analyticsType;
    }

    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    public boolean isIapAlphaTest() {
        return iapAlphaTest;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    public boolean isNeedAds() {
        return needAds;
    }

    public void setNeedAds(boolean needAds) {
        this.needAds = needAds;
    }

    public boolean isNeedAnalytics() {
        return needAnalytics;
    }

    public void setNeedAnalytics(boolean needAnalytics) {
        this.needAnalytics = needAnalytics;
    }

    public boolean isNeedCrashlytics() {
        return needCrashlytics;
    }

    public void setNeedCrashlytics(boolean needCrashlytics) {
        this.needCrashlytics = needCrashlytics;
    }

    public void setIapAlphaTest(boolean iapAlphaTest) {
        this.iapAlphaTest = iapAlphaTest;
    }


    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public void setShowCheckNetworkProgress(boolean showCheckNetworkProgress) {
        this.showCheckNetworkProgress = showCheckNetworkProgress;
    }


    /**
     * Defaults to "max"; isAdmobAsMediationProvider overwrites it with any non-empty argument,
     * lower-cased.
     */
    private String mMediationProvider = "max";

    public String getMediationProvider() {
        return mMediationProvider;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mMediationProvider = mediationProvider;
    }


    public Application getApplication() {
        return application;
    }

    /**
     * Also passes the application to CustomActivityManager, which checkWebViewClientIssue and
     * initConfigs later read back. initSDK sets it there again.
     */
    public void setApplication(Application application) {
        this.application = application;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Registration happens at once and only has an effect when AppPlateform already reports
     * Unity3D, so in a Builder chain appPlatform must come before setUnityMessageListener.
     */
    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        registerUnityMessageListener();
    }

    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener dataSyncListener) {
        getInternalManager().setDataSyncListener(dataSyncListener);
    }

    /**
     * Throws on a second call while bSdkInited is true. The flag is raised before initSDK runs, so
     * an exception inside initSDK still leaves the SDK marked as initialized.
     */
    private void init() {
        TLog.e(TAG,"--------MKSDK:init SDK--------");
        if (bSdkInited) {
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited = true;

        initSDK();
    }

    /**
     * builder.build() both stores and initializes the instance. The Builder constructor has
     * already set the static instance, so this assignment repeats that.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
        instance = builder.build();
    }

    /**
     * A shortcut for a Builder with only the application set; every other switch keeps its field
     * default.
     */
    public static void init(Context context, Application application) {
        if (context == null) {
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
        instance = new Builder(context)
                .setApplication(application)
                .build();
    }


    private String mSkusForGP = null;

    @Deprecated
    public void registerSkusForIAP(String skus) {
        this.mSkusForGP = skus;
    }


    /**
     * Called only from loadAdsOnce, so AdsManager.setup happens after remote config has been
     * applied, not during init.
     */
    private void initAdsManager() {

        AdsManager adsSDK = AdsManager.getInstance();
        if (!isNeedAds()) {
            TLog.w(TAG, "MkSDK: Ads is disabled, return");
            return;
        }
        // Example: with no setAdTypes call the field is still -1, so setup receives 31. Any
        // explicit value, including 0, is passed through unchanged.
        if (getAdType() == -1) {
            adType = 31;
        }
        adsSDK.setup(adType, isDebugMode());


    }

    private void initIAP() {
    }

    private void initMoreGames() {
    }

    /**
     * When analytics is disabled, the AnalyticsCenter singleton is still fetched but no session is
     * started, so debug mode and platform are not applied to it either.
     */
    private void initAnalytics() {
        AnalyticsCenter analyticsCenter = AnalyticsCenter.getInstace();
        if (!isNeedAnalytics()) {
            TLog.w(TAG, "MkSDK: Analytics is disabled, return");
            return;
        }
        if (getAnalyticsType() == -1) {
            analyticsType = 64;
        }
        analyticsCenter.setDebugMode(isDebugMode());
        analyticsCenter.setPlateform(getAppStoreCode());
        analyticsCenter.startSession(context, analyticsType);
    }


    /**
     * The order matters: the application and AppPlateform are set first because initAnalytics and
     * setupNativeEnvironment depend on them, and the network and data-sync switches are pushed
     * before preProcess can start the network check. Ads are deliberately not started here.
     */
    private void initSDK() {
        printSDKInitInfo();
        CustomActivityManager.getInstance().setApplication(application);
        AppPlateform.setPlateform(getAppPlatform());
        initIAP();
        initAnalytics();

        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());
        // The last init step. It may return early without setting up SystemFunction, see
        // setupNativeEnvironment.
        setupNativeEnvironment();
    }

    private void printSDKInitInfo() {

        TLog.w(TAG, "=================================");
        TLog.w(TAG, isNeedAds() ? "Enabled" : "Disabled", " Ads SDK!");
        TLog.w(TAG, isNeedAnalytics() ? "Enabled" : "Disabled", " Analytics SDK!");
        TLog.w(TAG, isNeedCrashlytics() ? "Enabled" : "Disabled", " Crashlytics SDK!");
        TLog.w(TAG, "=================================");

    }


    /**
     * Outside the CN build, a failed Play Services check returns before SystemFunction.setup, so
     * the native environment is left unset on such devices.
     */
    public void setupNativeEnvironment() {
        if (!InternalInterfaceManager.getInstance().isCN()) {
            if (!Utils.checkPlayServices(context)) {
                return;
            }
        }

        // Cocos2d-x additionally initializes the native bridge and the permission JNI layer. Every
        // other platform only sets up SystemFunction and clears the PermissionHelper context.
        if (AppPlateform.isCocos2dx()) {
            SystemFunction.setup(context, getAppStoreCode()).initNativeEnv();
            PermissionJNI.setup();
        } else {
            SystemFunction.setup(context, getAppStoreCode());
            PermissionHelper.getInstance().setContext(null);
        }
    }


    /**
     * Hands the one Unity listener to the ads, internal and permission managers. Its effect
     * depends on AppPlateform being Unity3D at call time.
     */
    private void registerUnityMessageListener() {
        if (AppPlateform.isUnity3D()) {
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            // The returned instance is discarded; the call is made only for whatever
            // AnalyticsManager.getInstance does on first use.
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
        }
    }


    /**
     * Returns the "GpIapKey" application meta-data string, or null when the key is absent or
     * reading the meta-data throws.
     */
    public String getGPBillingKey() {
        String billingKey = null;
        try {
            Bundle bundle = AppUtils.getApplicationMetaData(context);
            billingKey = bundle.getString("GpIapKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return billingKey;
    }

    /**
     * The shared-preferences key under which the accepted privacy choice is stored as "yes".
     */
    private String keyPrivacy = "PrivacyAgreed";

    /**
     * Must run after init, because it throws otherwise. The network check, and with it remote
     * config, ads and data sync, only start from here.
     */
    public void preProcess(final Activity activity) {
        if (!checkSDKInited()) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }
        String privacy =
                BaseInternalManager.getLocalValueFromSP(keyPrivacy);
        // The dialog is skipped when privacy was already accepted or when the store name is "gp".
        // For example, a fresh install on store "gp" goes straight to checkNetwork, while any
        // other store shows the dialog.
        if (!"yes".equals(
                privacy
        )
                && !"gp".equals(
                InternalInterfaceManager.getInstance().getAppStoreName())) {
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining the privacy dialog ends the process with exit code 1, so nothing
                    // after this runs.
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On acceptance the network check starts before "yes" is saved. The save
                    // happens after the asynchronous check has only been scheduled, not after it
                    // finishes.
                    checkNetwork
                            (
                                    activity
                            );
                    BaseInternalManager.saveLocalValueToSP(
                            keyPrivacy,
                            "yes");
                }
            });

        } else {
            checkNetwork(activity);
        }
    }


    /**
     * Reports only the static flag; it does not create or initialize an instance.
     */
    public static boolean checkSDKInited() {
        return bSdkInited;
    }


    @Override
    public void onAnalytics(String eventCategory, String eventAction) {
        AnalyticsCenter.getInstace().sendEvent(eventCategory, eventAction);
    }


    @Override
    public void onAnalytics(String eventCategory, String eventAction, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(eventCategory, eventAction, label, value);
    }

    /**
     * Each of the "Category", "Action" and "Label" values is converted with toString, and the
     * event is sent with value -1. A null or empty map sends nothing.
     */
    @Override
    public void onAdsAnalytics(HashMap<String, Object> paramsHashMap) {
        if (paramsHashMap != null && !paramsHashMap.isEmpty()) {
            String category = paramsHashMap.get("Category").toString();
            String action = paramsHashMap.get("Action").toString();
            String label = paramsHashMap.get("Label").toString();
            AnalyticsCenter.getInstace().sendEvent(category, action, label, -1L);
        }
    }

    /**
     * Falls back to 32 only when reading the meta-data throws. If the bundle exists but lacks
     * "PlatformCode", Bundle.getInt returns 0.
     */
    public static int getPlatformCode(
            Context context
    ) {
        int platformCode = 32;
        try {
            Bundle bundle = AppUtils.getApplicationMetaData(context);
            platformCode = bundle.getInt("PlatformCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return platformCode;
    }


    /**
     * Falls back to true only when reading the meta-data throws. A present bundle without
     * "DebugMode" yields false from Bundle.getBoolean.
     */
    public static boolean getDebugMode(
            Context context
    ) {
        boolean debugMode = true;
        try {
            Bundle bundle = AppUtils.getApplicationMetaData(context);
            debugMode = bundle
                    .getBoolean("DebugMode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return debugMode;
    }

    /**
     * App directories are created first, then the rest runs on the UI thread, because later steps
     * write config files into BaseInternalManager.APP_FILES_DIR and set a UI-bound network
     * listener.
     */
    private void checkNetwork(final Activity activity) {
        BaseInternalManager.initAppDirs(context, new Runnable() {
            @Override
            public void run() {

                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // This asks NetworkUtil, which is not the field of the same name, whether
                        // a connectivity check is allowed.
                        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {

                            NetworkUtil.getInstance().setNetworkListener(new AnalyticsListener.NetworkListener() {
                                @Override
                                public void onPreCheck(NetworkUtil networkUtil) {

                                }

                                @Override
                                public void onPostCheck(NetworkUtil networkUtil, boolean isConnected) {

                                    // Only a connected result starts remote config and sign-in. A
                                    // disconnected result leaves the listener installed, so a
                                    // later connected check can still start them.
                                    if (isConnected) {
                                        fetchRemoteConfigOrNot();
                                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                                            signInAnonymous(
                                                    activity
                                            );
                                        }
                                        // Removing the listener after the first connected result
                                        // keeps later checks from fetching config and signing in
                                        // again.
                                        NetworkUtil.getInstance().setNetworkListener(null);
                                    }
                                }
                            });
                        } else {
                            // Without a network check, remote config and sign-in start at once,
                            // whatever the connectivity.
                            fetchRemoteConfigOrNot();
                            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                                signInAnonymous(
                                        activity
                                );
                            }
                        }

                    }
                });
            }
        });

    }

    /**
     * Data sync starts only after anonymous sign-in succeeds. A failed sign-in does nothing, so no
     * sync and no data-sync notification follow.
     */
    private void signInAnonymous(final Activity activity) {

        AuthHelper.getInstance().signInAnonymously(new AuthListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(
                        activity
                );
            }

            @Override
            public void onSignInFailed() {


            }
        });
    }

    /**
     * The listener is registered before userDataSync starts, so a sync that finishes quickly still
     * reaches notifyDataSyncStatus2GameEngine.
     */
    private void doDataSync() {
        final DataBackupSyncListener dataBackupSyncListener = new DataBackupSyncListener() {

            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        };

        InternalInterfaceManager.getInstance().setDataBackupSyncListener(dataBackupSyncListener);
        InternalInterfaceManager.getInstance().userDataSync();
    }

    private void tryDataSyncPermissions(Activity activity) {
        doDataSync();
    }


    /**
     * Runs the ads preload sequence once per instance: setup, third-party and Google SDK init,
     * then cross and custom ads, and finally the network-ready notification to the engine.
     */
    private void loadAdsOnce() {
        if (bFirstPreloadAds) {
            TLog.i(TAG, "---------Load Ads-------preloadAll");
            initAdsManager();
            AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();
            AdsManager.getInstance().initGoogleAdsSDKs();
            AdsManager.getInstance().preloadCrossAdAndOtherCustomAd();
            notifyNetWorkStatus();
            // The flag clears only after the whole sequence, so a repeated call reached from
            // another remote-config path becomes a no-op.
            bFirstPreloadAds = false;
        }
    }

    /**
     * Sends the synced user data to the engine, turning a null or empty result into "".
     */
    private void notifyDataSyncStatus2GameEngine() {
        String userData = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(userData)) {
            userData = "";
        }
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(userData);
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(userData);
        }
    }



    /**
     * Downloads the more-games JSON over HTTPS on a sub-thread and stores the text under
     * "more_games" in shared preferences. On a URL or I/O error it falls back to
     * initMoreGameConfig(1) and reports the failure to the listener.
     */
    private void loadAliCloudMoreGamesConfig(final FileLoadListener fileLoadListener) {

        if (context == null) {
            return;
        }

        TLog.i(TAG, "China area, loading more games config from ali yun");
        final String strJsonUrl = "https://moregame-cdn.example/gp/json/" + context.getPackageName() + "/moregames.json";

        final File targetDir = BaseInternalManager.APP_FILES_DIR;
        // The target directory is created here because later code builds paths inside it, and runs
        // before the worker thread starts.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            File targetFile = new File(targetDir.getAbsolutePath() + "/moregames.json");
            // Any earlier moregames.json is removed before the request; the body read below is
            // kept in memory and preferences, not in this file.
            if (targetFile.exists()) {
                targetFile.delete();
            }

            try {
                URL url = new URL(strJsonUrl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection(); // 创建URL连接
                urlConnection.setDoOutput(false); //默认为false，是用于向远端写数据
                urlConnection.setRequestMethod("GET"); //设置请求方式
                int code = urlConnection.getResponseCode();  // 运行发送http请求
                // A status other than 200, or an empty body, ends the task with neither listener
                // callback called and no fallback config loaded.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConnection.getInputStream();
                    StringBuilder sb = new StringBuilder();
                    String readLine;
                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(in));
                    while ((readLine = responseReader
                            .readLine()) != null) {
                        sb.append(readLine);
                    }
                    in.close();

                    String aliYunJson = sb.toString();

                    if (!TextUtils.isEmpty(aliYunJson)) {
                        TLog.d(TAG, "fetch ali moregame json = ", aliYunJson);

                        BaseInternalManager.saveLocalValueToSP("more_games",
                                aliYunJson);

                        // Argument 2 means remote: initMoreGameConfig skips its local lookup and
                        // only logs and loads.
                        initMoreGameConfig(2);

                        TLog.e(TAG, "download success,ali:", strJsonUrl);

                        if (fileLoadListener != null) {
                            fileLoadListener.onFileLoadedSuccess(targetFile.getAbsolutePath());
                        }
                    }
                }

            } catch ( MalformedURLException e) {
                e.printStackTrace();
                TLog.e(TAG, "download failed,ali:", strJsonUrl);
                // On failure, 1 selects the local path: the last saved JSON, or else an asset
                // file.
                initMoreGameConfig(1);

                if (fileLoadListener != null) {
                    fileLoadListener.onFileLoadFailed(e);
                }
            } catch (IOException e) {
                e.printStackTrace();

                TLog.e(TAG, "download failed,ali:", strJsonUrl);
                initMoreGameConfig(1);

                if (fileLoadListener != null) {
                    fileLoadListener.onFileLoadFailed(e);
                }
            }
        });
    }



    /**
     * Returns the asset's text decoded as UTF-8, or null when it cannot be opened or read.
     */
    public String loadLocalJsonFromAssets(String strFileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(strFileName);
            // The buffer is sized from available() and filled by one read() call, so the result is
            // exactly what that single read returned.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;

    }



    /**
     * cacheType 1 resolves a local copy into the "more_games" file before loading; any other value
     * goes straight to logging and loadMoreGames.
     */
    private void initMoreGameConfig(int cacheType) {

        if (cacheType == 1) {

            String moreGameJson = BaseInternalManager.getLocalValueFromFile("LastMoreGameJson");
            if (TextUtils.isEmpty(moreGameJson)) {

                // The asset name depends on the store. When the store code is not 32 the name
                // becomes "moregames-" + store name + ".json", for example "moregames-xyz.json"
                // for a store named "xyz".
                String defaultJsonName = "moregames.json";
                //check whether there are json config for extra channel apks
                if (application != null && PlatformCode.getStoreCode(application) != 32) {

                    String appStore = PlatformCode.getAppStoreName(application);
                    defaultJsonName = "moregames-" + appStore + ".json";
                }

                // Only a non-empty asset is copied into the "more_games" file. An empty or missing
                // asset just logs an error and leaves the file as it was.
                moreGameJson = loadLocalJsonFromAssets(defaultJsonName);
                if (!TextUtils.isEmpty(moreGameJson)) {
                    BaseInternalManager.saveLocalValueToFile("more_games", moreGameJson);
                    TLog.d(TAG, "Force to read project's more games json :", defaultJsonName);
                } else {
                    Log.e(TAG, "Parse local more games json failed");
                }

            } else {
                BaseInternalManager.saveLocalValueToFile("more_games", moreGameJson);
            }
        }

        // The logged value is the "more_games" file content, which the local path above has just
        // written.
        if (AppUtils.isDebug()) {
            TLog.d(TAG, cacheType == 1 ? "From Local" : "From Remote", " moregame.json = ",
                    BaseInternalManager.getLocalValueFromFile("more_games"));
        }
        loadMoreGames(cacheType);
    }


    private void loadMoreGames(final int cacheType) {
    }



    /**
     * Downloads "<version>.json" from the host in the "Domain" meta-data, under a folder named
     * after the package, into the app files directory. It applies each section through
     * initConfigs, then starts or refreshes ads. A 5 s timer runs alongside and turns a slow
     * download into a retry.
     */
    private void fetchRemoteConfigFromCustomServer(final boolean bCurFetchIsRetry) {

        if (application == null) {
            return;
        }
        String packageName = application.getPackageName();
        String appVersion = InternalInterfaceManager.getInstance().getAppCurrentVersion();
        String appStoreName = PlatformCode.getAppStoreName(getApplication());
        // All three parts are needed to build the URL and the file name, so a missing one returns
        // at once, with no timer, no retry and no ads start from this path.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appVersion)
                || TextUtils.isEmpty(appStoreName)) {
            TLog.e(TAG, "fetchRemoteConfigFromCustomServer Failed, parameters error!!");
            return;
        }
        // For example, package "com.example.game" with version "V" gives the path
        // "/com.example.game/V.json" on the configured host.
        String strConfigUrl = "https://"
                + AppUtils.getStringMetaData(context, "Domain")
                + "/" +packageName
                + "/"+
                appVersion + ".json";
        TLog.i(TAG, "fetchRemoteConfigFromCustomServer: URL = ", strConfigUrl);
        // Each attempt starts with the flag cleared; only this attempt's timer sets it again.
        bFetchCustomServerConfigTimeout = false;
        final long requestRCStartTime = AdsMsg.getTimeIntervalFromAppStart();
        // Only one timeout timer is live per class: a new attempt cancels the one from the
        // previous attempt.
        if (fetchCustomServerConfigTimer != null) {
            fetchCustomServerConfigTimer.cancel();
        }
        fetchCustomServerConfigTimer = new Timer();
        // After 5 s the timer logs and reports an "rc_timeout" event with the start and end times
        // since app start, cancels the download, and retries on the UI thread.
        fetchCustomServerConfigTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TLog.i(TAG, " remote time out, use local config");
                BaseApplication.logTimelineWithInfo("Fetch RemoteConfig timeout");
                bFetchCustomServerConfigTimeout = true;
                if (needAnalytics) {
                    Bundle extras = new Bundle();
                    extras.putLong("start_time", requestRCStartTime);
                    extras.putLong("end_time", AdsMsg.getTimeIntervalFromAppStart());
                    AnalyticsCenter.getInstace().sendEvent2Firebase("rc_timeout", extras);
                }
                // Cancelling the download here keeps a late completion from applying configs after
                // the timeout has already started a retry.
                if (jsonDownloadRequest != null) {
                    jsonDownloadRequest.cancel();
                }
                // The retry runs on the UI thread, like the download callbacks.
                BaseApplication.runOnUiThread(() -> retryToFetchCustomConfig("timeout"));
            }
        }, 5 * 1000);

        // The downloader writes into this directory, which checkNetwork has already created
        // through initAppDirs.
        final File targetDir = BaseInternalManager.APP_FILES_DIR;
        final String strDirPath = targetDir.getAbsolutePath();
        if (!TextUtils.isEmpty(strConfigUrl)) {
            final String strFileName = appVersion + ".json";
            final String strFilePath = strDirPath + File.separator + strFileName;
            // delete the cached file first so the config is downloaded again
            File cachedFile = new File(strFilePath);
            // Deleting the old file makes sure the completion handler below reads only what this
            // download wrote, never a copy left by an earlier run.
            if (cachedFile.exists()) {
                Log.e(TAG, "fetchRemoteConfigFromCustomServer: deleted the cached file:" + strFileName);
                cachedFile.delete();
            }
            if (!cachedFile.exists()) {
                TLog.d(TAG, "fetchRemoteConfigFromCustomServer: File downloading,url:",
                        strConfigUrl);
                jsonDownloadRequest = PRDownloader.download(strConfigUrl,
                        strDirPath,
                        strFileName)
                        .build();
                // The listener's callbacks decide the outcome: completion parses and applies the
                // file, and error cancels the timer and retries.
                jsonDownloadRequest
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {

                                // A finished download stops the timeout, so no retry runs for this
                                // attempt.
                                if (fetchCustomServerConfigTimer != null) {
                                    fetchCustomServerConfigTimer.cancel();
                                }

                                // The whole file is read with one available()-sized read; an I/O
                                // error leaves json null, and the completion then does nothing
                                // more.
                                String json = null;
                                try {
                                    InputStream is = new FileInputStream(cachedFile);
                                    int size = is.available();
                                    byte[] buffer = new byte[size];
                                    is.read(buffer);
                                    is.close();
                                    json = new String(buffer, "UTF-8");

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Only a non-empty file that parses into CustomServerRemoteConfig
                                // applies configs and starts ads. Other outcomes neither retry nor
                                // load ads from this path.
                                if (!TextUtils.isEmpty(json)) {
                                    if (needAnalytics) {
                                        Bundle extras = new Bundle();
                                        extras.putLong("start_time", requestRCStartTime);
                                        extras.putLong("end_time", AdsMsg.getTimeIntervalFromAppStart());
                                        AnalyticsCenter.getInstace().sendEvent2Firebase("rc_complete",
                                                extras);
                                    }
                                    TLog.i(TAG, "fetchRemoteConfigFromCustomServer: json=", json);
                                    CustomServerRemoteConfig customServerRemoteConfig =
                                            AppUtils.fromJson(json, CustomServerRemoteConfig.class);
                                    // Each of the four sections is serialized back to JSON on its
                                    // own, so one missing section does not affect the others.
                                    if (customServerRemoteConfig != null) {

                                        String jsonVisualPhone;
                                        String jsonVisualTablet;
                                        String jsonVisualScrollingBanner;
                                        String jsonAdsRemoteConfig;
                                        if (customServerRemoteConfig.vitialPhone != null) {
                                            jsonVisualPhone = AppUtils.toJson(customServerRemoteConfig.vitialPhone);
                                        } else {
                                            jsonVisualPhone = null;
                                        }
                                        if (customServerRemoteConfig.vitialTablet != null) {
                                            jsonVisualTablet = AppUtils.toJson(customServerRemoteConfig.vitialTablet);
                                        } else {
                                            jsonVisualTablet = null;
                                        }
                                        if (customServerRemoteConfig.vitialBanner != null) {
                                            jsonVisualScrollingBanner = AppUtils.toJson(customServerRemoteConfig.vitialBanner);
                                        } else {
                                            jsonVisualScrollingBanner = null;
                                        }
                                        if (customServerRemoteConfig.remoteConfig != null) {
                                            jsonAdsRemoteConfig = AppUtils.toJson(customServerRemoteConfig.remoteConfig);
                                        } else {
                                            jsonAdsRemoteConfig = null;
                                        }
                                        // A present section is stored and applied as the new
                                        // value; a missing one (null) makes initConfigs fall back
                                        // to the value cached for that key.
                                        if (jsonVisualPhone != null) {
                                            initConfigs("vitial_phone", jsonVisualPhone, 1);
                                        } else {
                                            initConfigs("vitial_phone", null, 2);
                                        }

                                        if (jsonVisualTablet != null) {
                                            initConfigs("vitial_tablet", jsonVisualTablet, 1);
                                        } else {
                                            initConfigs("vitial_tablet", null, 2);
                                        }

                                        if (jsonVisualScrollingBanner != null) {
                                            initConfigs("scrolling_banner", jsonVisualScrollingBanner, 1);
                                        } else {
                                            initConfigs("scrolling_banner", null, 2);
                                        }
                                        if (jsonAdsRemoteConfig != null) {
                                            initConfigs("remote_config", jsonAdsRemoteConfig, 1);
                                        } else {
                                            initConfigs("remote_config", null, 2);
                                        }
                                        // A first fetch passes false and loads ads once; a retry
                                        // passes true and refreshes ads if they were already
                                        // loaded. The raw ads section, or null, is handed on so
                                        // that method parses it instead of reading storage.
                                        tryToCheckAdsSDKInitStatusAndLoadAds(bCurFetchIsRetry, jsonAdsRemoteConfig);
                                    }
                                }

                            }

                            // A download error stops the timeout and counts as a retry reason,
                            // just like a timeout.
                            @Override
                            public void onError(com.downloader.Error error) {
                                if (error != null) {
                                    TLog.e(TAG, "fetchRemoteConfigFromCustomServer, ",
                                            error.getServerErrorMessage());
                                }
                                if (fetchCustomServerConfigTimer != null) {
                                    fetchCustomServerConfigTimer.cancel();
                                }
                                // Unlike the timeout path, this retry is not posted to the UI
                                // thread; it runs on the thread that delivered the downloader
                                // callback.
                                retryToFetchCustomConfig("Server error");
                            }
                        });
            }
        }


    }

    /**
     * Retries the custom-server fetch right away while attempts remain. After that it applies the
     * cached configs, starts ads from them, and schedules another attempt after a delay.
     */
    private void retryToFetchCustomConfig(final String reason) {
        // The counter is read before it is incremented, so counts 0, 1 and 2 each allow an
        // immediate retry: three in total. The fourth failure sees 3 and takes the fallback
        // branch.
        if (fetchCustomServerConfigRetryCount <= 2) {
            fetchRemoteConfigFromCustomServer(true);
            fetchCustomServerConfigRetryCount++;
            TLog.w(TAG, "retryToFetchCustomConfig: retry count = "
                    + fetchCustomServerConfigRetryCount + ",reason:" + reason);
        } else {
            // The fallback applies cached values in the background and starts ads with whatever
            // remote_config is stored. After ads are loaded, this call adds nothing, because
            // loadAdsOnce is then a no-op.
            initLocalOrCachedConfigs();
            tryToCheckAdsSDKInitStatusAndLoadAds(false, null);
            if (fetchCustomServerConfigRetryTimer != null) {
                fetchCustomServerConfigRetryTimer.cancel();
            }
            fetchCustomServerConfigRetryTimer = new Timer();
            // Example: a timeout waits 5000 ms and a server error waits 10000 ms. The counter is
            // already past 2, so each later failure comes back here and schedules one more delayed
            // attempt.
            long delayTime = "timeout".equals(reason) ?
                    5000L
                    : 10000L;
            // The delayed attempt is posted to the UI thread and counts as a retry, so a success
            // then refreshes ads if they were already loaded.
            fetchCustomServerConfigRetryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BaseApplication.runOnUiThread(() -> {
                        fetchRemoteConfigFromCustomServer(true);
                        fetchCustomServerConfigRetryCount++;
                        TLog.w(TAG, "retryToFetchCustomConfig: retry count = "
                                + fetchCustomServerConfigRetryCount + ",reason:" + reason);

                    });
                }
            }, delayTime);
        }
    }




    /**
     * Applies a successful Firebase fetch on a sub-thread. Each known key goes through
     * initConfigs, which stores and applies it, and every non-fixed key is copied into shared
     * preferences.
     */
    private void saveFireBaseConfigs(final FirebaseRemoteConfig firebaseRemoteConfig) {

        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            initConfigs("tag_for_child",
                    firebaseRemoteConfig.getString("tag_for_child"),
                    1);
            initConfigs("enable_ads_event",
                    firebaseRemoteConfig.getString
                            ("enable_ads_event"),
                    1);
            initConfigs("test_lab",
                    firebaseRemoteConfig.getString
                            ("test_lab"),
                    1);
            initConfigs("main_app_urls",
                    firebaseRemoteConfig.getString
                            ("main_app_urls"),
                    1);
            initConfigs("disable_subscription",
                    firebaseRemoteConfig.getString
                            ("disable_subscription"),
                    1);

            initConfigs
                    (
                            "common_key",
                            firebaseRemoteConfig.getString
                                    ("common_key"),
                            1
                    );
            // Example: the loop handles "common_key1" to "common_key10" as well as "common_key",
            // and getCachedTypeByKey sends all of them to file storage.
            for (int i = 1; i <= 10; i++) {
                String strKey = "common_key" + i;
                initConfigs
                        (
                                strKey,
                                firebaseRemoteConfig.getString
                                        (strKey),
                                1
                        );
            }

            initConfigs("custom_icon_banner",
                    firebaseRemoteConfig.getString
                            ("custom_icon_banner"),
                    1);

            initConfigs("exclude_events",
                    firebaseRemoteConfig.getString
                            ("exclude_events"),
                    1);
            // The ANR watchdog stays on only when the value is "true" in any letter case; an empty
            // or other value stops it and then releases it.
            String strEnableAnrWatchdog =
                    firebaseRemoteConfig.getString
                            ("enable_anr_watchdog");
            boolean enableAnrWatchDog = !TextUtils.isEmpty(strEnableAnrWatchdog) && "true".equalsIgnoreCase(strEnableAnrWatchdog);
            BaseApplication.keepRunningAnrWatchDog(enableAnrWatchDog);
            if (!enableAnrWatchDog) {
                BaseApplication.releaseAnrWatchDog();
            }

            // An empty prefix returns every key Firebase holds, so any key that CheckIfKeyIsFixed
            // does not recognize is copied to shared preferences unchanged. That includes
            // "common_key1" to "common_key10", which are therefore kept in both a file and shared
            // preferences.
            Set<String> keySet = firebaseRemoteConfig.getKeysByPrefix("");
            for (String tmpKey : keySet) {
                // Fixed keys are skipped here because they have their own storage and handling
                // through initConfigs or cacheFetchedValueAfterTimeout.
                if (!CheckIfKeyIsFixed(tmpKey)) {
                    BaseInternalManager.saveLocalValueToSP(tmpKey, firebaseRemoteConfig.getString(tmpKey));
                }
            }
        });
    }

    /**
     * Runs the custom-server fetch and the Firebase fetch side by side. With remote config
     * disabled, only cached or local values are applied, and ads are set up from them.
     */
    private void fetchRemoteConfigOrNot() {

        // With remote config off, nothing is fetched: cached values are applied and ads start from
        // the stored remote_config.
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            tryToCheckAdsSDKInitStatusAndLoadAds(false, null);
            return;
        }

        // The custom-server fetch starts first and runs independently; its own timer, retries and
        // ads start do not wait for the Firebase result.
        fetchRemoteConfigFromCustomServer(false);
        final FirebaseRemoteConfig firebaseRemoteConfig =
                FirebaseRemoteConfig.getInstance();
        // A minimum fetch interval of cacheExpirationSeconds, 0 by default, makes fetchAndActivate
        // contact the server on each call.
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(cacheExpirationSeconds).build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);


        // This task is never cancelled, so it fires 5 s after every fetch start; its timer's thread
        // ends with it. If the fetch has already succeeded, saveFireBaseConfigs has stored the new
        // values and these calls read them back. Otherwise they apply what was cached before.
        final Timer firebaseTimeoutTimer = new Timer();
        firebaseTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                firebaseTimeoutTimer.cancel();
                TLog.i(TAG, " remote time out, use local config");
                BaseApplication.logTimelineWithInfo("Fetch RemoteConfig timeout");
                BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                    initConfigs("enable_ads_event", null, 2);
                    initConfigs("test_lab", null, 2);
                    initConfigs("main_app_urls", null, 2);
                    initConfigs("disable_subscription", null, 2);
                    initConfigs("exclude_events", null, 2);
                });
                bFetchFirebaseConfigTimeout = true;

            }
        }, 5 * 1000);


        BaseApplication.logTimelineWithInfo("Start to fetch RemoteConfig");
        // The completion runs on whatever thread Firebase uses. Success before the timer applies
        // values through saveFireBaseConfigs; success after it only caches them; failure applies
        // cached values.
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // After the 5 s timer has fired, fresh values are only written to
                            // storage, not applied now; later initConfigs calls that read the
                            // cache pick them up.
                            if (bFetchFirebaseConfigTimeout) {
                                TLog.i(TAG, "Fetched successfully after time out(5s),cache value directly");
                                cacheFetchedValueAfterTimeout(firebaseRemoteConfig);
                                return;
                            }

                            BaseApplication.logTimelineWithInfo("Fetch RemoteConfig success");

                            // The store-and-apply work runs on its own sub-thread, so this
                            // callback returns at once.
                            saveFireBaseConfigs(firebaseRemoteConfig);


                        } else {
                            // A failed fetch re-applies the cached values of the same five keys
                            // that the timeout task handles.
                            TLog.i(TAG, " remote failed, use local config ");
                            BaseInternalManager.getInstance().runOnNewSubThread(() -> {

                                initConfigs
                                        (
                                                "enable_ads_event", null,
                                                2
                                        );
                                initConfigs
                                        (
                                                "test_lab", null,
                                                2
                                        );
                                initConfigs
                                        (
                                                "main_app_urls", null,
                                                2
                                        );
                                initConfigs
                                        (
                                                "disable_subscription", null,
                                                2
                                        );
                                initConfigs
                                        (
                                                "exclude_events", null,
                                                2
                                        );
                            });
                        }
                    }
                });
    }

    /**
     * Writes fetched values into the same store that getCachedTypeByKey gives each key, file or
     * shared preferences, so later cache reads in initConfigs and
     * tryToCheckAdsSDKInitStatusAndLoadAds find them. Nothing is applied here.
     */
    private void cacheFetchedValueAfterTimeout(final FirebaseRemoteConfig firebaseRemoteConfig) {
        BaseInternalManager.saveLocalValueToFile(
                "remote_config",
                firebaseRemoteConfig.getString
                        ("remote_config")
        );
        // The value is read as a long and turned into text. Example: a remote "1" is stored as
        // "1", which initConfigs treats as enabled; a non-numeric value becomes "0" through
        // Firebase's default of 0.
        BaseInternalManager.saveLocalValueToSP(
                "enable_ads_event",
                firebaseRemoteConfig.getLong("enable_ads_event") + "");

        BaseInternalManager.saveLocalValueToFile("test_lab",
                firebaseRemoteConfig.getString
                        ("test_lab"));
        BaseInternalManager.saveLocalValueToSP
                ("main_app_urls",
                        firebaseRemoteConfig.getString
                                ("main_app_urls"));

        BaseInternalManager.saveLocalValueToSP
                (
                        "disable_subscription",
                        firebaseRemoteConfig.getString
                                ("disable_subscription"));

        BaseInternalManager.saveLocalValueToFile
                (
                        "common_key",
                        firebaseRemoteConfig.getString
                                ("common_key")
                );

        BaseInternalManager.saveLocalValueToFile
                (
                        "custom_icon_banner",
                        firebaseRemoteConfig.getString
                                ("custom_icon_banner")
                );
        BaseInternalManager.saveLocalValueToFile
                (
                        "tag_for_child",
                        firebaseRemoteConfig.getString
                                ("tag_for_child")
                );
    }


    /**
     * Re-applies ten keys from their cached values on a sub-thread. The caller does not wait, so
     * ads may start before these finish.
     */
    private void initLocalOrCachedConfigs() {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {

            initConfigs("remote_config",
                    null,
                    2);

            initConfigs("enable_ads_event", null,
                    2);

            initConfigs("test_lab", null,
                    2);

            initConfigs("main_app_urls", null,
                    2);

            initConfigs("disable_subscription", null,
                    2);

            initConfigs("more_games", null,
                    2);

            initConfigs("exclude_events", null,
                    2);

            initConfigs("scrolling_banner",
                    null,
                    2);
            initConfigs("vitial_phone",
                    null,
                    2);
            initConfigs("vitial_tablet",
                    null,
                    2);
        });
    }

    /**
     * A non-empty argument replaces the stored provider in lower case before the check. Example:
     * "AdMob" stores "admob" and returns true, while null or "" compares the previous provider,
     * "max" by default.
     */
    public boolean isAdmobAsMediationProvider(String strMediation) {
        if (!TextUtils.isEmpty(strMediation)) {
            mMediationProvider = strMediation.toLowerCase();
        }
        return "admob".equals(mMediationProvider);
    }

    /**
     * Becomes true only inside the initWebComponents callback, so calls made before that callback
     * fires take the first-time branch again.
     */
    boolean bCheckedWebViewClientIssue = false;

    /**
     * On the first pass it initializes web components and only then applies the tag-for-child
     * setting and the ads remote config, running the ads step on the UI thread. On later passes it
     * runs the ads step at once.
     */
    private void checkWebViewClientIssue(AdsRemoteConfig remoteConfig, Runnable runnable) {
        if (!bCheckedWebViewClientIssue) {
            Application application = CustomActivityManager.getInstance().getApplication();
            // With no application registered, the first-time branch does nothing, and the ads
            // runnable never runs.
            if (application != null) {
                TLog.e(TAG,"--------MKSDK:initWebComponents--------");
                // The ads configuration and the runnable wait for this callback, so ads are never
                // set up before the web components are ready.
                WebViewHelper.initWebComponents(application, () -> {
                    bCheckedWebViewClientIssue = true;
                    TLog.e(TAG,"--------MKSDK:initWebComponents success, setup Ads config--------");

                    AdsManager.getInstance().initTagForChildAdsConfiguration();
                    AdsManager.getInstance().setRemoteConfig(remoteConfig);
                    BaseApplication.runOnUiThread(() -> {
                        TLog.e(TAG,"--------MKSDK:setup Ads sdk--------");
                        runnable.run();
                    });
                });
            }
        } else {
            // Once the check has passed, the runnable runs on the caller's thread.
            runnable.run();
        }
    }

    /**
     * A remote-config pass calls this more than once. The first call loads ads once, and later
     * retries refresh all loaded ads instead.
     */
    private void tryToCheckAdsSDKInitStatusAndLoadAds(final boolean bRefreshAll, String cachedAdsRemoteConfig) {


        // Ads never start before init or when ads are disabled; both checks come before any
        // parsing.
        if (!MkSDK.checkSDKInited()) {
            return;
        }

        if (!isNeedAds()) {
            TLog.w(TAG, "MkSDK: Ads is disabled, return");
            return;
        }

        // The JSON source is chosen in order: the argument when non-empty, otherwise the stored
        // "remote_config", which getCachedTypeByKey places in a file.
        String strJson = TextUtils.isEmpty(cachedAdsRemoteConfig) ? (getCachedTypeByKey("remote_config") == 1 ?
                BaseInternalManager.getLocalValueFromFile("remote_config") :
                BaseInternalManager.getLocalValueFromSP("remote_config")) : cachedAdsRemoteConfig;
        // An empty string gives a null config, which is still passed on, so ads can start with no
        // remote config.
        AdsRemoteConfig remoteConfig =
                TextUtils.isEmpty(strJson) ? null : AppUtils.fromJson(strJson, AdsRemoteConfig.class);

        checkWebViewClientIssue(
                remoteConfig, new Runnable() {
                    @Override
                    public void run() {

                        // A retry that succeeds before any ads were loaded loads them once.
                        if (bRefreshAll && !bFirstPreloadAds) {
                            TLog.i(TAG, "---------Load Ads-------refreshAll");
                            AdsManager.getInstance().refreshAll();
                        } else {
                            loadAdsOnce();
                        }
                    }
                }
        );
    }

    /**
     * Resolves one key's value and applies it. An empty value means "use the cache" and is read
     * from the file or shared preferences chosen by getCachedTypeByKey; a non-empty value is
     * written to that same store first. The switch then pushes the result into the ads or
     * analytics modules.
     */
    private void initConfigs(final String key, final String value,
                                    final int cacheType) {

        String strRealValue = null;
        // Both null and "" count as no remote value, so a remote key that is present but empty
        // still falls back to the cached value.
        if (TextUtils.isEmpty(value)) {

            strRealValue = getCachedTypeByKey(key) == 1 ?
                    BaseInternalManager.getLocalValueFromFile(key) :
                    BaseInternalManager.getLocalValueFromSP(key);

            TLog.d(TAG, "Local/Cached config: key = ", key, ",value = ", strRealValue);

        } else {

            // Storing before applying means a later cache read, such as initLocalOrCachedConfigs
            // after a failed fetch, sees this value.
            strRealValue = value;

            if (getCachedTypeByKey(key) == 1) {
                BaseInternalManager.saveLocalValueToFile(key, strRealValue);
            } else {
                BaseInternalManager.saveLocalValueToSP(key, strRealValue);
            }

            TLog.d(TAG, "Remote config: key = ", key, ",value = ", strRealValue);

        }

        // Computed on every call, but only the two vitial cases use it to pick phone or tablet.
        boolean isTablet = AppUtils.isTablet(CustomActivityManager.getInstance().getApplicationContext());

        switch (key) {
            // Example: "1" enables ads events; "0" or any other non-empty text disables them;
            // empty or null falls back to the enableAdsEvent switch from the Builder.
            case "enable_ads_event":

                if ("1".equals(strRealValue)) {
                    AdsMsg.enableAdsEvent();
                    TLog.d(TAG, "Enable ads event");
                } else {
                    if (TextUtils.isEmpty(strRealValue)) {
                        if (enableAdsEvent) {
                            AdsMsg.enableAdsEvent();
                            TLog.d(TAG, "Local Enable ads event");
                        } else {
                            AdsMsg.disableAdsEvent();
                            TLog.d(TAG, "Local Disable ads event1");
                        }
                    } else {
                        AdsMsg.disableAdsEvent();
                        TLog.d(TAG, "Disable ads event2");

                    }
                }
                break;
            // The value is parsed and handed over even when it is null or empty, so whatever the
            // parser gives for that reaches AdsManager.
            case "scrolling_banner":
                PromoAdRemoteConfig remoteConfig =
                        AppUtils.fromJson(strRealValue,
                                PromoAdRemoteConfig.class);
                AdsManager.getInstance().setVitialBannerRemoteConfig(remoteConfig);
                break;
            // The value itself is not passed on; AnalyticsCenter is only asked to update its
            // exclude list after the value has been stored above.
            case "exclude_events":

                AnalyticsCenter.getInstace().updateEventsExcludeListSync();
                break;
            // Both vitial keys call the same setVitialRemoteConfig, and the device-type check lets
            // only one of them apply: on a phone only vitial_phone does, on a tablet only
            // vitial_tablet.
            case "vitial_phone":
                if (!isTablet && !TextUtils.isEmpty(strRealValue)) {
                    PromoAdRemoteConfig phoneRemoteConfig =
                            AppUtils.fromJson(strRealValue,
                                    PromoAdRemoteConfig.class);
                    AdsManager.getInstance().setVitialRemoteConfig
                            (
                                    phoneRemoteConfig
                            );
                }
                break;
            case "vitial_tablet":
                if (isTablet && !TextUtils.isEmpty(strRealValue)) {
                    PromoAdRemoteConfig tabletRemoteConfig =
                            AppUtils.fromJson(strRealValue,
                                    PromoAdRemoteConfig.class);
                    AdsManager.getInstance().setVitialRemoteConfig
                            (
                                    tabletRemoteConfig
                            );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true for the keys this class or its helpers handle by name. saveFireBaseConfigs
     * copies only the other keys to shared preferences. Names are matched exactly, so
     * "common_key3" is not fixed.
     */
    public static boolean CheckIfKeyIsFixed(String key) {

        boolean bFixedKey = true;
        switch (key) {
            case "remote_config":
            case "test_lab":
            case "enable_ads_event":
            case "main_app_urls":
            case "common_key":
            case "disable_subscription":
            case "custom_icon_banner":
            case "reporter_config":
            case "more_games":
            case "iap_config":
            case "enable_anr_watchdog":
            case "tag_for_child":
            case "exclude_events":
                break;
            default:
                bFixedKey = false;
                break;
        }
        return bFixedKey;
    }

    // 1: the value is stored in a file, 2: the value is stored in shared preferences
    public static int getCachedTypeByKey(String key) {

        // Storage default is shared preferences (2); the listed keys use files (1).
        int cachedType = 2;
        switch (key) {
            case "exclude_events":
            case "test_lab":
            case "reporter_config":
            case "tag_for_child":
            case "custom_icon_banner":
            case "remote_config":
            case "more_games":
            case "iap_config":
                cachedType = 1;
                break;
            default:
                break;
        }
        // Any key containing "common_key" uses file storage; for example "common_key7" and
        // "common_key" both return 1.
        if (!TextUtils.isEmpty(key) && key.contains("common_key")) {
            return 1;
        }
        return cachedType;
    }

    /**
     * Marks the network ready and loads ads once. On Unity the engine is told only if it has
     * reported ready; on other platforms it is told at once.
     */
    @Deprecated
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        TLog.d(TAG, "Unity:loadAdsAndNotifyNetWorkStatus2GameEngine");
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);

        if (AppPlateform.isUnity3D()) {
            loadAdsOnce();
            if (bUnityIsReady) {
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            loadAdsOnce();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    /**
     * The ready flag is set first so that unityIsReady, when it comes later, can see the network
     * is up and send the message it held back.
     */
    private void notifyNetWorkStatus() {
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }


    /**
     * Flushes what Unity may have missed: the network-ready message if the network is already up,
     * then the data-sync result if the data is already synced.
     */
    private void unityIsReady() {


        TLog.e(TAG, "Unity Engine Called unityIsReady");

            bUnityIsReady = true;
            // Data-sync status is sent only when the network is also ready, matching the order in
            // which those notifications are normally produced.
            if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {

                notifyNetWorkStatus();

                if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                    notifyDataSyncStatus2GameEngine();
                }
            }

    }


    /**
     * Passes the result straight to InternalInterfaceManager, which handles all activity results
     * for the SDK.
     */
    public void handleActivityResult(
            int requestCode, int resultCode, Intent data) {
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down the manager singletons and clears the init flag but keeps the instance, so the
     * next getInstance runs init() again on the same object with its old settings.
     */
    public static void destroy() {
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    public static String getPublicLibsVersion() {
        return "1.0.1";
    }


    /**
     * A fluent wrapper that applies settings to a new instance and runs init in build(). The
     * constructor already installs the instance as the static singleton.
     */
    public static class Builder {
        /**
         * The instance being configured. Each setter writes straight to it, so settings apply in
         * call order.
         */
        private MkSDK P;

        public Builder(Context context) {
            P = new MkSDK(context);
        }

        public Builder appPlatform(int appPlatform) {
            P.setAppPlatform(appPlatform);
            return this;
        }

        public Builder appStoreCode(int appStoreCode) {
            P.setAppStoreCode(appStoreCode);
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            P.setDebugMode(debugMode);
            return this;
        }

        public Builder enableAdsEvent(boolean enable) {
            P.enableAdsEvent(enable);
            return this;
        }

        public Builder enableRemoteConfig(boolean enable) {
            P.enableRemoteConfig(enable);
            return this;
        }

        public Builder checkNetwork(boolean checkNetwork) {
            P.setCheckNetwork(checkNetwork);
            return this;
        }

        public Builder needRateUsDialog(boolean needRateUsDialog) {
            P.setNeedRateUsDlg(needRateUsDialog);
            return this;
        }


        public Builder needDataSync(boolean needDataSync) {
            P.setNeedDataSync(needDataSync);
            return this;
        }


        public Builder needShowNetwrokCheckingProgress(boolean show) {
            P.setShowCheckNetworkProgress(show);
            return this;
        }

        public Builder setAdTypes(int adTypes) {
            P.setAdType(adTypes);
            return this;
        }

        public Builder setAnalyticTypes(int analyticsTypes) {
            P.setAnalyticsType(analyticsTypes);
            return this;
        }

        @Deprecated
        public Builder alphaTest(boolean alphaTest) {
            P.setIapAlphaTest(alphaTest);
            return this;
        }

        public Builder needIAP(boolean needIAP) {
            P.setNeedIAP(needIAP);
            return this;
        }

        public Builder needAds(boolean needAds) {
            P.setNeedAds(needAds);
            return this;
        }

        public Builder needAnalytics(boolean needAnalytics) {
            P.setNeedAnalytics(needAnalytics);
            return this;
        }

        public Builder needCrashlytics(boolean needCrashlytics) {
            P.setNeedCrashlytics(needCrashlytics);
            return this;
        }

        @Deprecated
        public Builder registerSkus(String skus) {
            P.registerSkusForIAP(skus);
            return this;
        }

        /**
         * Registration only takes effect if appPlatform was set to Unity earlier in the same
         * chain.
         */
        public Builder setUnityMessageListener(UnityMessageListener listener) {
            P.setUnityMessageListener(listener);
            return this;
        }

        /**
         * Needed by checkWebViewClientIssue and the custom-server fetch, both of which return
         * early without an application.
         */
        public Builder setApplication(Application application) {
            P.setApplication(application);
            return this;
        }

        public Builder enableMediationAdapterInitialization(boolean enable) {
            P.enableMediationAdapterInitialization(enable);
            return this;
        }

        public Builder setMediationProvider(String mediationProvider) {
            P.setMediationProvider(mediationProvider);
            return this;
        }


        /**
         * Runs init() on this instance. A second build() while the SDK is initialized throws, and
         * so does build() after getInstance has already initialized this instance.
         */
        public MkSDK build() {
            P.init();
            return P;
        }

    }


}
