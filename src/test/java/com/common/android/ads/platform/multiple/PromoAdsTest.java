/*
 * Exercises promo (vitial) ads built from creatives on a local server. A promo remote config makes
 * AdsManager add a DFP_CUSTOM_PROMO unit with id VITIAL_ID to the house, rewarded or banner list,
 * and the gma.nofill property makes every vendor id in these configs fail, so the promo unit is
 * the one that loads. Tests follow the download of image and video assets into app files, the
 * cached creative JSON and its time stamp, the promo window's video and image pages, store intents
 * and reward messages. setUp resets the creative-manager and bridge singletons and the double-call
 * guard by reflection, and saves a common_key config, so each test starts with no creatives in
 * memory and a 1 s close delay. Results are read from Firebase events, ShadowLog messages, view
 * visibility and AppDriver's lists of started activities and outside intents.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.android.R;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.MkSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import localserver.LocalServer;
import mermaid.life.games.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Promo house, rewarded and banner ads from the local server's creatives. */
@RunWith(RobolectricTestRunner.class)
public class PromoAdsTest {

    /**
     * Unit id of the promo unit; also the key under which the creatives are cached in a file and,
     * with _TIME appended, the key of the cache time stamp.
     */
    private static final String VITIAL_ID = "MERMAIDLIFE-Vitial-Phone-v1.0.1";
    /**
     * Base of every creative asset URL; the local server started in setUp is expected to answer
     * under it.
     */
    private static final String HOST = "https://localhost/promo/";
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private ActivityController<Activity> main;
    private AdsManager ads;
    private final List<String> unity = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // Nulls sInstance, so a manager or bridge built by an earlier test does not carry its
        // creatives or beans into this one.
        resetSingleton(PromoAdCreativeManager.class);
        resetSingleton(DfpCustomCrossAdBridge.class);
        Field last = CheckDoubleClickOrCall.class.getDeclaredField("sLastCallTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // Every vendor id used by this class's configs fails with no fill, leaving the promo unit
        // as the only source that loads.
        System.setProperty("gma.nofill", "ca-app-pub-1/301,ca-app-pub-1/401,/1/nofill");
        new MkSDK.Builder(RuntimeEnvironment.getApplication()).enableRemoteConfig(false).build();
        // Sets up the app directories, including APP_FILES_DIR, before the common_key save below
        // and before any asset download.
        BaseInternalManager.initAppDirs(RuntimeEnvironment.getApplication(), () -> { });
        main = Robolectric.buildActivity(Activity.class).setup();
        AdsMsg.enableAdsEvent();
        FirebaseAnalytics.clearLoggedEvents();
        BaseApplication.isFullScreenAdShowing = false;
        // Cleared so that the last entry of STARTED and the first of OUTSIDE_INTENTS belong to
        // this test.
        AppDriver.STARTED.clear();
        AppDriver.OUTSIDE_INTENTS.clear();
        ads = AdsManager.getInstance();
        // Unlike FullScreenAdsTest, escaped slashes are not unescaped here; the expected messages
        // in this class hold no slashes.
        ads.setUnityMsgLister((obj, method, json) -> unity.add(method + " " + json));
        // The common key config: close button after 1 s, with a countdown label.
        BaseInternalManager.saveLocalValueToFile("common_key",
                "{\"videoDelayTime\":\"1\",\"showCountDownTimer\":\"true\",\"vitialClickVideoCloseBtnToStore\":\"1\"}");
    }

    @After
    public void tearDown() {
        AdsManager.destroy();
        MkSDK.destroy();
        CustomActivityManager.destroy();
        System.clearProperty("gma.nofill");
    }

    private static void resetSingleton(Class<?> cls) throws Exception {
        Field f = cls.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds one vitial creative whose name is both uuid and bundleId. All creatives share
     * ocean_salon.png as image; names starting with pony get pony_care.mp4 as video and all others
     * get ocean_salon.mp4. For example, creative("pony.game", 2, 1) has rank 2, frequency 1, video
     * pony_care.mp4 and both click URLs STORE + "pony.game".
     */
    private static String creative(String name, int rank, int frequency) {
        return "{\"uuid\":\"" + name + "\",\"type\":\"vitial\",\"rank\":" + rank + ",\"bundleId\":\"" + name
                + "\",\"frequency\":" + frequency + ",\"imageUrl\":\"" + HOST + "ocean_salon.png\",\"videoUrl\":\""
                + HOST + (name.startsWith("pony") ? "pony_care" : "ocean_salon") + ".mp4\",\"imageClickUrl\":\"" + STORE + name
                + "\",\"videoClickUrl\":\"" + STORE + name + "\"}";
    }

    /**
     * Joins the creatives into an apps array and parses the result as a PromoAdRemoteConfig.
     */
    private static PromoAdRemoteConfig apps(String... creatives) {
        return AppUtils.fromJson("{\"apps\":[" + String.join(",", creatives) + "]}", PromoAdRemoteConfig.class);
    }

    /**
     * Registers the package with Robolectric's shadow package manager, so that app counts as
     * installed on the device.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The local path an asset URL downloads to: APP_FILES_DIR, then the URL's MD5 value followed
     * by the extension that getFileExtFromUrl returns.
     */
    private static File assetFile(String url) {
        return new File(BaseInternalManager.APP_FILES_DIR, MD5Util.getValueEncodeByMD5(url) + AppUtils.getFileExtFromUrl(url));
    }

    /**
     * Returns the first unit in list order whose vendor is DFP_CUSTOM_PROMO, and fails the test if
     * there is none.
     */
    private static MkFullScreenAd promoUnit(List<MkFullScreenAd> units) {
        for (MkFullScreenAd unit : units) {
            if (unit.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                return unit;
            }
        }
        throw new AssertionError("no DFP_CUSTOM_PROMO unit in " + units.size() + " units");
    }

    /** Sets up one full-screen type with a no-fill vendor id, the vitial config appending the promo id. */
    private MkFullScreenAd startPromo(String idsKey, String noFillId, int mask, List<MkFullScreenAd> units) {
        // Only the one vendor id is configured; the promo unit comes from the vitial config the
        // caller set before this call.
        ads.setRemoteConfig(AppUtils.fromJson("{\"" + idsKey + "\":\"" + noFillId + "\"}", AdsRemoteConfig.class));
        ads.setup(mask, false);
        ads.preload();
        // An empty list selects the rewarded units, read here after setup has run.
        MkFullScreenAd unit = promoUnit(units.isEmpty() ? MkMultipleRewards.getInstance().getAdItemList() : units);
        assertEquals(VITIAL_ID, unit.getAdUnitId());
        // The wait covers downloading the current creative's image and video from the local
        // server.
        assertTrue("promo assets downloaded", AppDriver.until(unit::isLoaded, 8000));
        return unit;
    }

    private DfpCustomCrossVideoInterstitialActivity shownWindow() {
        // Waits for at least one started activity, then takes the latest one as the promo window.
        assertTrue(AppDriver.until(() -> !AppDriver.STARTED.isEmpty(), 2000));
        return (DfpCustomCrossVideoInterstitialActivity) AppDriver.STARTED.get(AppDriver.STARTED.size() - 1).get();
    }

    /** Waits until the finished window has been taken down (the driver destroys it). */
    private static void endWindow() {
        // Takes the latest started activity, which the close clicks made before this call should
        // end.
        Activity window = AppDriver.STARTED.get(AppDriver.STARTED.size() - 1).get();
        assertTrue(AppDriver.until(window::isDestroyed, 2000));
    }

    private static boolean shown(Activity a, int id) {
        // True only for VISIBLE; both INVISIBLE and GONE count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean logged(String text) {
        return logCount(text) > 0;
    }

    /**
     * Counts every ShadowLog entry so far whose message contains the text anywhere.
     */
    private static int logCount(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** Sets up and preloads the house ads with a no-fill AdMob id, so the promo unit is the one that loads. */
    private void startHouse() {
        // Unlike startPromo, this neither checks the promo unit nor waits for it to load.
        ads.setRemoteConfig(AppUtils.fromJson("{\"phoneHouseInterstitialIds\":\"ADMOB-ca-app-pub-1/301\"}", AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_HOUSE_INTERSITIAL, false);
        ads.preload();
    }

    /** Creatives parsed and cached, installed and own-app ones dropped, assets downloaded. */
    @Test
    public void vitialConfigLoadsHouseAdWithDownloadedAssets() {
        // installed.game is registered before the config is read, so its creative can be flagged
        // appInstalled.
        install("installed.game");
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // Three creatives: a plain one, one for an installed package, and one at rank 2 for this
        // app's own package.
        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 2), creative("installed.game", 1, 2),
                creative(self, 2, 2)));
        startPromo("phoneHouseInterstitialIds", "ADMOB-ca-app-pub-1/301", AdsManager.AD_HOUSE_INTERSITIAL,
                MkMultipleHouseInterstitials.getInstance().getAdItemList());

        assertTrue(assetFile(HOST + "ocean_salon.png").length() > 0);
        assertTrue(assetFile(HOST + "ocean_salon.mp4").length() > 0);
        String cached = BaseInternalManager.getLocalValueFromFile(VITIAL_ID);
        assertTrue(cached.contains("\"ocean.game\""));
        // The installed creative stays in the cache, flagged rather than removed.
        assertTrue(cached.contains("\"appInstalled\":true"));
        assertFalse("own app dropped", cached.contains("\"" + self + "\""));
        assertNotNull("24 h cache stamp", BaseInternalManager.getLocalValueFromSP(VITIAL_ID + "_TIME"));
        // The current promo is ocean.game, not the installed creative of the same rank.
        assertEquals("ocean.game", PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(VITIAL_ID)
                .getCurrentDfpCustomPromo().getUuid());
        // The promo unit's load is reported under the interstitial loaded event.
        assertTrue("reported loaded", AppDriver.until(() -> FirebaseAnalytics.getLoggedEvents().contains("interstitial_ads_loaded"), 2000));
    }

    /** Video, close after the common-key delay, store, image page, close, next pick by rank. */
    @Test
    public void houseShowPlaysVideoThenImageClosesAndPicksNextRank() {
        // Both creatives have frequency 1, so after one show of ocean.game the tests expect the
        // pick to fall to pony.game at rank 2.
        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 1), creative("pony.game", 2, 1)));
        startPromo("phoneHouseInterstitialIds", "ADMOB-ca-app-pub-1/301", AdsManager.AD_HOUSE_INTERSITIAL,
                MkMultipleHouseInterstitials.getInstance().getAdItemList());
        // Also waits for the second creative's video, on top of the first creative's assets that
        // startPromo waited for.
        assertTrue(AppDriver.until(() -> assetFile(HOST + "pony_care.mp4").exists(), 5000));

        assertTrue(ads.showAd(AdType.AdTypeHouseInterstitialAds.getValue()));
        Activity window = shownWindow();
        assertTrue(shown(window, R.id.videoAdsContainer));
        // The close control starts hidden while the video plays.
        assertFalse(shown(window, R.id.close));
        assertTrue("countdown label", AppDriver.until(() -> shown(window, R.id.txtVideoCountDownTimer), 2000));
        // The 1 s delay comes from videoDelayTime "1" in the common key saved in setUp.
        assertTrue("close after 1 s, not the 4.5 or 10 s default", AppDriver.until(() -> shown(window, R.id.close), 3000));

        // With vitialClickVideoCloseBtnToStore set to "1", this close click opens the store page
        // of the creative on show and moves the window on to its image page.
        window.findViewById(R.id.close).performClick();
        assertTrue(AppDriver.until(() -> !AppDriver.OUTSIDE_INTENTS.isEmpty(), 2000));
        // The intent targets the store page for ocean.game, the rank-1 creative being shown.
        assertEquals(STORE + "ocean.game", AppDriver.OUTSIDE_INTENTS.get(0).getDataString());
        assertEquals(Intent.ACTION_VIEW, AppDriver.OUTSIDE_INTENTS.get(0).getAction());
        assertTrue("image page", AppDriver.until(() -> shown(window, R.id.staicAdsContainer), 2000));
        assertTrue("image drawn", AppDriver.until(() -> ((ImageView) window.findViewById(R.id.imageView)).getDrawable() != null, 2000));

        // Closing the image page ends the window, which sends the collapsed message.
        window.findViewById(R.id.imageClose).performClick();
        endWindow();
        assertTrue(AppDriver.until(() -> unity.contains("OnAdsCollapsed {\"ad_type\":\""
                + AdType.AdTypeHouseInterstitialAds.getValue() + "\"}"), 2000));
        // ocean.game's counter reaches its frequency of 1 here, and the next assertion expects the
        // rank-2 creative to be current.
        assertTrue("showed counter kept", AppDriver.until(() ->
                BaseInternalManager.getLocalValueFromFile(VITIAL_ID).contains("\"showedCounter\":1"), 2000));
        assertTrue("rank 2 next", AppDriver.until(() -> "pony.game".equals(PromoAdCreativeManager.getInstance()
                .getPromoAdCreativeByKey(VITIAL_ID).getCurrentDfpCustomPromo().getUuid()), 2000));
    }

    /** No id, no bean and missing files each end the window with cv_ads_show_exception. */
    @Test
    public void windowErrorExitsReportException() {
        // The same creative under a new name, with both URLs pointed at gone files that were never
        // downloaded.
        DfpCustomPromo missing = AppUtils.fromJson(creative("gone.game", 1, 1).replace("ocean_salon", "gone"),
                DfpCustomPromo.class);
        // Registered on the bridge, so the id gone.game finds a bean even though its assets are
        // missing.
        DfpCustomCrossAdBridge.getInstance().addNativeBean(new DfpCustomCrossBean("gone.game", null, missing));
        // Each pair holds the intent's id and the reason expected in the log: a null id, an id
        // with no bean, and a bean whose video and image files are absent.
        String[][] cases = {{null, "mUnitID_null"}, {"unknown", "NativeBean_null"}, {"gone.game", "Video_And_Image_Null"}};
        for (String[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DfpCustomCrossVideoInterstitialActivity.class);
            intent.putExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY, c[0]);
            // Built directly from the intent instead of through showAd, so the window meets each
            // bad input as it is created.
            Activity window = Robolectric.buildActivity(DfpCustomCrossVideoInterstitialActivity.class, intent).setup().get();
            // The event is checked through its log line, which prints the bundle with the reason
            // key.
            assertTrue(c[1], logged("cv_ads_show_exception Bundle[{reason=" + c[1] + "}]"));
            assertTrue(c[1], AppDriver.until(window::isFinishing, 2000));
        }
    }

    /** The rewarded list gets the promo id; the promo window rewards when it closes. */
    @Test
    public void rewardedPromoShowsAndRewards() {
        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 2)));
        // The rewarded config goes through startPromo's empty-list path.
        startPromo("phoneRewardedIds", "ADMOB-ca-app-pub-1/401", AdsManager.AD_REWARDED, new ArrayList<>());

        assertTrue(ads.showAd(AdType.AdTypeRewardedAds.getValue()));
        Activity window = shownWindow();
        // Same flow as the house window: the close appears after the video delay, then the image
        // page shows, then its own close ends the window.
        assertTrue(AppDriver.until(() -> shown(window, R.id.close), 3000));
        window.findViewById(R.id.close).performClick();
        assertTrue(AppDriver.until(() -> shown(window, R.id.staicAdsContainer), 2000));
        window.findViewById(R.id.imageClose).performClick();
        endWindow();
        // The reward message names the promo unit id as item_name, with amount 1 and no skip.
        assertTrue(AppDriver.until(() -> unity.contains("OnRewarded {\"item_name\":\"" + VITIAL_ID
                + "\",\"amount\":\"1\",\"isskipped\":\"0\"}"), 2000));
    }

    /** A promo preload while the vitial config is missing leaves the next preload free to run. */
    @Test
    public void promoPreloadWithoutConfigDoesNotBlockTheNext() {
        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 2)));
        startHouse();
        // The unit exists once setup has run, while its preload is still queued.
        MkFullScreenAd unit = promoUnit(MkMultipleHouseInterstitials.getInstance().getAdItemList());
        ads.setVitialRemoteConfig(null);   // before the queued preload runs
        // Gives the queued preload time to run and find no config, so the unit must stay unloaded.
        AppDriver.pump(500);
        assertFalse(unit.isLoaded());

        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 2)));
        // preload returns true, so the run that failed without a config did not block a new one.
        assertTrue(unit.preload("config back"));
        assertTrue(AppDriver.until(unit::isLoaded, 8000));
    }

    /** A new house ad manager reads the vitial config again, as after a restart. */
    private void reloadPromo(PromoAdRemoteConfig config) throws Exception {
        // Taken before the reload, so only log lines written afterwards are counted.
        int handled = logCount("mDfpCustomPromoMap size");
        // Destroying the manager and resetting the creative-manager singleton makes the next setup
        // read the cache and config afresh.
        AdsManager.destroy();
        resetSingleton(PromoAdCreativeManager.class);
        ads = AdsManager.getInstance();
        ads.setVitialRemoteConfig(config);
        startHouse();
        // A new mDfpCustomPromoMap size log line marks that this round's creatives have been
        // handled.
        assertTrue("creatives handled", AppDriver.until(() -> logCount("mDfpCustomPromoMap size") > handled, 4000));
    }

    /** Within 24 h a new config is merged into a cache that holds no list. */
    @Test
    public void cacheWithoutListMergesNewConfig() throws Exception {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // The first round writes the cache and its time stamp.
        reloadPromo(apps(creative(self, 1, 2)));   // only the own app: the cache holds no list
        reloadPromo(apps(creative(self, 1, 2)));   // the same empty key set within 24 h
        // The third round brings a different key set, and the merge has to pick it up.
        reloadPromo(apps(creative("ocean.game", 1, 2)));
        assertTrue(BaseInternalManager.getLocalValueFromFile(VITIAL_ID).contains("\"ocean.game\""));
    }

    /** An item without a video URL fails, and the batch goes on to the next one. */
    @Test
    public void itemWithoutVideoUrlDoesNotStopTheBatch() {
        // Empties only ocean.game's video URL; its image URL stays.
        String noVideo = creative("ocean.game", 1, 2).replace(HOST + "ocean_salon.mp4", "");
        ads.setVitialRemoteConfig(apps(noVideo, creative("pony.game", 2, 2)));
        startPromo("phoneHouseInterstitialIds", "ADMOB-ca-app-pub-1/301", AdsManager.AD_HOUSE_INTERSITIAL,
                MkMultipleHouseInterstitials.getInstance().getAdItemList());
        // pony.game's video still arrives, so the failed first item did not end the batch.
        assertTrue(AppDriver.until(() -> assetFile(HOST + "pony_care.mp4").length() > 0, 5000));
    }

    /** Assets that keep failing are retried once at once, then only every 60 s. */
    @Test
    public void failingAssetsRunOneRetryChain() {
        // Only the image URL changes, to missing.png, which is expected to fail on every attempt.
        ads.setVitialRemoteConfig(apps(creative("ocean.game", 1, 2).replace("ocean_salon.png", "missing.png")));
        startHouse();
        // Four attempts in the batch, four in the retry that follows at once, then quiet.
        assertTrue(AppDriver.until(() -> count("moki_vitial_image_download_start") >= 8, 6000));
        // Three more seconds bring no new attempt, because the next retry comes only after 60 s.
        AppDriver.pump(3000);
        assertEquals(8, count("moki_vitial_image_download_start"));
    }

    /**
     * Counts Firebase events by exact name, unlike logCount, which matches text inside log
     * messages.
     */
    private static int count(String event) {
        return Collections.frequency(FirebaseAnalytics.getLoggedEvents(), event);
    }

    /** The promo banner shows the downloaded image in the strip; a tap opens its store page. */
    @Test
    public void promoBannerShowsImageAndOpensStore() {
        // A banner creative carries a gifUrl image and a click URL but no video.
        ads.setVitialBannerRemoteConfig(AppUtils.fromJson("{\"apps\":[{\"uuid\":\"b\",\"type\":\"banner\",\"rank\":1,"
                + "\"bundleId\":\"ocean.game\",\"frequency\":5,\"gifUrl\":\"" + HOST + "ocean_banner.png\","
                + "\"imageClickUrl\":\"" + STORE + "ocean.game\"}]}", PromoAdRemoteConfig.class));
        // The banner vendor id /1/nofill fails, so the promo banner is what fills the slot.
        ads.setRemoteConfig(AppUtils.fromJson("{\"phoneBannerIds\":\"DFP-/1/nofill\"}", AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_BANNER, false);
        ads.preload();
        assertTrue(AppDriver.until(() -> MkMultipleBanners.getInstance().isLoad(), 8000));
        assertTrue(ads.showAd(AdType.AdTypeBannerAds.getValue()));

        // A one-slot array, so the lambda below can store the view it finds.
        ImageView[] banner = new ImageView[1];
        assertTrue(AppDriver.until(() -> (banner[0] = findImage(main.get().getWindow().getDecorView())) != null, 2000));
        assertEquals(320, ((BitmapDrawable) banner[0].getDrawable()).getBitmap().getWidth());
        banner[0].performClick();
        assertTrue(AppDriver.until(() -> !AppDriver.OUTSIDE_INTENTS.isEmpty(), 2000));
        assertEquals(STORE + "ocean.game", AppDriver.OUTSIDE_INTENTS.get(0).getDataString());
        assertTrue(unity.contains("OnAdsClicked {\"ad_type\":\"" + AdType.AdTypeBannerAds.getValue() + "\"}"));
    }

    /**
     * Depth-first search in child order for the first shown ImageView that holds a BitmapDrawable;
     * returns null when there is none.
     */
    private static ImageView findImage(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
