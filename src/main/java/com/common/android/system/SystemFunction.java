/*
 * Records the application context and the store code given to setup. initNativeEnv logs them
 * together with the app version, store name, engine flag and SDK level. Each setup call replaces
 * the single instance and returns it, so call initNativeEnv on that returned value.
 */
package com.common.android.system;

import android.content.Context;
import android.os.Build;

import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;

/**
 * The environment the engine side works in: the application context and the store code. There
 * is no native library in this project, so the native set-up records and logs that environment.
 */
public class SystemFunction {

    private static final String TAG = "SystemFunction";

    /**
     * Overwritten by each setup call.
     */
    private static SystemFunction instance = null;

    private final Context context;

    private final int storeCode;

    private SystemFunction(Context context, int storeCode) {
        // Prefers the application context, so the stored reference does not keep an Activity
        // alive. A context whose getApplicationContext is null is kept as given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storeCode = storeCode;
    }

    public static SystemFunction setup(Context context, int storeCode) {
        instance = new SystemFunction(context, storeCode);
        TLog.i(TAG, "setup: package = ", instance.context.getPackageName(), ", store code = ", storeCode);
        return instance;
    }

    public void initNativeEnv() {
        TLog.i(TAG, "initNativeEnv: package = ", context.getPackageName(),
                ", version = ", SystemInfo.getAppVersion(context),
                ", store code = ", storeCode,
                ", store = ", PlatformCode.getAppStoreName(context),
                ", cocos2dx = ", AppPlateform.isCocos2dx(),
                ", sdk = ", Build.VERSION.SDK_INT);
    }
}
