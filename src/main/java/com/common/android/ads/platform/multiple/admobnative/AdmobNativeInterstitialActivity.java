/*
 * Full-screen activity that renders a native ad looked up in AdmobNativeBridge by the unit id in
 * its intent. It binds the headline, body, first image and call to action into the layout's
 * NativeAdView. The bean's listener hears one impression on the first onResume. It hears one close
 * on whichever comes first: the close control, back, or a finishing onDestroy. Two flags keep each
 * report to a single call.
 */
package com.common.android.ads.platform.multiple.admobnative;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.R;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

/**
 * Shows the AdMob native ad registered in AdmobNativeBridge under the "UNIT_ID" extra full
 * screen. Impression is reported once when the ad is first on screen, close once when the user
 * leaves it (close control or back). Without a bean it just finishes.
 */
public class AdmobNativeInterstitialActivity extends AppCompatActivity {
    private static final String TAG = "InterstitialLog";

    private String mUnitId;
    private AdmobNativeBean mBean;
    /**
     * Later onResume calls, for example after returning from another app, must not report a second
     * impression.
     */
    private boolean bImpressionSent = false;
    /**
     * Set by the first sendClose, so closeAd followed by the finishing onDestroy reports close
     * only once.
     */
    private boolean bCloseSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnitId = getIntent().getStringExtra("UNIT_ID");
        mBean = mUnitId == null ? null : AdmobNativeBridge.getInstance().getNativeBean(mUnitId);
        // A missing id, bean or ad ends the activity before any layout is set. mBean is nulled so
        // that onResume and sendClose report nothing for it.
        if (mBean == null || mBean.getNativeAd() == null) {
            TLog.w(TAG, "AdmobNativeInterstitialActivity: no native ad for ", mUnitId);
            mBean = null;
            finish();
            return;
        }

        setContentView(R.layout.activity_admob_native_interstitial);
        NativeAd nativeAd = mBean.getNativeAd();
        NativeAdView adView = findViewById(R.id.admob_native_ad_view);
        TextView headline = findViewById(R.id.admob_native_headline);
        TextView body = findViewById(R.id.admob_native_body);
        ImageView image = findViewById(R.id.admob_native_image);
        TextView callToAction = findViewById(R.id.admob_native_call_to_action);

        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        List<NativeAd.Image> images = nativeAd.getImages();
        // Only the first image is shown; with no images the ImageView keeps its layout default.
        if (images != null && !images.isEmpty()) {
            image.setImageDrawable(images.get(0).getDrawable());
        }

        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setImageView(image);
        adView.setCallToActionView(callToAction);
        // The asset views are registered before setNativeAd hands the ad to the view.
        adView.setNativeAd(nativeAd);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBean != null && !bImpressionSent) {
            bImpressionSent = true;
            TLog.d(TAG, "AdmobNativeInterstitialActivity: impression ", mUnitId);
            mBean.getListener().onAdmobNativeAdsImpression(mUnitId);
        }
    }

    @Override
    public void onBackPressed() {
        closeAd();
    }

    @Override
    protected void onDestroy() {
        // Finished some other way than the close control or back: still a close for the manager.
        if (isFinishing()) {
            // isFinishing is false when the activity is destroyed for a configuration change, so a
            // rotation does not count as a close.
            sendClose();
        }
        super.onDestroy();
    }

    /**
     * Close is reported before finish; the sendClose that onDestroy then makes does nothing
     * because the flag is already set.
     */
    private void closeAd() {
        sendClose();
        finish();
    }

    private void sendClose() {
        // mBean is null when onCreate bailed out, so an activity that never showed an ad sends no
        // close.
        if (mBean != null && !bCloseSent) {
            bCloseSent = true;
            TLog.d(TAG, "AdmobNativeInterstitialActivity: close ", mUnitId);
            mBean.getListener().onAdmobNatvieAdsClose(mUnitId);
        }
    }
}
