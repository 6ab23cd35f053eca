// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads, play-services-ads).
// The served ad's assets are derived from its unit id; its image is a plain colour.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.internal.StubAdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String adUnitId;
    private final String headline;
    private final String body;
    private final String callToAction;
    private final List<Image> images;
    private AdListener adListener;

    /** Made by the stand-in's AdLoader; the listener gets the ad's impression and click events. */
    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        this.headline = "Native ad " + adUnitId;
        this.body = "A placeholder native ad served for the unit " + adUnitId + ".";
        this.callToAction = "Install";
        final ColorDrawable drawable = new ColorDrawable(0xFF000000 | (adUnitId.hashCode() & 0xFFFFFF));
        List<Image> list = new ArrayList<>();
        list.add(new Image() {
            @Override
            public Drawable getDrawable() {
                return drawable;
            }
        });
        this.images = Collections.unmodifiableList(list);
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    public void destroy() {
        Log.d(StubAdService.TAG, "NativeAd.destroy " + adUnitId);
        adListener = null;
    }

    void recordImpression() {
        Log.i(StubAdService.TAG, "Native ad " + adUnitId + " impression");
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    void performClick() {
        Log.i(StubAdService.TAG, "Native ad " + adUnitId + " clicked");
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /**
     * Only getDrawable is declared; the real Image also offers getUri and getScale.
     */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
