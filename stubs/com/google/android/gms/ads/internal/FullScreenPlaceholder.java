// Stand-in for the full-screen ad display of Google Mobile Ads (play-services-ads): not a real GMA
// class. Puts a plain coloured placeholder over the activity and makes the FullScreenContentCallback calls.
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class FullScreenPlaceholder {
    private final String adType;
    private final String adUnitId;
    private final int color;
    private FullScreenContentCallback callback;
    private boolean shown;

    public FullScreenPlaceholder(String adType, String adUnitId, int color) {
        this.adType = adType;
        this.adUnitId = adUnitId;
        this.color = color;
    }

    public void setCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows once; rewardListener is null for ads without a reward. */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            Log.w(StubAdService.TAG, adType + " " + adUnitId + ": already shown");
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", StubAdService.DOMAIN));
            }
            return;
        }
        shown = true;

        // The ad is drawn as a view over the activity's own content, while the real SDK shows it
        // in a separate ad activity, so the host activity is never paused here.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(color);
        overlay.setClickable(true);

        TextView label = new TextView(activity);
        label.setText(adType + "\n" + adUnitId);
        label.setTextColor(Color.WHITE);
        label.setTextSize(22);
        label.setGravity(Gravity.CENTER);
        overlay.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("Close");
        overlay.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable reward = new Runnable() {
            @Override
            public void run() {
                Log.i(StubAdService.TAG, adType + " " + adUnitId + ": reward earned");
                rewardListener.onUserEarnedReward(new RewardItem() {
                });
            }
        };

        close.setOnClickListener(v -> {
            content.removeView(overlay);
            if (rewardListener != null) {
                handler.removeCallbacks(reward);
            }
            Log.i(StubAdService.TAG, adType + " " + adUnitId + ": dismissed");
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });

        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(StubAdService.TAG, adType + " " + adUnitId + ": shown");
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (rewardListener != null) {
            // The reward comes after a fixed delay and is dropped if the user closes the ad first;
            // the real SDK grants it when the ad's content is completed.
            handler.postDelayed(reward, StubAdService.rewardDelayMs());
        }
    }
}
