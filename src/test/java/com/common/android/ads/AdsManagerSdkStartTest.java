/*
 * Robolectric tests of how AdsManager and MkSDK start Google Mobile Ads, the mediation and Amazon
 * APS initializers, rect ads and the Cocos2d-x JNI facades. setUp resets AdDFF and the MobileAds
 * configuration. tearDown clears, partly by reflection, every static singleton the tests reach, so
 * tests do not share state. Asynchronous starts are awaited with AppDriver.until. Stub initializer
 * records are counted relative to the size taken at the start of a test, because the record list
 * outlives tests.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.HouseInterstitialAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.platform.BaseRect;
import com.common.android.ads.platform.multiple.MkMultipleRects;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.base.monitor.MkMediationSDKsMonitor;
import com.common.android.utils.MkSDK;
import com.common.android.utils.amz.AmzApsUtil;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import localserver.LocalServer;
import mediation.stub.StubMediationSDKInitUtil;
import mermaid.life.games.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Mobile Ads start-up, mediation and APS SDKs, rect ads and the Cocos2d-x facades. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerSdkStartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops the cached AdDFF so each test reads the child-directed settings anew.
        field(AdDFF.class, "sInstance").set(null, null);
        // An empty RequestConfiguration has no test device ids, so mobileAdsConfigured starts
        // false in every test.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
    }

    @After
    public void tearDown() throws Exception {
        // Undoes every static the tests change. It destroys both SDK singletons, sets the platform
        // back to 1 (plain Android, as in the rect test), and clears the mediation monitor and the
        // APS holder. It also clears the instance field of all four JNI facades, so later
        // getInstance calls build new objects.
        MkSDK.destroy();
        AdsManager.destroy();
        AppPlateform.setPlateform(1);
        field(MkMediationSDKsMonitor.class, "sInstance").set(null, null);
        AmzApsUtil.setMediationSDKInitUtil(null);
        for (Class<?> jni : new Class<?>[]{BannerAdsJni.class, InterstitialAdsJni.class,
                HouseInterstitialAdsJni.class, RewardedAdsJni.class}) {
            field(jni, "instance").set(null, null);
        }
    }

    /**
     * getDeclaredField sees only fields declared on cls itself. Callers therefore name the
     * declaring class, for example BaseRect for adsListener rather than MkMultipleRects.
     */
    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The lookup uses the runtime class, so name must be declared there and not in a superclass.
     */
    private static Object read(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** MkSDK without remote config, privacy agreed, started on an activity. */
    private MkSDK startSdk(boolean debug) {
        // Remote config is off, so the start does not depend on a fetch. PrivacyAgreed is saved
        // before preProcess runs on the set-up activity.
        MkSDK sdk = new MkSDK.Builder(app).setApplication(app).enableRemoteConfig(false).debugMode(debug).build();
        BaseInternalManager.saveLocalValueToSP("PrivacyAgreed", "yes");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.preProcess(activity);
        return sdk;
    }

    private static boolean mobileAdsConfigured() {
        // The start is judged by its effect: only an applied configuration brings a non-empty test
        // device id list.
        return !MobileAds.getRequestConfiguration().getTestDeviceIds().isEmpty();
    }

    /** The start sets ads up, then MobileAds gets the manifest's DFF_* settings. */
    @Test
    public void startInitialisesMobileAdsWithManifestChildSettings() {
        startSdk(false);

        // The start is asynchronous, so up to 5000 ms of polling comes before the child-directed
        // tag and the "G" rating are checked.
        assertTrue(AppDriver.until(AdsManagerSdkStartTest::mobileAdsConfigured, 5000));
        assertEquals(AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    /** A tag_for_child value MkSDK cached (its initConfigs) wins over the manifest. */
    @Test
    public void tagForChildCachedByMkSdkReachesMobileAds() throws Exception {
        MkSDK sdk = new MkSDK.Builder(app).setApplication(app).enableRemoteConfig(false).build();
        // initConfigs is private, so reflection calls it with the key tag_for_child, a JSON of tag
        // 0 and rating PG, and the int 1.
        Method initConfigs = MkSDK.class.getDeclaredMethod("initConfigs", String.class, String.class, int.class);
        initConfigs.setAccessible(true);
        initConfigs.invoke(sdk, "tag_for_child", "{\"tagForChildDirectedTreatment\":0,\"maxAdContentRating\":\"PG\"}", 1);
        // The first MkSDK is destroyed before startSdk builds another. The 0 and PG can then only
        // reach MobileAds through the cached values, not the old instance.
        MkSDK.destroy();
        startSdk(false);

        assertTrue(AppDriver.until(AdsManagerSdkStartTest::mobileAdsConfigured, 5000));
        assertEquals(0, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("PG", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    /** Nothing before setup, one start only, and debug builds keep the defaults. */
    @Test
    public void googleAdsStartWaitsForSetupRunsOnceAndSkipsChildSettingsInDebug() {
        AdsManager ads = AdsManager.getInstance();
        // Before setup neither call configures MobileAds, as the assertFalse shows.
        ads.initTagForChildAdsConfiguration();
        ads.initGoogleAdsSDKs();
        assertFalse(mobileAdsConfigured());

        // After setup(0, false) the start applies rating G. Setting T on AdDFF and starting again
        // leaves G, so the second start changes nothing.
        ads.setup(0, false);
        ads.initGoogleAdsSDKs();
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
        AdDFF.getInstance().setMaxAdContentRating("T");
        ads.initGoogleAdsSDKs();
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());

        // Second half: a new AdsManager built with a debug MkSDK and setup(0, true) still starts,
        // since test ids are set. The tag stays -1 and the rating empty, the values of an unset
        // RequestConfiguration.
        AdsManager.destroy();
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        new MkSDK.Builder(app).setApplication(app).debugMode(true).build();
        AdsManager.getInstance().setup(0, true);
        AdsManager.getInstance().initGoogleAdsSDKs();
        assertTrue(mobileAdsConfigured());
        assertEquals(-1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    /** The AdMob mediation config names AppLovin and Unity; each starts once with its app id. */
    @Test
    public void mediationConfigStartsEachNamedVendorOnce() {
        // The server is started for the mediation config request. It is stopped in finally, so a
        // failed assertion does not leave it running.
        LocalServer server = LocalServer.start();
        try {
            // Init records are shared across tests, so every count below is relative to before.
            int before = StubMediationSDKInitUtil.getInitRecords().size();
            AdsManager.getInstance().init3rdPartyAdsSDKsForGMA();

            // After two new records appear, 100 ms more of pumping gives a late extra start time
            // to show up in the exact count of 2.
            assertTrue(AppDriver.until(() -> StubMediationSDKInitUtil.getInitRecords().size() - before >= 2, 5000));
            AppDriver.pump(100);
            List<String> started = StubMediationSDKInitUtil.getInitRecords().subList(before,
                    StubMediationSDKInitUtil.getInitRecords().size());
            assertEquals(2, started.size());
            assertTrue(started.contains("initialized APPLOVIN- with mermaid-applovin-key"));
            assertTrue(started.contains("initialized UNITY- with 5550001"));

            // Setting the monitor up with UNITY- and ADCOLONY-, then asking for APPLOVIN-, adds no
            // record at all.
            MkMediationSDKsMonitor.getInstance().setup(Arrays.asList("UNITY-", "ADCOLONY-"));
            MkMediationSDKsMonitor.getInstance().initSpecifiedAdsSDK("APPLOVIN-");
            assertEquals(before + 2, StubMediationSDKInitUtil.getInitRecords().size());
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** APS is created from the manifest, told ACTION_INIT_SDK with the Amazon app id, registered. */
    @Test
    public void amazonApsIsCreatedInitialisedAndRegisteredOnce() throws Exception {
        int before = StubMediationSDKInitUtil.getInitRecords().size();
        AdsManager ads = AdsManager.getInstance();

        // AdsManager.getInstance alone creates the APS initializer. Its key is AMAZON-, AmzApsUtil
        // holds the very same object, and exactly one init record with the manifest's Amazon app
        // id follows.
        assertTrue(ads.isSupportAmazonAps());
        MkBaseMediationSDKInitUtil aps = ads.getAmzApsSDKUtil();
        assertEquals("AMAZON-", aps.getKey());
        assertSame(aps, field(AmzApsUtil.class, "sMediationSDKInitUtil").get(null));
        assertEquals(Arrays.asList("initialized AMAZON- with 5a1c7e2b-aps-mermaid"),
                StubMediationSDKInitUtil.getInitRecords().subList(before, StubMediationSDKInitUtil.getInitRecords().size()));

        // Without an initializer class named in the manifest there is no APS.
        AdsManager.destroy();
        // Robolectric's package shadow lets the manifest meta-data be edited. Removing the
        // initializer class name before the next getInstance leaves the new AdsManager without
        // APS.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("AMAZON-InitializerClassName");
        assertFalse(AdsManager.getInstance().isSupportAmazonAps());
    }

    /** Setup with AD_RECT reaches RectAds and MkMultipleRects; interrupt, recovery, destroy. */
    @Test
    public void rectAdsAreSetUpInterruptedRecoveredAndReleased() throws Exception {
        new MkSDK.Builder(app).setApplication(app).appPlatform(3).build();
        AdsManager ads = AdsManager.getInstance();
        ads.setup(AdsManager.AD_RECT, false);
        BaseRect rects = MkMultipleRects.getInstance();
        // Under Unity the rects report to AdsManager.
        assertSame(ads, field(BaseRect.class, "adsListener").get(rects));

        // While interrupted, showAd returns false even for a banner. recoveryAds clears the flag
        // again.
        ads.interruptAds();
        assertTrue(ads.isAdsInterrupted());
        assertFalse(ads.showAd(AdType.AdTypeBannerAds.getValue()));
        ads.recoveryAds();
        assertFalse(ads.isAdsInterrupted());

        AdsManager.destroy();
        // destroy releases the rects singleton, so getInstance afterwards returns a different
        // object.
        assertNotSame(rects, MkMultipleRects.getInstance());
        // On plain Android they do not.
        AppPlateform.setPlateform(1);
        AdsManager.getInstance().setup(AdsManager.AD_RECT, false);
        assertNull(field(BaseRect.class, "adsListener").get(MkMultipleRects.getInstance()));
    }

    /** On Cocos2d-x setup marks the JNI facades and leaves the Android ones alone. */
    @Test
    public void cocosSetupMarksJniFacades() throws Exception {
        // Platform 2, all four ad bits, and debug true passed to setup.
        new MkSDK.Builder(app).setApplication(app).appPlatform(2).build();
        AdsManager.getInstance().setup(AdsManager.AD_BANNER | AdsManager.AD_INTERSTITIAL
                | AdsManager.AD_HOUSE_INTERSITIAL | AdsManager.AD_REWARDED, true);

        // The banner, interstitial and rewarded facades must have both isInited and isDebug true.
        // The house facade is checked for isDebug only. The assertion message names the facade
        // that failed.
        for (Object jni : new Object[]{BannerAdsJni.getInstance(), InterstitialAdsJni.getInstance(),
                RewardedAdsJni.getInstance()}) {
            assertEquals(jni.getClass().getSimpleName(), true, read(jni, "isInited"));
            assertEquals(true, read(jni, "isDebug"));
        }
        assertEquals(true, read(HouseInterstitialAdsJni.getInstance(), "isDebug"));
        // The Android-side BannerAds and InterstitialAds are left uninitialised on this platform.
        assertFalse(BannerAds.getInstance().isInited());
        assertFalse(InterstitialAds.getInstance().isInited());
    }
}
