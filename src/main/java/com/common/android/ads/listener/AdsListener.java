package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/**
 * App-facing ad callbacks.
 */
public interface AdsListener {
    /** An ad of this type became ready. */
    void onAdsLoaded(AdType type);

    /** A load failed. */
    void onAdsFailed(AdType type, AdsErrorCode errorCode);

    /** The user clicked the ad. */
    void onAdsClicked(AdType type);

    /** The ad (or the banner strip) became visible. */
    void onAdsExpanded(AdType type);

    /** The ad closed (or the banner strip was taken down). */
    void onAdsCollapsed(AdType type);
}
