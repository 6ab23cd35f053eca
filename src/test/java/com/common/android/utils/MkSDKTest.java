/*
 * Tests MkSDK start-up end to end under Robolectric: building the SDK, the privacy dialog, waiting
 * for the network, downloading and caching remote config, routing analytics events, user data sync
 * and Unity messages. These run against a LocalServer and a remote config source given through a
 * system property. Most tests build the SDK, mark privacy as agreed and call preProcess on an
 * activity. They then poll adsSetUp, which is true once AdsManager has its ad id list and the
 * network is marked ready. tearDown cancels the config-fetch timers by reflection, destroys the
 * SDK and resets every static a test touched, because the singletons outlive each test method.
 */
package com.common.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import localserver.LocalServer;
import mermaid.life.games.AppDriver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/** Start-up of the SDK: init, privacy, network, remote config, analytics, data sync, Unity. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MkSDKTest {

    /** This test's configs: server/www/mksdk-test (Domain "localhost/mksdk-test" in the test). */
    private static final String RC_SOURCE = "https://localhost/mksdk-test/remote_config.json";
    /**
     * The banner id the manifest supplies and the one the remote config supplies; which of them
     * ends up in adsIdTmpList shows whether remote config was applied.
     */
    private static final String MANIFEST_BANNER = "ADMOB-ca-app-pub-1111111111111111/1000000001";
    private static final String REMOTE_BANNER = "ADMOB-ca-app-pub-1111111111111111/1000000901";

    /**
     * Static and started lazily in setUp, kept across tests and stopped once in stopServer.
     */
    private static LocalServer server;
    private Application app;

    @AfterClass
    public static void stopServer() throws InterruptedException {
        // MkSDK's 5 s Firebase timeout timers can't be cancelled: let them fire before other classes run.
        Thread.sleep(5500);
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void setUp() {
        if (server == null) {
            // null while another process serves the port; that one may have stopped since.
            server = LocalServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        AppDriver.installPlayServices();
        // Points Firebase remote config at this class's config file; tearDown clears it, and the
        // server-down test clears it earlier.
        System.setProperty("firebase.rc.source", RC_SOURCE);
    }

    @After
    public void tearDown() throws Exception {
        // Timers are read only while the SDK is initialized, since getInstance on a destroyed SDK
        // initializes it again, as the last test shows.
        if (MkSDK.checkSDKInited()) {
            for (String name : new String[]{"fetchCustomServerConfigTimer", "fetchCustomServerConfigRetryTimer"}) {
                Timer timer = (Timer) field(MkSDK.class, name).get(MkSDK.getInstance());
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
        MkSDK.destroy();
        // Platform 1 is restored because one test sets 2 and the Unity test sets 3, and
        // AppPlateform keeps the value statically.
        AppPlateform.setPlateform(1);
        AdsMsg.disableAdsEvent();
        BaseApplication.releaseAnrWatchDog();
        FirebaseAnalytics.clearLoggedEvents();
        // Clearing FirebaseAuth's static instance makes the next test get a fresh one.
        field(FirebaseAuth.class, "instance").set(null, null);
        System.clearProperty("firebase.rc.source");
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private MkSDK.Builder builder() {
        // Every test builds from the Robolectric application and also passes it to setApplication.
        return new MkSDK.Builder(app).setApplication(app);
    }

    /** Privacy already agreed, then preProcess on a started activity. */
    private Activity startAgreed(MkSDK sdk) {
        // Saving "yes" under PrivacyAgreed before preProcess skips the privacy dialog, as the
        // second start in the privacy test shows.
        BaseInternalManager.saveLocalValueToSP("PrivacyAgreed", "yes");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.preProcess(activity);
        return activity;
    }

    private static boolean adsSetUp() {
        // Both must hold: the ad id list is filled and the network flag is ready.
        return AdsManager.getInstance().adsIdTmpList != null
                && InternalInterfaceManager.getInstance().isNetworkIsReady();
    }

    private void setMetaData(String key, String value) {
        // Writes into the shadowed package's metadata so that AppUtils reads the new value; the
        // assertion catches a write that did not take.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
        assertEquals(value, AppUtils.getStringMetaData(app, key));
    }

    @Test
    public void initRecordsPlatformStartsSessionAndTracksActivities() {
        // The test expects appPlatform(2) to be read as Cocos2dx, checkNetwork(false) to turn off
        // network checks and needDataSync(true) to allow user data sync.
        MkSDK sdk = builder().appPlatform(2).checkNetwork(false).needDataSync(true).build();

        assertTrue(MkSDK.checkSDKInited());
        assertTrue(AppPlateform.isCocos2dx());
        assertFalse(NetworkUtil.getInstance().isAllowedToCheckNetwork());
        assertTrue(InternalInterfaceManager.getInstance().isAllowedUserDataSync());
        sdk.onAnalytics("game", "level_start");
        assertEquals(1, FirebaseAnalytics.getLoggedEvents().size());

        // An activity started after build is both top and main for the activity manager; pausing
        // and stopping it puts the app in the background.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CustomActivityManager activities = CustomActivityManager.getInstance();
        assertSame(app, activities.getApplication());
        assertSame(controller.get(), activities.getTopActivity());
        assertSame(controller.get(), activities.getMainActivity());
        assertFalse(activities.isAppBackground());
        controller.pause().stop();
        assertTrue(activities.isAppBackground());

        // Building again while initialized must throw a RuntimeException whose message contains
        // "already initialized".
        try {
            builder().build();
            fail("a second init must throw");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("already initialized"));
        }
    }

    @Test
    public void privacyDialogAgreeSavesAnswerAndGoesOn() {
        MkSDK sdk = builder().enableRemoteConfig(false).build();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.preProcess(activity);
        AppDriver.pump(50);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Refuse", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Agree", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Before an answer is given, ads stay unset because setup waits for the privacy choice.
        assertFalse(adsSetUp());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.pump(50);
        assertEquals("yes", BaseInternalManager.getLocalValueFromSP("PrivacyAgreed"));
        // After Agree, ads must be set up within 5000 ms, and the app files directory must exist.
        assertTrue(AppDriver.until(MkSDKTest::adsSetUp, 5000));
        assertTrue(BaseInternalManager.APP_FILES_DIR.isDirectory());

        // Agreed once: no dialog on the next start.
        ShadowDialog.reset();
        sdk.preProcess(activity);
        AppDriver.pump(50);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineStartWaitsForNetworkThenGoesOn() {
        startOfflineThenOnline(false);
    }

    /** The network check's progress view: up while offline, down once the fetch starts. */
    @Test
    public void networkCheckingProgressShowsWhileOffline() {
        startOfflineThenOnline(true);
    }

    private void startOfflineThenOnline(boolean showProgress) {
        // The active network is removed while the old NetworkInfo is kept, so putting it back
        // simulates reconnecting.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = startAgreed(builder().enableRemoteConfig(false)
                .needShowNetwrokCheckingProgress(showProgress).build());

        // After 300 ms offline, ads are still not set up, and the progress view is present only
        // when it was requested.
        AppDriver.pump(300);
        assertFalse(adsSetUp());
        assertEquals(showProgress, hasProgressView(activity));
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(AppDriver.until(MkSDKTest::adsSetUp, 5000));
        // Once online with ads set up, the progress view must be gone in both variants.
        assertFalse(hasProgressView(activity));
    }

    private static boolean hasProgressView(Activity activity) {
        // Only direct children of the content frame are scanned, so a ProgressBar nested deeper
        // would not count.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void remoteConfigIsDownloadedCachedAndApplied() {
        // The Domain metadata points config downloads at this test's folder on the LocalServer.
        setMetaData("Domain", "localhost/mksdk-test");
        // The ANR watchdog is started first so that the config's enable_anr_watchdog value can be
        // seen stopping it.
        BaseApplication.keepRunningAnrWatchDog(true);
        startAgreed(builder().build());

        // Waiting for level_difficulty "hard" as well ensures the config's plain key values were
        // stored, not just the ad ids.
        assertTrue(AppDriver.until(() -> adsSetUp()
                && "hard".equals(BaseInternalManager.getLocalValueFromSP("level_difficulty")), 8000));
        AdsManager ads = AdsManager.getInstance();
        // The remote banner replaces the manifest one, the refresh timer is 9 and each vitial list
        // has one app; the raw config is also cached in the remote_config file.
        assertTrue(ads.adsIdTmpList.contains(REMOTE_BANNER));
        assertFalse(ads.adsIdTmpList.contains(MANIFEST_BANNER));
        assertEquals(9, ads.getRemoteConfig().getBannerRefreshTimer());
        assertEquals(1, ads.getVitialRemoteConfig().apps.size());
        assertEquals(1, ads.getVitialBannerRemoteConfig().apps.size());
        assertTrue(BaseInternalManager.getLocalValueFromFile("remote_config").contains(REMOTE_BANNER));
        assertNotNull(BaseInternalManager.getLocalValueFromSP("vitial_phone"));
        assertTrue(BaseInternalManager.getLocalValueFromFile("tag_for_child").contains("PG"));

        // exclude_events drops interstitial_ads_request; enable_ads_event "1" lets the rest through.
        FirebaseAnalytics.clearLoggedEvents();
        AdsMsg.sendAdRequestEvent("interstitial_", "x");
        AdsMsg.sendAdRequestEvent("banner_", "x");
        assertEquals(1, FirebaseAnalytics.getLoggedEvents().size());
        assertEquals("banner_ads_request", FirebaseAnalytics.getLoggedEvents().get(0));
        // enable_anr_watchdog "false" releases the watchdog.
        assertTrue(AppDriver.until(() -> !watchdogRunning(), 2000));
    }

    private static boolean watchdogRunning() {
        // Finds the watchdog by thread name; a dead thread with that name does not count.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("mk-anr-watchdog") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void serverDownRetriesThenSetsUpAdsFromManifestIds() throws Exception {
        // Nothing listens on port 1: each download fails at once.
        setMetaData("Domain", "localhost:1");
        System.clearProperty("firebase.rc.source");
        MkSDK sdk = builder().build();
        startAgreed(sdk);

        assertTrue(AppDriver.until(MkSDKTest::adsSetUp, 5000));
        // The retry counter ends at 3, so counting the first attempt, four downloads were made
        // before ads fell back.
        assertEquals(4, field(MkSDK.class, "fetchCustomServerConfigRetryCount").getInt(sdk) + 1);
        // No remote config was applied, so the manifest banner id is used.
        assertNull(AdsManager.getInstance().getRemoteConfig());
        assertTrue(AdsManager.getInstance().adsIdTmpList.contains(MANIFEST_BANNER));
    }

    @Test
    public void retryAfterTimeoutSetsUpAds() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket when the
        // test ends.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The first download goes to a server that takes the connection and never answers.
            setMetaData("Domain", "localhost:" + silent.getLocalPort());
            MkSDK sdk = builder().build();
            startAgreed(sdk);
            Field timer = field(MkSDK.class, "fetchCustomServerConfigTimer");
            // The timeout timer field turns non-null once the first download has started.
            assertTrue(AppDriver.until(() -> readQuietly(timer, sdk) != null, 3000));

            // The 5 s timeout cancels it and retries, this time to the config server.
            setMetaData("Domain", "localhost/mksdk-test");
            assertTrue(AppDriver.until(MkSDKTest::adsSetUp, 10000));
            // A retry count of 1 shows a single retry was needed after the timeout.
            assertEquals(1, field(MkSDK.class, "fetchCustomServerConfigRetryCount").getInt(sdk));
            assertTrue(AdsManager.getInstance().adsIdTmpList.contains(REMOTE_BANNER));
        }
    }

    /**
     * The polling lambda can't throw the checked IllegalAccessException, so it is rethrown as
     * AssertionError.
     */
    private static Object readQuietly(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void remoteConfigDisabledStillSetsUpAdsFromCache() {
        MkSDK sdk = builder().enableRemoteConfig(false).build();
        // The cached config is saved after build but before preProcess; with remote config off, it
        // is the one applied.
        BaseInternalManager.saveLocalValueToFile("remote_config", "{\"phoneBannerIds\":\"" + REMOTE_BANNER + "\"}");
        startAgreed(sdk);

        assertTrue(AppDriver.until(MkSDKTest::adsSetUp, 5000));
        assertEquals(REMOTE_BANNER, AdsManager.getInstance().getRemoteConfig().getPhoneBannerIds());
        assertTrue(AdsManager.getInstance().adsIdTmpList.contains(REMOTE_BANNER));
    }

    @Test
    public void analyticsEventsReachBackEndUnlessExcludedOrSwitchedOff() {
        MkSDK sdk = builder().build();
        FirebaseAnalytics.clearLoggedEvents();
        // Exclude-list entries are separated by commas with spaces; updateEventsExcludeListSync
        // loads the list at once.
        BaseInternalManager.saveLocalValueToFile("exclude_events", "game_quit, rc_timeout");
        AnalyticsCenter.getInstace().updateEventsExcludeListSync();

        // Category and action are joined with an underscore and the space becomes an underscore,
        // so "level start" logs as game_level_start, while game_quit is excluded.
        sdk.onAnalytics("game", "level start");
        sdk.onAnalytics("game", "quit");
        HashMap<String, Object> params = new HashMap<>();
        params.put("Category", "ads");
        params.put("Action", "shown");
        params.put("Label", "banner");
        // Ads params log as Category_Action, here ads_shown; an empty map logs nothing.
        sdk.onAdsAnalytics(params);
        sdk.onAdsAnalytics(new HashMap<>());
        // rc_timeout is dropped even when sent straight to Firebase, and ads events are dropped
        // while they are disabled.
        AnalyticsCenter.getInstace().sendEvent2Firebase("rc_timeout", new Bundle());
        AdsMsg.disableAdsEvent();
        AdsMsg.sendAdsEvent("ads_off", "id");
        AdsMsg.enableAdsEvent();
        AdsMsg.sendAdsEvent("ads_on", "id");

        List<String> expected = new ArrayList<>();
        expected.add("game_level_start");
        expected.add("ads_shown");
        expected.add("ads_on");
        // Exactly these three events, in this order, must be logged.
        assertEquals(expected, FirebaseAnalytics.getLoggedEvents());
    }

    @Test
    public void dataSyncBacksUpRestoresAndHandsDataToGame() {
        final List<String> synced = new ArrayList<>();
        MkSDK sdk = builder().enableRemoteConfig(false).needDataSync(true).build();
        sdk.setAndroidDataSyncListener(synced::add);
        BaseInternalManager.saveLocalValueToSP("user_data", "{\"coins\":42}");
        startAgreed(sdk);

        // The first sync hands the local user_data to the game within 8000 ms.
        assertTrue(AppDriver.until(() -> synced.size() == 1, 8000));
        assertEquals("{\"coins\":42}", synced.get(0));

        // The local save is lost: the next sync restores it from the backup server.
        BaseInternalManager.saveLocalValueToSP("user_data", null);
        InternalInterfaceManager.getInstance().userDataSync();
        assertTrue(AppDriver.until(() -> synced.size() == 2, 8000));
        assertEquals("{\"coins\":42}", synced.get(1));
        // The restore also writes the value back to local storage.
        assertEquals("{\"coins\":42}", BaseInternalManager.getLocalValueFromSP("user_data"));
    }

    @Test
    public void unityGetsAdsNetworkAndDataSyncMessages() throws Exception {
        final List<String> messages = new ArrayList<>();
        // Each Unity message is recorded as the method name, a space, then the JSON.
        MkSDK sdk = builder().appPlatform(3).enableRemoteConfig(false).needDataSync(true)
                .setUnityMessageListener((obj, method, json) -> messages.add(method + " " + json))
                .build();
        startAgreed(sdk);

        assertTrue(AppDriver.until(() -> adsSetUp() && InternalInterfaceManager.getInstance().isUserDataSynced(), 8000));
        AppDriver.pump(50);
        // Held back until the engine says it is ready.
        assertFalse(messages.toString().contains("OnNetworkStatus"));
        // unityIsReady is private, so it is called by reflection to release the held messages.
        Method unityIsReady = MkSDK.class.getDeclaredMethod("unityIsReady");
        unityIsReady.setAccessible(true);
        unityIsReady.invoke(sdk);
        AdsManager.getInstance().onAdsExpanded(AdType.AdTypeBannerAds);

        assertTrue(messages.contains("OnNetworkStatus {\"network_status\":\"true\"}"));
        // With no local save here, the data sync message carries an empty user_data, and the
        // expanding banner is reported as ad_type 1.
        assertTrue(messages.contains("OnDataSync {\"user_data\":\"\"}"));
        assertTrue(messages.contains("OnAdsExpanded {\"ad_type\":\"1\"}"));
    }

    @Test
    public void publicCallsAndReInitAfterDestroy() {
        MkSDK sdk = builder().build();
        // The expected values follow from the test app's setup: platform code 33, debug off, no
        // billing key and no moregames.json asset.
        assertEquals(33, MkSDK.getPlatformCode(app));
        assertFalse(MkSDK.getDebugMode(app));
        assertNull(sdk.getGPBillingKey());
        assertNull(sdk.loadLocalJsonFromAssets("moregames.json"));
        // An empty provider name is not AdMob, while "AdMob" and null both count as AdMob
        // mediation.
        assertFalse(sdk.isAdmobAsMediationProvider(""));
        assertTrue(sdk.isAdmobAsMediationProvider("AdMob"));
        assertTrue(sdk.isAdmobAsMediationProvider(null));
        assertTrue(MkSDK.CheckIfKeyIsFixed("exclude_events"));
        assertFalse(MkSDK.CheckIfKeyIsFixed("common_key3"));
        assertEquals(1, MkSDK.getCachedTypeByKey("common_key3"));
        assertEquals(1, MkSDK.getCachedTypeByKey("tag_for_child"));
        assertEquals(2, MkSDK.getCachedTypeByKey("main_app_urls"));

        // destroy() keeps the instance: getInstance() initializes it again, with its application.
        MkSDK.destroy();
        assertFalse(MkSDK.checkSDKInited());
        assertSame(sdk, MkSDK.getInstance());
        assertTrue(MkSDK.checkSDKInited());
        assertSame(app, CustomActivityManager.getInstance().getApplication());
    }
}
