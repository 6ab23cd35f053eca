/*
 * Singleton facade that forwards AdsManager's banner calls to the MkMultipleBanners worker, held
 * as a BaseBanner. It adds only a debug log, an init flag and position handling. Every placement
 * method builds full-width FrameLayout.LayoutParams that keep the strip's current height and
 * passes them to the worker's setLayout. Size queries read the worker's ad view and fall back in
 * steps when it has not been laid out yet.
 */
package com.common.android.ads;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;

/**
 * Banner facade used by AdsManager; the work is done by MkMultipleBanners.
 * <p>
 * Layout codes for setLayout(int): {@link #LAYOUT_BOTTOM} (0, the default), {@link #LAYOUT_TOP}
 * (1) and {@link #LAYOUT_CENTER} (2); the strip always spans the full width.
 */
public class BannerAds {
    private static final String TAG = "BannerLog";

    public static final int LAYOUT_BOTTOM = 0;
    public static final int LAYOUT_TOP = 1;
    public static final int LAYOUT_CENTER = 2;

    private static BannerAds instance;

    /**
     * Package-private, so other classes in this package can reach the worker.
     */
    BaseBanner mBanner;
    /**
     * Only stored and reported; no method here checks it before forwarding.
     */
    private boolean isInited = false;
    private boolean isDebug = false;

    private BannerAds() {
        mBanner = MkMultipleBanners.getInstance();
    }

    public static synchronized BannerAds getInstance() {
        if (instance == null) {
            instance = new BannerAds();
        }
        return instance;
    }

    public static synchronized void onDestroy() {
        if (instance != null) {
            instance.mBanner.destory();
            // Dropped after the worker is destroyed, so a later getInstance creates a new facade
            // with isInited and isDebug false, bound to whatever MkMultipleBanners.getInstance
            // then returns.
            instance = null;
        }
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
        // Kept here for the show log and also forwarded to the worker, unlike the full-screen
        // facades, which keep debug mode to themselves.
        mBanner.setDebugMode(debug);
    }

    public void setInited(boolean inited) {
        isInited = inited;
    }

    public boolean isInited() {
        return isInited;
    }

    public void setAdsListener(AdsListener listener) {
        mBanner.setAdsListener(listener);
    }

    public boolean isShowing() {
        return mBanner.isShowing();
    }

    public void refresh() {
        mBanner.refresh();
    }

    /** 1 = cross-promo and custom banners, 2 = third-party banners. */
    public void preload(int level) {
        mBanner.preload(level);
    }

    public void preloadAll() {
        mBanner.preloadAll();
    }

    public void show() {
        if (isDebug) {
            TLog.d(TAG, "BannerAds show");
        }
        mBanner.show();
    }

    public void remove() {
        mBanner.remove();
    }

    public void setVisible(final boolean visible) {
        // Visibility must change on the main thread, so the change is posted. GONE also frees the
        // strip's layout space, unlike INVISIBLE. Without an ad view nothing happens.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View adView = mBanner.getAdView();
                if (adView != null) {
                    adView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /** Places the strip at the bottom, top or centre of the screen (see the class comment). */
    public void setLayout(int layout) {
        TLog.i(TAG, "Banner position: layout = ", layout);
        int gravity;
        // Unknown codes such as -1 or 7 fall to the default bottom placement.
        switch (layout) {
            case LAYOUT_TOP:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_CENTER:
                gravity = Gravity.CENTER;
                break;
            default:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }
        // Width is always MATCH_PARENT. Height keeps the strip's current params height, so moving
        // the strip does not resize it.
        mBanner.setLayout(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStripHeight(), gravity));
    }

    /** Places the strip's top-left corner at (x, y) pixels of the content view. */
    public void setPosition(int x, int y) {
        TLog.i(TAG, "Banner position: x = ", x, ", y = ", y);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStripHeight(), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        mBanner.setLayout(params);
    }

    /** Places the strip's top edge y pixels below the top of the content view. */
    public void setPositionVertical(int y) {
        TLog.i(TAG, "Banner position: y = ", y);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getStripHeight(), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = y;
        mBanner.setLayout(params);
    }

    /** Width of the strip in pixels (the screen width until it is laid out). */
    public int getAdViewWidth() {
        View adView = mBanner.getAdView();
        if (adView == null) {
            return 0;
        }
        // Order of answers: the measured width once laid out, then a positive params width, then
        // the screen width. The layout methods here set MATCH_PARENT (-1), so before layout the
        // screen width answers, for example 1080 on a 1080-pixel-wide screen.
        if (adView.getWidth() > 0) {
            return adView.getWidth();
        }
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        if (params != null && params.width > 0) {
            return params.width;
        }
        return adView.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the strip in pixels. */
    public int getAdViewHeight() {
        View adView = mBanner.getAdView();
        if (adView == null) {
            return 0;
        }
        // Before layout the params height is returned, which can be a negative constant such as
        // WRAP_CONTENT (-2). Without a view the result is 0.
        if (adView.getHeight() > 0) {
            return adView.getHeight();
        }
        return getStripHeight();
    }

    /** Rotation interval in seconds. */
    public void setRefreshInterval(int interval) {
        TLog.i(TAG, "Banner refresh interval = ", interval, " s");
        mBanner.setRefreshInterval(interval);
    }

    public void recoveryRequests() {
        mBanner.recoveryRequests();
    }

    public void interruptRequests() {
        mBanner.interruptRequests();
    }

    private int getStripHeight() {
        View adView = mBanner.getAdView();
        // WRAP_CONTENT when there is no view or no params yet, so the first placement lets the
        // strip size itself.
        ViewGroup.LayoutParams params = adView != null ? adView.getLayoutParams() : null;
        return params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
