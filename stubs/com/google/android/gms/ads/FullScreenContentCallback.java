// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

/**
 * Lacks onAdClicked, which the real callback declares.
 */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
