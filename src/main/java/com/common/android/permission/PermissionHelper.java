/*
 * Process-wide singleton that stores the context and the Unity message listener for permission
 * requests. The setters just replace the stored values. destroy drops the values together with the
 * instance, so the next getInstance starts empty.
 */
package com.common.android.permission;

import android.content.Context;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

/**
 * Holds the context and the Unity bridge that runtime-permission requests use.
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    /**
     * Guarded by the class lock that getInstance and destroy share.
     */
    private static PermissionHelper instance = null;

    private Context context;

    private UnityMessageListener unityMessageListener;

    private PermissionHelper() {
    }

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * null means the application context from CustomActivityManager.
     */
    public void setContext(Context context) {
        // Falls back to the application context, which is still null when CustomActivityManager
        // has no Application yet.
        this.context = context != null ? context
                : CustomActivityManager.getInstance().getApplicationContext();
        TLog.d(TAG, "setContext: ", this.context);
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
        TLog.d(TAG, "setUnityMessageListener: ", unityMessageListener);
    }

    /**
     * Clears the fields before dropping the instance, so a holder of the old reference no longer
     * reaches the context or the listener.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.context = null;
            instance.unityMessageListener = null;
            instance = null;
        }
    }
}
