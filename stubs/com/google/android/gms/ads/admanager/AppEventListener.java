// Stand-in for com.google.android.gms.ads.admanager.AppEventListener (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
    void onAppEvent(String name, String data);
}
