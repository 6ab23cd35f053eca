/*
 * Process-wide map from ad unit id to loaded native bean. The producer adds a bean, the activity
 * looks it up by the id in its intent, and removeNativeBean or destroy drops it. The map is a
 * plain HashMap, and only getInstance and destroy take a lock, so the other calls must stay on one
 * thread.
 */
package com.common.android.ads.platform.multiple.admobnative;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands loaded native ads from MkFullScreenAd to AdmobNativeInterstitialActivity, which only gets
 * the ad unit id in its intent. Used on the main thread.
 */
public class AdmobNativeBridge {
    private static AdmobNativeBridge sInstance;

    private final Map<String, AdmobNativeBean> mBeans = new HashMap<>();

    private AdmobNativeBridge() {
    }

    public static synchronized AdmobNativeBridge getInstance() {
        if (sInstance == null) {
            sInstance = new AdmobNativeBridge();
        }
        return sInstance;
    }

    /** Registers the bean under its ad unit id, replacing an earlier bean of that unit. */
    public void addNativeBean(AdmobNativeBean bean) {
        mBeans.put(bean.getAdUnitId(), bean);
    }

    public AdmobNativeBean getNativeBean(String key) {
        return mBeans.get(key);
    }

    public void removeNativeBean(String key) {
        mBeans.remove(key);
    }

    /** Drops every bean and the instance. */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.mBeans.clear();
            // After destroy, the next getInstance call builds a fresh, empty bridge.
            sInstance = null;
        }
    }
}
