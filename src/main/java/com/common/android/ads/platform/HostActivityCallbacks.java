/*
 * Base for the activity lifecycle listeners of the banner and rect bases. It turns the created,
 * started, stopped and save-state callbacks into no-ops, so subclasses only implement resume,
 * pause and destroy. register() attaches the listener to the current Application at most once.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.android.utils.CustomActivityManager;

/**
 * Pause, resume and destroy of the app's activities for BaseBanner and BaseRect. Each keeps one
 * static instance, registered once per Application, so a destroyed and rebuilt manager does not
 * leave stale callbacks behind.
 */
abstract class HostActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    private Application mApplication;

    /** Registers on the SDK's application, moving off the previous one when it changed. */
    void register() {
        Application application = CustomActivityManager.getInstance().getApplication();
        // A null application leaves the registration as it was, and the same application again is
        // a no-op; this keeps repeated calls from adding duplicate callbacks.
        if (application != null && application != mApplication) {
            if (mApplication != null) {
                mApplication.unregisterActivityLifecycleCallbacks(this);
            }
            application.registerActivityLifecycleCallbacks(this);
            mApplication = application;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
