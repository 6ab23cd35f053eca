// Stand-in for com.google.android.gms.ads.nativead.NativeAdView (Google Mobile Ads, play-services-ads).
// Registers the asset views of a native ad; a tap on the call-to-action view is the ad's click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View imageView;
    private View callToActionView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        this.headlineView = view;
    }

    public void setBodyView(View view) {
        this.bodyView = view;
    }

    public void setImageView(View view) {
        this.imageView = view;
    }

    public void setCallToActionView(View view) {
        this.callToActionView = view;
    }

    /** Binds the ad: records its impression and routes call-to-action taps to it. */
    public void setNativeAd(final NativeAd ad) {
        this.nativeAd = ad;
        if (callToActionView != null) {
            callToActionView.setOnClickListener(v -> ad.performClick());
        }
        // The impression is recorded at once when the ad is bound, whereas the real view records
        // it once the ad is on screen.
        ad.recordImpression();
    }
}
