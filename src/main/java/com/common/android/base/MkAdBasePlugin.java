/*
 * Abstract contract for a vendor adapter. setup binds it to one ad unit and a listener; requests,
 * readiness checks, showing and teardown then go through the other methods, with outcomes reported
 * through that listener.
 */
package com.common.android.base;

import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;

/**
 * A third-party full-screen ad adapter. MkFullScreenAd creates the class that the manifest names
 * under the unit's vendor prefix by reflection, so subclasses need a public no-arg constructor.
 */
public abstract class MkAdBasePlugin {
    /**
     * Configures the adapter for one ad unit; listener receives its load and show events.
     */
    public abstract void setup(AdUnitConfig config, MkAdPluginListener listener);

    public abstract void requestFullScreenAd();

    /**
     * @return true if the show was started
     */
    public abstract boolean showInterstitialOrRewardAd();

    public abstract boolean isAdLoaded();

    public abstract void onDestroy();
}
