// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.initialization;

/**
 * Declares no getAdapterStatusMap, unlike the real interface.
 */
public interface InitializationStatus {
}
