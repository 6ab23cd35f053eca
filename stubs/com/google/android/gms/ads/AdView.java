// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, play-services-ads): the banner view.
// A load puts a plain coloured "Banner <unitId>" child into the view.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.internal.StubAdService;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.d(StubAdService.TAG, "AdView.loadAd " + adUnitId + " " + adSize + " " + request);
        final String unitId = adUnitId;
        // Unlike the real AdView, no network request is made. StubAdService.noFillErrorFor decides
        // the outcome, and a fill is a local TextView.
        StubAdService.post(() -> {
            if (destroyed) {
                return;
            }
            LoadAdError error = StubAdService.noFillErrorFor(unitId);
            if (error != null) {
                Log.i(StubAdService.TAG, "Banner " + unitId + " failed: " + error);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
                return;
            }
            removeAllViews();
            TextView creative = new TextView(getContext());
            creative.setText("Banner " + unitId);
            creative.setTextColor(Color.WHITE);
            creative.setBackgroundColor(Color.rgb(200, 90, 30));
            creative.setGravity(Gravity.CENTER);
            creative.setOnClickListener(v -> {
                Log.i(StubAdService.TAG, "Banner " + unitId + " clicked");
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            });
            AdSize size = adSize != null ? adSize : AdSize.BANNER;
            addView(creative, new LayoutParams(size.getWidthInPixels(getContext()),
                    size.getHeightInPixels(getContext()), Gravity.CENTER));
            Log.i(StubAdService.TAG, "Banner " + unitId + " loaded");
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * In this stub pause and resume only log, whereas the real AdView pauses and resumes the ad's
     * extra processing.
     */
    public void pause() {
        Log.d(StubAdService.TAG, "AdView.pause " + adUnitId);
    }

    public void resume() {
        Log.d(StubAdService.TAG, "AdView.resume " + adUnitId);
    }

    public void destroy() {
        Log.d(StubAdService.TAG, "AdView.destroy " + adUnitId);
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
