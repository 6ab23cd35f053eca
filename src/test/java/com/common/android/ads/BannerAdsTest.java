/*
 * Robolectric tests that drive banner ads through AdsManager. They cover set-up from a remote
 * config, the strip's place in the top activity, rotation between units, clicks, refreshes, retry
 * queues for failed units, and pause and background behaviour. setUp builds MkSDK and a resumed
 * host activity and records Unity listener calls. Each test then configures banners and waits with
 * AppDriver.until or pump. The gma.nofill property names the DFP units that fail while it is set.
 * Tests clear it so that retries succeed.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.platform.multiple.MkBannerAd;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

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
import java.util.List;

/** Ads set-up, the banner strip and the request queues, driven through AdsManager. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    /**
     * AdsManager calls take the int value of the banner AdType.
     */
    private static final int BANNER = AdType.AdTypeBannerAds.getValue();
    /**
     * The FILL ids load. Their ids without the ADMOB- prefix are what getAdid returns, for example
     * "ca-app-pub-1/101".
     */
    private static final String FILL1 = "ADMOB-ca-app-pub-1/101";
    private static final String FILL2 = "ADMOB-ca-app-pub-1/102";
    /**
     * The ids after the DFP- prefix match the entries set in gma.nofill, so these units fail while
     * the property is set.
     */
    private static final String NOFILL_A = "DFP-/1/nofill_a";
    private static final String NOFILL_B = "DFP-/1/nofill_b";

    private ActivityController<Activity> host;
    private AdsManager ads;
    /**
     * Each Unity callback is stored as "method json", for example "OnAdsClicked {...}", for
     * contains checks.
     */
    private final List<String> unityMessages = new ArrayList<>();

    @Before
    public void setUp() {
        // CustomActivityManager is reset and given the application before any activity is built,
        // so it tracks the host as top activity and follows its background state.
        CustomActivityManager.destroy();
        CustomActivityManager.getInstance().setApplication(RuntimeEnvironment.getApplication());
        System.setProperty("gma.nofill", "/1/nofill_a,/1/nofill_b");
        new MkSDK.Builder(RuntimeEnvironment.getApplication()).setApplication(RuntimeEnvironment.getApplication())
                .enableRemoteConfig(false).build();
        host = Robolectric.buildActivity(Activity.class).setup();
        ads = AdsManager.getInstance();
        ads.setUnityMsgLister((obj, method, json) -> unityMessages.add(method + " " + json));
    }

    @After
    public void tearDown() {
        AdsManager.destroy();
        MkSDK.destroy();
        System.clearProperty("gma.nofill");
        CustomActivityManager.destroy();
    }

    /** A remote config with these banner ids, queue 1 = positions 1 and 2, 1 s queue timers. */
    private static AdsRemoteConfig config(String bannerIds, int refreshSeconds, String extra) {
        // All timers are in seconds, and extra is spliced in raw before the closing brace, so it
        // must be empty or start with a comma. In these tests the unit at list index 1 lands in
        // queue 1 and the one at index 2 in queue 2.
        return AppUtils.fromJson("{\"phoneBannerIds\":\"" + bannerIds + "\",\"inQ1BannerIndexs\":[1,2],"
                + "\"bannerQueueTimer1\":1,\"bannerQueueTimer2\":1,\"requestTimeInterval\":1,"
                + "\"bannerRefreshTimer\":" + refreshSeconds + extra + "}", AdsRemoteConfig.class);
    }

    /** Sets banners up from the config and asks for the third-party banners, as the game does. */
    private void start(String bannerIds, int refreshSeconds) {
        ads.setRemoteConfig(config(bannerIds, refreshSeconds, ""));
        ads.setup(AdsManager.AD_BANNER, false);
        // Units are only requested after setup has built them from the config set just before.
        ads.notifyToPreloadAds();
    }

    private static MkMultipleBanners banners() {
        // With AD_BANNER set up from the config, BannerAds holds an MkMultipleBanners, so the cast
        // holds.
        return (MkMultipleBanners) BannerAds.getInstance().mBanner;
    }

    @SuppressWarnings("unchecked")
    private static List<MkBannerAd> units() throws Exception {
        // mContainer is private, so it is read by reflection. Its units follow the order of
        // phoneBannerIds, which the index-based tests rely on.
        Field f = MkMultipleBanners.class.getDeclaredField("mContainer");
        f.setAccessible(true);
        return (List<MkBannerAd>) f.get(banners());
    }

    private void showLoadedStrip() {
        // Waits up to 3 s for a loaded unit, then shows and waits up to 1 s for the strip to
        // report showing.
        assertTrue(AppDriver.until(() -> banners().isLoad(), 3000));
        assertTrue(ads.showAd(BANNER));
        assertTrue(AppDriver.until(ads::isBannerShowing, 1000));
    }

    private String adId() {
        return ads.getAdid(BANNER);
    }

    /** Setup marks only the masked types; preload levels load what they name; ids answer. */
    @Test
    public void setupPreloadsAndIds() {
        // Interstitial ids are configured but only the banner bit is set up, so only BannerAds
        // becomes initialised.
        ads.setRemoteConfig(config(FILL1 + "," + FILL2, 60, ",\"phoneInterstitialIds\":\"" + FILL2 + "\""));
        ads.setup(AdsManager.AD_BANNER, false);
        assertTrue(BannerAds.getInstance().isInited());
        assertFalse(InterstitialAds.getInstance().isInited());

        ads.preload(); // level 1: promo banners only, and there are none
        AppDriver.pump(1200);
        assertFalse(banners().isLoad());
        // Asking for the third-party banner explicitly makes the ADMOB units load.
        ads.preload3rdPartAd(BANNER);
        showLoadedStrip();

        assertEquals("ca-app-pub-1/101", adId());
        // With 101 shown, isAdIdRepeat is true for the other configured id 102 and false for the
        // shown 101.
        assertTrue(ads.isAdIdRepeat("ca-app-pub-1/102"));
        assertFalse(ads.isAdIdRepeat("ca-app-pub-1/101"));

        ads.removeAd(BANNER);
        // The refresh destroys the old unit; the new one shows at the next turn (1 s in the new config).
        ads.setRemoteConfig(config(FILL2, 1, ""));
        ads.refreshAll();
        assertTrue(ads.showAd(BANNER));
        // The new 1-s refresh lets 102 appear within the 3 s allowed.
        assertTrue(AppDriver.until(() -> "ca-app-pub-1/102".equals(adId()), 3000));
    }

    /** The strip sits at the bottom of the top activity, rotates, and removal collapses it. */
    @Test
    public void stripShowsRotatesAndIsRemoved() {
        // A 1-s refresh makes rotation observable within the test's wait.
        start(FILL1 + "," + FILL2, 1);
        showLoadedStrip();
        View strip = banners().getAdView();
        // The strip is added straight to the activity's content frame, bottom-centred by default.
        assertSame(host.get().findViewById(android.R.id.content), strip.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) strip.getLayoutParams()).gravity);
        assertTrue(unityMessages.contains("OnAdsExpanded {\"ad_type\":\"" + BANNER + "\"}"));

        String first = adId();
        // Waits up to 2.5 s for a non-empty id different from the first, so it proves a turn to
        // the second unit.
        assertTrue(AppDriver.until(() -> !adId().isEmpty() && !first.equals(adId()), 2500));

        ads.removeAd(BANNER);
        // Removal takes effect after a short pump. Then the strip is detached and Unity hears
        // OnAdsCollapsed.
        AppDriver.pump(100);
        assertNull(strip.getParent());
        assertFalse(ads.isBannerShowing());
        assertTrue(unityMessages.contains("OnAdsCollapsed {\"ad_type\":\"" + BANNER + "\"}"));
    }

    /** Position calls move the strip, its size is reported, and the refresh interval holds. */
    @Test
    public void stripPlacementSizeAndRefreshInterval() {
        // A 60-s refresh keeps rotation from running during the placement checks.
        start(FILL1 + "," + FILL2, 60);
        showLoadedStrip();
        View strip = banners().getAdView();

        ads.setBannerPosition(BANNER, BannerAds.LAYOUT_TOP);
        AppDriver.pump(100);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) strip.getLayoutParams()).gravity);
        // XY placement sets left and top margins in the strip's FrameLayout params, and
        // setBannerPositionY changes only the top margin.
        ads.setBannerPositionXY(10, 20);
        AppDriver.pump(100);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) strip.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        ads.setBannerPositionY(30);
        AppDriver.pump(100);
        assertEquals(30, ((FrameLayout.LayoutParams) strip.getLayoutParams()).topMargin);

        ViewGroup content = host.get().findViewById(android.R.id.content);
        assertEquals(content.getWidth(), ads.getAdBannerWidth(BANNER));
        float density = strip.getResources().getDisplayMetrics().density;
        // The reported height is 50 dp in pixels, for example 50 at density 1.0 and 100 at density
        // 2.0. The width equals the content view's width.
        assertEquals((int) (50 * density), ads.getAdBannerHeight(BANNER));

        // 1 s from now on: two turns within 3 s, not only one shortened countdown.
        String first = adId();
        ads.setRefreshInterval(BANNER, 1);
        assertTrue(AppDriver.until(() -> !first.equals(adId()), 1800));
        assertTrue(AppDriver.until(() -> first.equals(adId()), 1800));
    }

    /** A click reaches the Unity listener and the strip moves on to the other banner. */
    @Test
    public void clickReportsAndMovesOn() throws Exception {
        start(FILL1 + "," + FILL2, 60);
        showLoadedStrip();
        MkBannerAd second = units().get(1);
        // The second unit must be loaded first, or the strip would have no other banner to move
        // to.
        assertTrue(AppDriver.until(second::isLoad, 2000));
        String clicked = adId();

        // The test creative is a view whose text is "Banner " plus the shown id. Clicking it must
        // produce OnAdsClicked for the banner type.
        View creative = AppDriver.findByText(banners().getAdView(), "Banner " + clicked);
        creative.performClick();
        assertTrue(unityMessages.contains("OnAdsClicked {\"ad_type\":\"" + BANNER + "\"}"));

        host.pause().resume(); // back from the advertiser's page
        AppDriver.pump(100);
        assertNotEquals(clicked, adId());
        assertTrue(ads.isBannerShowing());
    }

    /** A refresh after the strip turned to its second banner destroys the old units; turns go on. */
    @Test
    public void refreshWithFewerBannersAfterTurnsGoesOn() throws Exception {
        start(FILL1 + "," + FILL2, 1);
        showLoadedStrip();
        // Waits up to 2.5 s for the turn to the second unit, index 1, before refreshing.
        assertTrue(AppDriver.until(() -> "ca-app-pub-1/102".equals(adId()), 2500));
        MkBannerAd shown = units().get(1);
        assertTrue(shown.isShowing());

        ads.setRemoteConfig(config(FILL1, 1, ""));
        ads.refreshAll();
        assertFalse("old banner taken down", shown.isShowing());
        // 2.5 s of pumping spans two 1-s turns. The single remaining unit must then be the one
        // shown, with id 101.
        AppDriver.pump(2500);
        assertEquals(1, units().size());
        assertEquals("ca-app-pub-1/101", adId());
        assertTrue(units().get(0).isShowing());
    }

    /** Failed banners join queue 1 or 2 by the remote rule, and the queue timers retry them. */
    @Test
    public void failedBannersAreRetriedFromTheirQueues() throws Exception {
        // One filling unit and two failing ones at indexes 1 and 2, so the queue split can be
        // checked for both queues.
        start(FILL1 + "," + NOFILL_A + "," + NOFILL_B, 60);
        MkBannerAd a = units().get(1);
        MkBannerAd b = units().get(2);
        // Each failed unit is in exactly one queue: a in 1, b in 2.
        assertTrue(AppDriver.until(() -> ads.checkContainedInQueue(a, 1) && ads.checkContainedInQueue(b, 2), 4000));
        assertFalse(ads.checkContainedInQueue(a, 2));
        assertFalse(ads.checkContainedInQueue(b, 1));

        // With the property cleared, the 1-s queue timers retry both units. Each unit leaves its
        // queue once it loads.
        System.clearProperty("gma.nofill");
        assertTrue(AppDriver.until(() -> a.isLoad() && b.isLoad(), 3000));
        assertFalse(ads.checkContainedInQueue(a, 1) || ads.checkContainedInQueue(b, 2));
    }

    /** interruptAds stops queue requests and showing; recoveryAds starts them again. */
    @Test
    public void interruptStopsAndRecoveryRestarts() throws Exception {
        // The interruption happens only after a is already queued, so the queue's retry is what
        // stays paused.
        start(FILL1 + "," + NOFILL_A, 60);
        MkBannerAd a = units().get(1);
        assertTrue(AppDriver.until(() -> ads.checkContainedInQueue(a, 1), 4000));

        ads.interruptAds();
        System.clearProperty("gma.nofill");
        assertFalse(ads.showAd(BANNER));
        // 2.2 s spans two queue-timer periods, yet a is still not loaded because requests are
        // interrupted.
        AppDriver.pump(2200);
        assertFalse(a.isLoad());

        ads.recoveryAds();
        // After recovery the queued unit loads within 2 s and showAd succeeds again.
        assertTrue(AppDriver.until(a::isLoad, 2000));
        assertTrue(ads.showAd(BANNER));
    }

    /** Banners pause and resume with the host, and queued requests wait while in background. */
    @Test
    public void bannersFollowHostAndWaitInBackground() throws Exception {
        start(FILL1 + "," + NOFILL_A, 60);
        showLoadedStrip();
        MkBannerAd a = units().get(1);
        assertTrue(AppDriver.until(() -> ads.checkContainedInQueue(a, 1), 3000));

        // Pausing and stopping the only activity puts the app in background, and every unit
        // becomes inactive.
        host.pause().stop();
        assertTrue(CustomActivityManager.getInstance().isAppBackground());
        for (MkBannerAd unit : units()) {
            assertFalse(unit.isActive());
        }
        System.clearProperty("gma.nofill");
        // Even with fills possible again, 2.2 s passes without a load, and a stays in queue 1.
        AppDriver.pump(2200);
        assertFalse(a.isLoad());
        assertTrue(ads.checkContainedInQueue(a, 1));

        // Bringing the host back reactivates all units, and the queued retry then loads a within
        // 2.5 s.
        host.restart().resume();
        for (MkBannerAd unit : units()) {
            assertTrue(unit.isActive());
        }
        assertTrue(AppDriver.until(a::isLoad, 2500));
    }

    /** Once the host activity is gone, the next show places the strip in the new top activity. */
    @Test
    public void stripMovesToNewTopActivityAfterHostIsDestroyed() {
        start(FILL1, 60);
        showLoadedStrip();
        // The strip's host is destroyed, and the newly set-up activity becomes the top activity.
        host.pause().stop().destroy();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(ads.showAd(BANNER));
        AppDriver.pump(100);
        // After the next show, the strip's parent is the new activity's content view.
        assertSame(next.findViewById(android.R.id.content), banners().getAdView().getParent());
        assertTrue(ads.isBannerShowing());
    }
}
