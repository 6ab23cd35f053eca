/*
 * Shared base for banner managers. It keeps where the strip sits in the activity content view, the
 * app listener and the debug flag, and relays the lifecycle of the strip's host activity. One
 * static HostActivityCallbacks serves every instance. setBannerViewLifecycleCallback makes the
 * calling manager the only owner, so only the latest manager receives pause, resume and destroy,
 * and only for the activity whose content view holds the strip. When that activity is destroyed,
 * the strip view is also detached and the container reference cleared.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkBannerAd;
import com.common.android.ads.view.MkAdContainer;

/**
 * Base of the banner manager. It holds the strip's placement, the listener and the debug flag,
 * and forwards the pause, resume and destroy of the activity hosting the strip to the
 * BannerViewLifecycleCallback.
 */
public abstract class BaseBanner {

    /**
     * Implemented by the banner manager; it is told only about the activity hosting the strip, and
     * onBannerViewDestory runs while the strip is still in that activity's content view.
     */
    public interface BannerViewLifecycleCallback {
        void onBannerViewPause(Activity activity);

        void onBannerViewResume(Activity activity);

        void onBannerViewDestory(Activity activity);
    }

    /** Placement of the strip inside the activity content view. */
    protected FrameLayout.LayoutParams adViewLayoutParams;
    /** The content view (android.R.id.content) of the activity the strip was shown in. */
    protected ViewGroup adViewContainer = null;
    protected boolean isDebug = false;
    protected AdsListener adsListener;

    /**
     * A null callback means events are skipped even while this instance is the owner.
     */
    private BannerViewLifecycleCallback mBannerViewLifecycleCallback;

    /** The banner manager that set a callback last, the one the activity callbacks forward to. */
    private static BaseBanner sLifecycleOwner;
    private static final HostActivityCallbacks sActivityCallbacks = new HostActivityCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // The static owner is read into a local once, so the null check and the call use the
            // same manager even if another one takes over meanwhile.
            BaseBanner owner = sLifecycleOwner;
            if (owner != null && owner.mBannerViewLifecycleCallback != null && owner.isHostActivity(activity)) {
                owner.mBannerViewLifecycleCallback.onBannerViewResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            BaseBanner owner = sLifecycleOwner;
            if (owner != null && owner.mBannerViewLifecycleCallback != null && owner.isHostActivity(activity)) {
                owner.mBannerViewLifecycleCallback.onBannerViewPause(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            BaseBanner owner = sLifecycleOwner;
            if (owner != null && owner.mBannerViewLifecycleCallback != null && owner.isHostActivity(activity)) {
                owner.mBannerViewLifecycleCallback.onBannerViewDestory(activity);
                // Detaching comes after the callback, so the callback still finds the strip in its
                // container.
                owner.detachFromDestroyedHost();
            }
        }
    };

    public BaseBanner() {
    }

    public BaseBanner(Context context) {
    }

    protected void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback) {
        mBannerViewLifecycleCallback = callback;
        // The last caller wins: an earlier manager stops receiving activity events as soon as
        // another one calls this, even though it is still alive.
        sLifecycleOwner = this;
        // register() does nothing when already attached to the same Application, so calling this
        // from each new manager adds no duplicate callbacks.
        sActivityCallbacks.register();
    }

    /**
     * The activity whose content view holds the strip; any activity while the strip has not been
     * placed yet.
     */
    private boolean isHostActivity(Activity activity) {
        if (adViewContainer == null) {
            return true;
        }
        Context context = adViewContainer.getContext();
        // A view built in a wrapping context reports the wrapper, so the chain is unwrapped until
        // an Activity or a non-wrapper context is reached.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Compares by identity; if unwrapping ends at a context that is not an Activity, no
        // activity matches.
        return context == activity;
    }

    /**
     * The host is gone: the strip leaves its dead content view, so the next show() places it in
     * the then top activity.
     */
    private void detachFromDestroyedHost() {
        View adView = getAdView();
        // The strip is removed only when it still sits in this container; a strip already moved
        // elsewhere is left alone.
        if (adView != null && adViewContainer != null && adView.getParent() == adViewContainer) {
            adViewContainer.removeView(adView);
            if (adView instanceof MkAdContainer) {
                ((MkAdContainer) adView).setRemoved(true);
            }
        }
        // Cleared in every case, so isHostActivity accepts any activity until the strip is placed
        // again.
        adViewContainer = null;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /** No banner is loaded unless a subclass finds one. */
    public boolean isLoad() {
        return false;
    }

    /**
     * Unit id of the banner on top of the strip, or null when none is placed.
     */
    public String getAdId() {
        View adView = getAdView();
        if (adView instanceof ViewGroup) {
            ViewGroup strip = (ViewGroup) adView;
            // Walks the children from last to first because the last child draws on top; children
            // without an MkBannerAd tag are skipped, so the topmost tagged child decides.
            for (int i = strip.getChildCount() - 1; i >= 0; i--) {
                Object tag = strip.getChildAt(i).getTag();
                if (tag instanceof MkBannerAd) {
                    return ((MkBannerAd) tag).getAdUnitId();
                }
            }
        }
        return null;
    }

    /**
     * Sets the rotation interval (seconds) and, while the strip is shown, restarts the countdown
     * with it.
     */
    public void setRefreshInterval(int seconds) {
        // Zero or negative values are ignored. For example, setRefreshInterval(30) stores 30 and,
        // while the strip is shown, restarts the countdown at 30000 ms.
        if (seconds > 0) {
            setTurnInterval(seconds);
            if (isShowing()) {
                resetTurnsTimer(seconds * 1000);
            }
        }
    }

    /** Stores the rotation interval (seconds); the banner manager implements it. */
    protected void setTurnInterval(int seconds) {
    }

    /** Schedules the next rotation after delay ms; the banner manager implements it. */
    protected void resetTurnsTimer(int delay) {
    }

    protected abstract void initBanner();

    public abstract void refresh();

    /** Bit 1 = promo (DFP_CUSTOM_PROMO) banners, bit 2 = all other vendors. */
    public abstract void preload(int vendors);

    public abstract void preloadAll();

    public abstract void show();

    public abstract void destory();

    public abstract void remove();

    public abstract void setLayout(FrameLayout.LayoutParams layout);

    public abstract View getAdView();

    public abstract void recoveryRequests();

    public abstract void interruptRequests();

    public abstract boolean isShowing();
}
