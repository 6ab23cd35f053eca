// Stand-in for com.google.android.gms.ads.nativead.NativeCustomFormatAd (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.nativead;

public interface NativeCustomFormatAd {
    CharSequence getText(String assetName);
}
