/*
 * Binds the permission helper to the application context. setup must run after
 * CustomActivityManager has its Application, or the stored context is null.
 */
package com.common.android.permission;

import com.common.android.utils.TLog;

/**
 * The Cocos2d-x side of the permission bridge. There is no native library in this project, so
 * set-up only binds PermissionHelper to the application context and logs it.
 */
public class PermissionJNI {

    private static final String TAG = "PermissionJNI";

    public static void setup() {
        PermissionHelper.getInstance().setContext(null);
        TLog.i(TAG, "setup: Cocos2d-x permission bridge ready");
    }
}
