/*
 * Drives interstitial, house interstitial and rewarded ads end to end under Robolectric. Each test
 * feeds AdsManager a JSON remote config of prefixed unit ids, sets up and preloads one ad type,
 * then waits on unit state, Firebase events and the messages the Unity listener records. setUp
 * resets the static BaseApplication flags and the double-call guard, because both outlive a test.
 * tearDown destroys the AdsManager, MkSDK and CustomActivityManager singletons and clears the
 * gma.* system properties that steer no-fill and reward timing. Within a test the show, close and
 * reload steps must run in order, since each waits on events the step before produced.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.ads.listener.AdsListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.google.firebase.analytics.FirebaseAnalytics;

import mermaid.life.games.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Interstitial, house and rewarded ads through AdsManager and MkFullScreenAd. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {

    /**
     * Integer ad-type codes, passed to showAd and also embedded in the expected ad_type field of
     * the Unity messages.
     */
    private static final int INTER = AdType.AdTypeInterstitialAds.getValue();
    private static final int HOUSE = AdType.AdTypeHouseInterstitialAds.getValue();
    private static final int REWARD = AdType.AdTypeRewardedAds.getValue();

    private ActivityController<Activity> main;
    private AdsManager ads;
    /**
     * Synchronized because ad callbacks may append from other threads while the test thread polls
     * it with contains.
     */
    private final List<String> unity = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // MkSDK is built first with remote config off, so only the config each test passes to
        // setRemoteConfig decides the ad units.
        new MkSDK.Builder(RuntimeEnvironment.getApplication()).enableRemoteConfig(false).build();
        main = Robolectric.buildActivity(Activity.class).setup();
        AdsMsg.enableAdsEvent();
        FirebaseAnalytics.clearLoggedEvents();
        // These flags are static and would otherwise carry a showing ad or a click over from an
        // earlier test.
        BaseApplication.isFullScreenAdShowing = false;
        BaseApplication.bClickedFullScreenAd = false;
        BaseApplication.mGameEventParamsWrapper = null;
        // Without this, a show in this test could fall inside the 2 s guard of the previous test's
        // show and be refused.
        allowNextShow();
        ads = AdsManager.getInstance();
        // Each message is stored as "method json"; escaped slashes are turned back into plain
        // ones, so expected strings can hold ids such as ca-app-pub-1/201 as written.
        ads.setUnityMsgLister((obj, method, json) -> unity.add(method + " " + json.replace("\\/", "/")));
    }

    @After
    public void tearDown() {
        AdsManager.destroy();
        MkSDK.destroy();
        CustomActivityManager.destroy();
        System.clearProperty("gma.nofill");
        System.clearProperty("gma.reward.ms");
    }

    /** Forgets the last show call, so the 2 s double-call guard lets the next one through. */
    private static void allowNextShow() throws Exception {
        // Writes the private static field by reflection; a time of 0 makes the last call look long
        // past.
        Field f = CheckDoubleClickOrCall.class.getDeclaredField("sLastCallTime");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }

    /**
     * The config must be set before setup, and setup must run before preload3rdPartAd, because
     * setup builds the units from the config.
     */
    private void start(String configJson, int mask, int type) {
        ads.setRemoteConfig(AppUtils.fromJson(configJson, AdsRemoteConfig.class));
        ads.setup(mask, false);
        ads.preload3rdPartAd(type);
    }

    /**
     * List order follows the comma-separated ids in the config, so index 0 is the first id.
     */
    private static List<MkFullScreenAd> interstitials() {
        return MkMultipleInterstitials.getInstance().getAdItemList();
    }

    private void pressClose() {
        // Searches the main activity's window for a view whose text is Close, and fails the test
        // if none is found.
        View close = AppDriver.findByText(main.get().getWindow().getDecorView(), "Close");
        assertNotNull("no Close control on screen", close);
        close.performClick();
    }

    private boolean heard(String message) {
        // Polls for up to 2 s, since Unity messages arrive asynchronously after a show or close.
        return AppDriver.until(() -> unity.contains(message), 2000);
    }

    private static boolean logged(String event) {
        return FirebaseAnalytics.getLoggedEvents().contains(event);
    }

    private static int count(String event) {
        return Collections.frequency(FirebaseAnalytics.getLoggedEvents(), event);
    }

    /** ADMOB and DFP units load; a show with the game's parameters opens, closes, reloads. */
    @Test
    public void interstitialShowsWithInfoClosesAndReloads() throws Exception {
        // Two units, ADMOB first and DFP second; both are expected to fill.
        start("{\"phoneInterstitialIds\":\"ADMOB-ca-app-pub-1/201,DFP-/1/inter\"}", AdsManager.AD_INTERSTITIAL, INTER);
        assertTrue(AppDriver.until(() -> interstitials().get(0).isLoaded() && interstitials().get(1).isLoaded(), 3000));
        // Each unit logs one loaded event, so the count is 2 before any show.
        assertEquals(2, count("interstitial_ads_loaded"));

        HashMap<String, String> params = new HashMap<>();
        params.put("placement", "level_end");
        assertTrue(ads.showAdWithInfo(INTER, params));
        // The expected ad_id is the ADMOB id without its prefix, the first unit in the list.
        assertTrue(heard("OnAdsExpanded {\"ad_type\":\"" + INTER + "\",\"ad_id\":\"ca-app-pub-1/201\"}"));
        assertTrue(BaseApplication.isFullScreenAdShowing);
        assertTrue(logged("interstitial_ads_showed") && logged("ads_showed"));
        // allowNextShow was not called, so this call lands inside the 2 s guard and returns false
        // even though the DFP unit is still loaded.
        assertFalse("second show within 2 s", ads.showAd(INTER));

        pressClose();
        assertTrue(heard("OnAdsCollapsed {\"ad_type\":\"" + INTER + "\"}"));
        assertFalse(BaseApplication.isFullScreenAdShowing);
        assertTrue(logged("interstitial_ads_closed") && logged("ads_closed"));
        // The parameters given to showAdWithInfo are still held after the close rather than
        // cleared with it.
        assertEquals("level_end", BaseApplication.mGameEventParamsWrapper.getString("placement"));
        // The 2 loads at start plus 1 reload of the closed unit gives 3.
        assertTrue(AppDriver.until(() -> count("interstitial_ads_loaded") == 3, 2000));

        ads.interruptAds();
        allowNextShow();
        // The guard was cleared just before, so this refusal comes from the interrupt alone.
        assertFalse("show while interrupted", ads.showAd(INTER));
        ads.recoveryAds();
        allowNextShow();
        assertTrue(ads.showAd(INTER));
    }

    /** Closing after the reward rewards the unit; closing before it reports a skip. */
    @Test
    public void rewardedGivesRewardOnlyAfterTheRewardTime() throws Exception {
        // Reward time of 300 ms: pumping 600 ms before closing passes it, pumping 100 ms does not.
        System.setProperty("gma.reward.ms", "300");
        start("{\"phoneRewardedIds\":\"ADMOB-ca-app-pub-1/401\"}", AdsManager.AD_REWARDED, REWARD);
        MkFullScreenAd unit = MkMultipleRewards.getInstance().getAdItemList().get(0);
        assertTrue(AppDriver.until(unit::isLoaded, 2000));

        assertTrue(ads.showAd(REWARD));
        AppDriver.pump(600);
        pressClose();
        // Amount 1 and isskipped 0, because the close came after 600 ms, past the 300 ms reward
        // time.
        assertTrue(heard("OnRewarded {\"item_name\":\"ca-app-pub-1/401\",\"amount\":\"1\",\"isskipped\":\"0\"}"));

        // The unit must reload after the close before it can be shown a second time.
        assertTrue(AppDriver.until(unit::isLoaded, 2000));
        allowNextShow();
        assertTrue(ads.showAd(REWARD));
        AppDriver.pump(100);
        pressClose();
        // The close came at 100 ms, before the 300 ms reward time, so amount is 0 and isskipped is
        // 1.
        assertTrue(heard("OnRewarded {\"item_name\":\"ca-app-pub-1/401\",\"amount\":\"0\",\"isskipped\":\"1\"}"));
    }

    /** House ads with plain vendor ids, loaded by preload(), shown and closed. */
    @Test
    public void houseInterstitialShowsAndCloses() {
        ads.setRemoteConfig(AppUtils.fromJson("{\"phoneHouseInterstitialIds\":\"ADMOB-ca-app-pub-1/301,DFP-/1/house\"}",
                AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_HOUSE_INTERSITIAL, false);
        // Here the house units are loaded through preload() rather than preload3rdPartAd.
        ads.preload();
        // House units report under the interstitial_ads_loaded event, one event per unit.
        assertTrue(AppDriver.until(() -> count("interstitial_ads_loaded") == 2, 3000));

        assertTrue(ads.showAd(HOUSE));
        assertTrue(heard("OnAdsExpanded {\"ad_type\":\"" + HOUSE + "\",\"ad_id\":\"ca-app-pub-1/301\"}"));
        pressClose();
        assertTrue(heard("OnAdsCollapsed {\"ad_type\":\"" + HOUSE + "\"}"));
        // The 2 initial loads plus the reload of the shown unit gives 3.
        assertTrue(AppDriver.until(() -> count("interstitial_ads_loaded") == 3, 2000));

        // AdsManager.destroy() also ends the house ads, so a new set-up starts from scratch.
        AdsManager.destroy();
        assertFalse(HouseInterstitialAds.getInstance().isInited());
    }

    /** A no-fill unit reports NETWORK_NO_FILL, joins queue 1, and the queue timer retries it. */
    @Test
    public void noFillJoinsQueueAndIsRequestedAgain() throws Exception {
        // Makes requests for the DFP unit /1/nofill fail with no fill.
        System.setProperty("gma.nofill", "/1/nofill");
        List<AdsErrorCode> failures = Collections.synchronizedList(new ArrayList<>());
        // Index 1 puts the only unit in queue 1; timer and interval values of 1 keep the retry
        // within the 3 s wait below.
        ads.setRemoteConfig(AppUtils.fromJson("{\"phoneInterstitialIds\":\"DFP-/1/nofill\",\"normalInterstitialInQ1Indexs\":[1],"
                + "\"interstitalQueueTimer1\":1,\"interstitalQueueTimer2\":1,\"requestTimeInterval\":1}", AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_INTERSTITIAL, false);
        // The listener is set between setup and preload, so the first load failure is recorded.
        InterstitialAds.getInstance().setAdsListener(new Recorder(failures));
        ads.preload3rdPartAd(INTER);

        assertTrue(AppDriver.until(() -> !failures.isEmpty(), 2000));
        assertEquals(AdsErrorCode.NETWORK_NO_FILL, failures.get(0));
        MkFullScreenAd unit = interstitials().get(0);
        assertTrue(ads.checkContainedInQueue(unit, 1));
        allowNextShow();
        // The guard is cleared, so false here means no unit is loaded; the failed show is also
        // logged as an event.
        assertFalse("show with nothing loaded", ads.showAd(INTER));
        assertTrue(logged("interstitial_ads_show_failed"));
        // At least 2 failures means the first load plus at least one queue-timer retry.
        assertTrue("retried by the queue timer", AppDriver.until(() -> count("interstitial_ads_load_failed") >= 2, 3000));
    }

    /** A queued unit that loads by another route leaves its queue instead of blocking it. */
    @Test
    public void queuedUnitLoadedByAnotherRouteLeavesTheQueue() {
        System.setProperty("gma.nofill", "/1/later");
        // Queue timers of 60 keep the queue from retrying within this test's waits.
        start("{\"phoneInterstitialIds\":\"DFP-/1/later\",\"normalInterstitialInQ1Indexs\":[1],\"interstitalQueueTimer1\":60,\"interstitalQueueTimer2\":60}",
                AdsManager.AD_INTERSTITIAL, INTER);
        assertTrue(AppDriver.until(() -> count("interstitial_ads_load_failed") == 1, 2000));
        MkFullScreenAd unit = interstitials().get(0);
        assertTrue(ads.checkContainedInQueue(unit, 1));

        // Clearing the property lets the next request for /1/later fill.
        System.clearProperty("gma.nofill");
        ads.interruptAds();
        // With both queue timers at 60, the new request within the 2 s wait follows this interrupt
        // and recovery.
        ads.recoveryAds();
        assertTrue(AppDriver.until(unit::isLoaded, 2000));
        // Once loaded, the unit must no longer be in queue 1.
        assertFalse(ads.checkContainedInQueue(unit, 1));
    }

    /** A UNITY- unit is served by the manifest's plugin class, loaded and shown through it. */
    @Test
    public void pluginUnitLoadsShowsAndRewards() {
        // The ad_id and item_name in the messages below are the id after the UNITY- prefix.
        start("{\"phoneRewardedIds\":\"UNITY-Rewarded_Test\"}", AdsManager.AD_REWARDED, REWARD);
        MkFullScreenAd unit = MkMultipleRewards.getInstance().getAdItemList().get(0);
        assertTrue(AppDriver.until(unit::isLoaded, 2000));
        assertTrue(logged("reward_ads_loaded"));

        assertTrue(ads.showAd(REWARD));
        assertTrue(heard("OnAdsExpanded {\"ad_type\":\"" + REWARD + "\",\"ad_id\":\"Rewarded_Test\"}"));
        pressClose();
        assertTrue(heard("OnRewarded {\"item_name\":\"Rewarded_Test\",\"amount\":\"1\",\"isskipped\":\"0\"}"));
        // The plugin unit reloads after the rewarded close, as the vendor units do.
        assertTrue(AppDriver.until(unit::isLoaded, 2000));
    }

    /** A click that leaves the app, then the main activity resuming, sends the back-to-game event. */
    @Test
    public void backToGameAfterClickOutOfApp() {
        start("{\"phoneInterstitialIds\":\"DFP-/1/click\"}", AdsManager.AD_INTERSTITIAL, INTER);
        MkFullScreenAd unit = interstitials().get(0);
        assertTrue(AppDriver.until(unit::isLoaded, 2000));
        HashMap<String, String> params = new HashMap<>();
        params.put("placement", "shop");
        assertTrue(ads.showAdWithInfo(INTER, params));
        assertTrue(AppDriver.until(() -> BaseApplication.isFullScreenAdShowing, 2000));

        // The creative's "click" app event opens the store.
        unit.onAppEvent("click", "https://play.google.com/store/apps/details?id=pony.care.game");
        // The app event alone is enough to mark the full-screen ad as clicked.
        assertTrue(BaseApplication.bClickedFullScreenAd);
        // Pausing and stopping the main activity stands for the user leaving the app for the
        // store.
        main.pause().stop();
        pressClose();
        // A close while the main activity is stopped does not send the event yet.
        assertFalse(logged("back_to_game_after_ads_out_app"));
        main.restart().resume();
        // The event is sent when the main activity resumes, and the click flag is reset at that
        // point.
        assertTrue(logged("back_to_game_after_ads_out_app"));
        assertFalse(BaseApplication.bClickedFullScreenAd);
    }

    /**
     * Records only the error codes from onAdsFailed, in arrival order; the other callbacks are
     * ignored.
     */
    private static class Recorder implements AdsListener {
        private final List<AdsErrorCode> failures;

        Recorder(List<AdsErrorCode> failures) {
            this.failures = failures;
        }

        @Override
        public void onAdsLoaded(AdType type) {
        }

        @Override
        public void onAdsFailed(AdType type, AdsErrorCode errorCode) {
            failures.add(errorCode);
        }

        @Override
        public void onAdsClicked(AdType type) {
        }

        @Override
        public void onAdsExpanded(AdType type) {
        }

        @Override
        public void onAdsCollapsed(AdType type) {
        }
    }
}
