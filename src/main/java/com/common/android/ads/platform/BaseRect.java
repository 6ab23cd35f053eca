/*
 * Common base for rect ad managers. Like the banner base, it shares one static
 * HostActivityCallbacks across instances and forwards activity pause, resume and destroy to the
 * callback of whichever manager registered last. Unlike the banner base, it forwards for every
 * activity, not only one hosting the ad, and it detaches no view on destroy. Subclasses implement
 * loading, placing ads into caller-given groups and recycler view holders, and teardown.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsListener;

import java.util.List;

/**
 * Base of the rect (MREC) manager. It forwards activity pause, resume and destroy to the
 * RectViewLifecycleCallback and owns the main-looper reload handler.
 */
public abstract class BaseRect {

    /**
     * Called for every activity of the app, so an implementation has to check itself whether the
     * activity concerns its ads.
     */
    public interface RectViewLifecycleCallback {
        void onRectViewResume(Activity activity);

        void onRectViewPause(Activity activity);

        void onRectViewDestory(Activity activity);
    }

    /** Receives the rect manager's refresh and visibility-check messages on the main thread. */
    protected Handler mReloadHandler = new Handler(Looper.getMainLooper());
    protected AdsListener adsListener;

    /**
     * Stays null until setRectViewLifecycleCallback runs; while it is null, events reach nothing
     * for this instance.
     */
    private RectViewLifecycleCallback mRectViewLifecycleCallback;

    /** The rect manager that set a callback last, the one the activity callbacks forward to. */
    private static BaseRect sLifecycleOwner;
    private static final HostActivityCallbacks sActivityCallbacks = new HostActivityCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            // The owner's callback is looked up on every event, so a later
            // setRectViewLifecycleCallback redirects events without registering again.
            RectViewLifecycleCallback callback = currentCallback();
            if (callback != null) {
                callback.onRectViewResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            RectViewLifecycleCallback callback = currentCallback();
            if (callback != null) {
                callback.onRectViewPause(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            RectViewLifecycleCallback callback = currentCallback();
            if (callback != null) {
                callback.onRectViewDestory(activity);
            }
        }
    };

    public BaseRect() {
    }

    public BaseRect(Context context) {
    }

    private static RectViewLifecycleCallback currentCallback() {
        BaseRect owner = sLifecycleOwner;
        // A null owner and a null callback both mean the event is ignored.
        return owner != null ? owner.mRectViewLifecycleCallback : null;
    }

    public void setRectViewLifecycleCallback(RectViewLifecycleCallback callback) {
        mRectViewLifecycleCallback = callback;
        // The last caller becomes the owner; earlier rect managers stop receiving events.
        sLifecycleOwner = this;
        sActivityCallbacks.register();
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isLoad() {
        return false;
    }

    public abstract void preload();

    protected abstract void initBanner();

    public abstract void destory();

    public abstract void recoveryRequests();

    public abstract void interruptRequests();

    public abstract void showAdIn(int id, int type, ViewGroup group);

    public abstract View getAdView();

    public abstract List<View> getAdViews(int type);

    public abstract void setLayout(FrameLayout.LayoutParams layout);

    public abstract void handleRecycle(RecyclerView.ViewHolder holder);

    public abstract void remove();
}
