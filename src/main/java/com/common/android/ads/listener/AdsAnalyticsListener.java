/*
 * A single callback that receives ads analytics as a key-value map.
 */
package com.common.android.ads.listener;

import java.util.HashMap;

/**
 * Receives analytics about ads; the map carries "Category", "Action" and "Label".
 */
public interface AdsAnalyticsListener {
    void onAdsAnalytics(HashMap<String, Object> paramsHashMap);
}
