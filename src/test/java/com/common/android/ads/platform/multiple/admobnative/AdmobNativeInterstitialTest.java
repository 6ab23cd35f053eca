/*
 * Drives one ADMOB_NATIVE interstitial unit through AdsManager under Robolectric. A remote config
 * that lists only this unit is set on the manager, and preloading fills AdmobNativeBridge with a
 * bean for the unit. Showing the ad opens AdmobNativeInterstitialActivity over the main activity,
 * and clicking close finishes it and brings in a fresh bean. Each asynchronous step is polled with
 * AppDriver.until and a timeout. tearDown destroys the manager, bridge and SDK singletons and
 * clears the shared full-screen flag so the next test starts clean.
 */
package com.common.android.ads.platform.multiple.admobnative;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.common.android.R;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.MkSDK;

import mermaid.life.games.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;

/** An ADMOB_NATIVE interstitial unit loads, shows full screen, closes and loads again. */
@RunWith(RobolectricTestRunner.class)
public class AdmobNativeInterstitialTest {

    /**
     * The same unit id goes into the remote config entry and serves as the key for
     * AdmobNativeBridge lookups; the shown ad's headline is expected to contain it.
     */
    private static final String UNIT = "ca-app-pub-1111111111111111/5000000101";

    @After
    public void tearDown() {
        // These singletons outlive a test method in the same JVM, so each is destroyed; the static
        // showing flag is reset by hand because a failed assertion can leave it true.
        AdsManager.destroy();
        AdmobNativeBridge.destroy();
        MkSDK.destroy();
        BaseApplication.isFullScreenAdShowing = false;
    }

    @Test
    public void nativeInterstitialLoadsShowsClosesAndReloads() throws Exception {
        // A show in an earlier test must not count as a double call.
        Field last = CheckDoubleClickOrCall.class.getDeclaredField("sLastCallTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // Remote config fetching is switched off; the ad ids come from the config set on
        // AdsManager below.
        new MkSDK.Builder(RuntimeEnvironment.getApplication()).enableRemoteConfig(false).build();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = AdsManager.getInstance();
        // The entry is the platform name, a dash, then the unit id, so the single interstitial
        // slot is routed to ADMOB_NATIVE.
        ads.setRemoteConfig(AppUtils.fromJson("{\"phoneInterstitialIds\":\"ADMOB_NATIVE-" + UNIT + "\"}",
                AdsRemoteConfig.class));
        ads.setup(AdsManager.AD_INTERSTITIAL, false);
        ads.preload3rdPartAd(AdType.AdTypeInterstitialAds.getValue());
        // Loading is asynchronous, so the bean is polled for up to 3000 ms; the loaded reference
        // is kept to compare with the bean after the reload.
        assertTrue(AppDriver.until(() -> AdmobNativeBridge.getInstance().getNativeBean(UNIT) != null, 3000));
        AdmobNativeBean loaded = AdmobNativeBridge.getInstance().getNativeBean(UNIT);

        // A true result here depends on the bean loaded above and on the double-call timestamp
        // having been reset.
        assertTrue(ads.showAd(AdType.AdTypeInterstitialAds.getValue()));
        // The activity starts asynchronously, so the top activity above main is polled until it is
        // the native interstitial screen.
        assertTrue(AppDriver.until(() -> AppDriver.top(main) instanceof AdmobNativeInterstitialActivity, 2000));
        Activity shown = AppDriver.top(main);
        // Opened: the impression reached MkFullScreenAd; the ad's assets are on screen.
        assertTrue(BaseApplication.isFullScreenAdShowing);
        assertNotNull(AppDriver.findByText(shown.getWindow().getDecorView(), "Native ad " + UNIT));
        assertNotNull(AppDriver.findByText(shown.getWindow().getDecorView(), "Install"));

        // Clicking close must finish the activity at once; the flag change and the reload come
        // later, so they are polled.
        shown.findViewById(R.id.close).performClick();
        assertTrue(shown.isFinishing());
        // Closed drops the shown bean; the manager hears of it and the unit requests itself again.
        assertTrue(AppDriver.until(() -> !BaseApplication.isFullScreenAdShowing, 2000));
        assertTrue(AppDriver.until(() -> AdmobNativeBridge.getInstance().getNativeBean(UNIT) != null, 3000));
        // assertNotSame proves the reload produced a new bean and did not reuse the shown one.
        assertNotSame(loaded, AdmobNativeBridge.getInstance().getNativeBean(UNIT));
    }
}
