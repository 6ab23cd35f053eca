/*
 * Singleton lifecycle listener that knows nothing until setApplication gives it the Application;
 * every answer comes from the callbacks after that. Created and resumed activities become the top
 * activity. Started and stopped activities move a counter that decides the background state.
 * Paused activities leave their class name for resumeFromInAppActivity. Activities are held
 * weakly, and a destroyed main or top activity is dropped. The callbacks run on the main thread
 * and the fields have no locking, so other threads may read stale values.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the app's activities through Application.ActivityLifecycleCallbacks: the newest created
 * or resumed (top) activity, the main (launcher) activity, whether the app is in the background, and whether a
 * resume comes back from one of the SDK's own activities.
 */
public class CustomActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "CustomActivityManager";

    /** Activities whose class is in this package tree are the SDK's own in-app activities. */
    private static final String IN_APP_ACTIVITY_PACKAGE = "com.common.android.";

    private static CustomActivityManager instance = null;

    /**
     * Source of getApplicationContext, which the other helpers rely on; null until setApplication.
     */
    private Application mApplication = null;

    /**
     * Weak, so this singleton never keeps a finished Activity alive.
     */
    private WeakReference<Activity> mTopActivity = null;
    private WeakReference<Activity> mMainActivity = null;
    private boolean mMainIsLauncher = false;

    /** Number of started and not yet stopped activities. */
    private int mStartedCount = 0;

    /** Class name of the last paused activity, the "record" that clearRecord clears. */
    private String mLastPausedActivityName = null;

    private CustomActivityManager() {
    }

    public static synchronized CustomActivityManager getInstance() {
        if (instance == null) {
            instance = new CustomActivityManager();
        }
        return instance;
    }

    /**
     * Unregisters before dropping the instance, so the old object stops receiving callbacks. The
     * next getInstance starts with no Application.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            if (instance.mApplication != null) {
                instance.mApplication.unregisterActivityLifecycleCallbacks(instance);
            }
            instance = null;
        }
    }

    /**
     * Registers the lifecycle callbacks once per application.
     */
    public void setApplication(Application application) {
        // Passing the same Application twice does nothing, so the callbacks are never registered
        // twice. A different Application moves the registration to it.
        if (application == null || application == mApplication) {
            return;
        }
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        mApplication = application;
        mApplication.registerActivityLifecycleCallbacks(this);
        TLog.d(TAG, "setApplication: ", application.getClass().getName());
    }

    public Application getApplication() {
        return mApplication;
    }

    public Context getApplicationContext() {
        return mApplication == null ? null : mApplication.getApplicationContext();
    }

    public Activity getMainActivity() {
        return mMainActivity == null ? null : mMainActivity.get();
    }

    public Activity getTopActivity() {
        return mTopActivity == null ? null : mTopActivity.get();
    }

    /** True when no activity of the app is started. */
    public boolean isAppBackground() {
        // Before setApplication, or when activities started before registration, the count is 0
        // and this reports background.
        return mStartedCount <= 0;
    }

    public boolean isMainActivity(Activity activity) {
        return activity != null && activity == getMainActivity();
    }

    /**
     * True when the activity resumes after one of the SDK's own activities was paused, e.g. the
     * game coming back from a full-screen ad activity.
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        String last = mLastPausedActivityName;
        // After an SDK activity is paused, the resumed game activity gives true, while the same
        // class pausing and resuming gives false. The record stays until clearRecord or the next
        // pause, so repeated resumes can each report true.
        return activity != null && last != null
                && !last.equals(activity.getClass().getName())
                && last.startsWith(IN_APP_ACTIVITY_PACKAGE);
    }

    public void clearRecord() {
        mLastPausedActivityName = null;
    }

    private static boolean isInAppActivity(Activity activity) {
        return activity.getClass().getName().startsWith(IN_APP_ACTIVITY_PACKAGE);
    }

    private static boolean isLauncherActivity(Activity activity) {
        Intent intent = activity.getIntent();
        // Only an intent with both the MAIN action and the LAUNCHER category counts.
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The first launcher activity becomes the main activity; until one is seen, the first of the
     * app's own (non-SDK) activities stands in. Also called on start and resume, because the
     * callbacks are often registered from the main activity's onCreate.
     */
    private void checkMainActivity(Activity activity) {
        // SDK activities never become the main activity.
        if (isInAppActivity(activity)) {
            return;
        }
        Activity main = getMainActivity();
        if (main == activity) {
            return;
        }
        // A splash activity without a launcher intent that is seen first stands in as main, and
        // the launcher activity replaces it when it appears. Once a launcher activity is main,
        // later launcher activities are ignored.
        if (isLauncherActivity(activity) && (main == null || !mMainIsLauncher)) {
            mMainActivity = new WeakReference<>(activity);
            mMainIsLauncher = true;
            TLog.d(TAG, "main activity: ", activity.getClass().getName());
        } else if (main == null) {
            mMainActivity = new WeakReference<>(activity);
            mMainIsLauncher = false;
            TLog.d(TAG, "main activity (first created): ", activity.getClass().getName());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A new activity comes on top, so a dialog from its onCreate shows on it.
        mTopActivity = new WeakReference<>(activity);
        checkMainActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When switching activities, the new one starts before the old one stops. The count
        // therefore stays above 0, and no background is reported.
        mStartedCount++;
        checkMainActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mTopActivity = new WeakReference<>(activity);
        checkMainActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the class name is kept, so no reference to the paused Activity is held.
        mLastPausedActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when stops arrive for activities that
        // started before registration.
        if (mStartedCount > 0) {
            mStartedCount--;
        }
        if (isAppBackground()) {
            TLog.d(TAG, "App entered background");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A reference already cleared by garbage collection reads null and matches no destroyed
        // activity.
        if (activity == getMainActivity()) {
            mMainActivity = null;
            mMainIsLauncher = false;
        }
        if (activity == getTopActivity()) {
            mTopActivity = null;
        }
    }
}
