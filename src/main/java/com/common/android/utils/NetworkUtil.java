/*
 * Singleton whose work all runs on the main thread through one Handler. setNetworkListener clears
 * pending work and posts a first check. runCheck reports the result and schedules recheck while
 * offline, and recheck polls silently until online, then hands back to runCheck. The listener acts
 * as the token of a check cycle: each posted step compares it with mNetworkListener and stops once
 * a newer listener or null has replaced it. The loading view is a ProgressBar added to the top
 * activity's content view.
 */
package com.common.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.common.android.listener.AnalyticsListener;

/**
 * Checks connectivity for the SDK start-up. Setting a listener starts a check on the main thread:
 * onPreCheck, then onPostCheck with the result. While not connected it checks again every few
 * seconds and reports once connectivity comes, until the listener is removed. When allowed, a
 * loading view covers the top activity from onPreCheck until connected or the listener is removed.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * Offline for 10 s gives re-checks at about 3, 6, 9 and 12 s, and the one at 12 s reports.
     */
    private static final long RECHECK_INTERVAL_MS = 3000L;

    private static NetworkUtil instance = null;

    /**
     * Every posted step and view change runs on the main looper, so they never race each other.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean allowedToCheckNetwork = true;
    private boolean allowedToShowLoadingView = false;

    private AnalyticsListener.NetworkListener mNetworkListener = null;

    /**
     * Non-null only while a ProgressBar was added, which stops showLoadingView from adding a
     * second one.
     */
    private View mLoadingView = null;

    private NetworkUtil() {
    }

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public boolean isAllowedToCheckNetwork() {
        return allowedToCheckNetwork;
    }

    /** Set through InternalInterfaceManager.setAllowedToCheckNetwork. */
    public void setAllowedToCheckNetwork(boolean allowed) {
        this.allowedToCheckNetwork = allowed;
    }

    /** Set through MkSDK.Builder.needShowNetwrokCheckingProgress. */
    public void setAllowedToShowLoadingView(boolean allowed) {
        this.allowedToShowLoadingView = allowed;
    }

    /**
     * Stores the listener and, when it is not null, starts a connectivity check for it. Null
     * removes the listener and stops any pending re-check.
     */
    public void setNetworkListener(final AnalyticsListener.NetworkListener listener) {
        mNetworkListener = listener;
        // Removing every message drops the previous listener's pending re-check, so two poll loops
        // never run at once.
        mMainHandler.removeCallbacksAndMessages(null);
        if (listener == null) {
            // Removing the listener also removes the loading view.
            hideLoadingView();
            return;
        }
        mMainHandler.post(() -> {
            // A newer setNetworkListener call may have landed before this post ran.
            if (mNetworkListener != listener) {
                return;
            }
            listener.onPreCheck(this);
            // The view is added after onPreCheck returns, so settings changed inside onPreCheck
            // already apply.
            showLoadingView();
            runCheck(listener);
        });
    }

    private void runCheck(final AnalyticsListener.NetworkListener listener) {
        if (mNetworkListener != listener) {
            return;
        }
        boolean connected = isConnected();
        TLog.i(TAG, "Network check: connected = ", connected);
        if (connected) {
            // Hidden before onPostCheck, so the listener already sees the activity without it.
            hideLoadingView();
        }
        listener.onPostCheck(this, connected);
        // Compared again because onPostCheck may have removed or replaced the listener.
        if (!connected && mNetworkListener == listener) {
            mMainHandler.postDelayed(() -> recheck(listener), RECHECK_INTERVAL_MS);
        }
    }

    /** Repeats quietly until connected, then reports. */
    private void recheck(final AnalyticsListener.NetworkListener listener) {
        if (mNetworkListener != listener) {
            return;
        }
        // A re-check reports only the connected result; offline rounds call no listener.
        if (isConnected()) {
            runCheck(listener);
        } else {
            TLog.d(TAG, "Network still not connected, checking again in ", RECHECK_INTERVAL_MS, " ms");
            mMainHandler.postDelayed(() -> recheck(listener), RECHECK_INTERVAL_MS);
        }
    }

    private void showLoadingView() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // When showing is not allowed or no activity is on top, no view is added, and later hides
        // do nothing.
        if (!allowedToShowLoadingView || mLoadingView != null || activity == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLoadingView = progressBar;
        TLog.i(TAG, "Loading view shown on ", activity.getClass().getSimpleName());
    }

    private void hideLoadingView() {
        // The getParent check covers a view already gone with its activity. The field is cleared
        // either way, so a later show can add a fresh view.
        if (mLoadingView != null && mLoadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
            TLog.i(TAG, "Loading view removed");
        }
        mLoadingView = null;
    }

    private boolean isConnected() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            TLog.e(TAG, "No application context, network state unknown");
            // An unknown state counts as offline, which keeps the poll going until the Application
            // is set.
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which gives false.
        return info != null && info.isConnected();
    }
}
