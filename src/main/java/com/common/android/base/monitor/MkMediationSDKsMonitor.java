/*
 * Starts each mediation vendor's SDK at most once per process. setup copies the vendor list and
 * passes each name to initSpecifiedAdsSDK. That method reads the initializer class name from the
 * manifest meta-data, creates the class by reflection, tags it with the vendor name, asks
 * AdsManager for the vendor's app id and calls initSDK. The started initializers are kept in a map
 * keyed by vendor name, which both records what ran and blocks a second start. Calls need
 * CustomActivityManager to hold the Application already, or nothing starts.
 */
package com.common.android.base.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.ads.AdsManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the mediation vendors' SDKs. Each vendor is started once, through the
 * MkBaseMediationSDKInitUtil subclass the manifest names under "<vendor name>InitializerClassName"
 * (vendor names are unit-id prefixes such as "APPLOVIN-"); vendors with no class named are skipped.
 */
public class MkMediationSDKsMonitor {
    private static final String TAG = "MkMediationSDKsMonitor";
    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private static volatile MkMediationSDKsMonitor sInstance;

    /**
     * Holds only vendors whose initSDK call returned normally. A vendor whose class could not be
     * created stays out and is tried again on the next call.
     */
    private final Map<String, MkBaseMediationSDKInitUtil> mInitUtils = new ConcurrentHashMap<>();

    private MkMediationSDKsMonitor() {
    }

    public static MkMediationSDKsMonitor getInstance() {
        if (sInstance == null) {
            synchronized (MkMediationSDKsMonitor.class) {
                if (sInstance == null) {
                    sInstance = new MkMediationSDKsMonitor();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the SDK of each vendor that the AdMob mediation config lists. The started vendors
     * are kept, so a vendor is never started twice.
     */
    public void setup(List<String> vendorNamesUpperCase) {
        if (vendorNamesUpperCase == null) {
            return;
        }
        TLog.i(TAG, "setup: mediation vendors = ", vendorNamesUpperCase);
        // Iterates over a copy, so a caller that changes its list during the loop cannot cause a
        // ConcurrentModificationException here.
        for (String name : new ArrayList<>(vendorNamesUpperCase)) {
            initSpecifiedAdsSDK(name);
        }
    }

    /**
     * Starts the SDK of one vendor, unless it was started before or the manifest names no
     * initializer for it.
     */
    public synchronized void initSpecifiedAdsSDK(String vendorName) {
        // The check here and the put below run under the same lock, so two threads cannot both
        // start the same vendor.
        if (TextUtils.isEmpty(vendorName) || mInitUtils.containsKey(vendorName)) {
            return;
        }
        // Without an application context nothing is recorded, so a later call tries again.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        // For vendor "APPLOVIN-" the meta-data key is "APPLOVIN-InitializerClassName".
        String className = AppUtils.getStringMetaData(context, vendorName + "InitializerClassName");
        if (TextUtils.isEmpty(className)) {
            TLog.w(TAG, "no initializer named for ", vendorName, ", skipped");
            return;
        }
        try {
            MkBaseMediationSDKInitUtil util = (MkBaseMediationSDKInitUtil) Class.forName(className).newInstance();
            util.setKey(vendorName);
            String appId = AdsManager.getInstance().parseAppIDFromConfig(vendorName);
            TLog.i(TAG, "start SDK of ", vendorName, " with ", className, ", app id = ", appId);
            util.initSDK(context, appId);
            // The put comes after initSDK returns, so the map only holds vendors whose start call
            // completed.
            mInitUtils.put(vendorName, util);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | ClassCastException e) {
            // A missing class, a class that cannot be built or one that is not an
            // MkBaseMediationSDKInitUtil is only logged, and the vendor stays unrecorded.
            TLog.e(TAG, "cannot create initializer ", className, " for ", vendorName, ": ", e);
        }
    }
}
