/*
 * Process-wide map from promo uuid to cross-promo bean, filled before the window starts and read
 * by it through the uuid in its intent. Creation uses double-checked locking on a volatile field,
 * and the map is concurrent, so beans can be added and read from different threads. Null beans and
 * empty keys are ignored on every call. A bean whose uuid is already present replaces the old one.
 */
package com.common.android.ads.platform.multiple.videonative;

import android.text.TextUtils;

import com.common.android.utils.TLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands cross-promo beans from MkFullScreenAd to DfpCustomCrossVideoInterstitialActivity, keyed by
 * the promo uuid that travels as the "UNIT_ID" extra.
 */
public class DfpCustomCrossAdBridge {
    private static final String TAG = "DfpCustomCrossAdBridge";
    private static volatile DfpCustomCrossAdBridge sInstance;

    private final Map<String, DfpCustomCrossBean> mBeans = new ConcurrentHashMap<>();

    private DfpCustomCrossAdBridge() {
    }

    public static DfpCustomCrossAdBridge getInstance() {
        if (sInstance == null) {
            synchronized (DfpCustomCrossAdBridge.class) {
                if (sInstance == null) {
                    sInstance = new DfpCustomCrossAdBridge();
                }
            }
        }
        return sInstance;
    }

    public void addNativeBean(DfpCustomCrossBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getUuid())) {
            return;
        }
        TLog.d(TAG, "add bean, key = ", bean.getUuid());
        mBeans.put(bean.getUuid(), bean);
    }

    public DfpCustomCrossBean getNativeBean(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return mBeans.get(key);
    }

    public void removeNativeBean(String key) {
        if (!TextUtils.isEmpty(key)) {
            mBeans.remove(key);
        }
    }
}
