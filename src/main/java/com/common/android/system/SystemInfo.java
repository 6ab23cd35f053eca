/*
 * Reads the installed package's versionName through the PackageManager.
 */
package com.common.android.system;

import android.content.Context;
import android.content.pm.PackageManager;

import com.common.android.utils.TLog;

/**
 * Facts about the installed app.
 */
public class SystemInfo {

    private static final String TAG = "SystemInfo";

    /**
     * The app's versionName, for example "1.2"; "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none, so that case also gives "".
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "getAppVersion: ", e.getMessage());
            return "";
        }
    }
}
