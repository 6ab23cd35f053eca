/*
 * Gives a secondary process its own WebView data directory before any WebView exists, then always
 * runs the caller's continuation. The static flag makes the work happen at most once per process.
 */
package com.common.android.utils;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

public class WebViewHelper {

    private static final String TAG = "WebViewHelper";

    private static boolean sDataDirectorySet = false;

    /**
     * Since API 28 a WebView data directory may be used by one process only, so a secondary
     * process gets its own directory suffix. Then runs onDone.
     */
    public static void initWebComponents(Application application, Runnable onDone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !sDataDirectorySet) {
            String processName = Application.getProcessName();
            // The main process's name equals the package name and keeps the default directory. For
            // a process "com.x:ads" the suffix becomes "com.x_ads".
            if (processName != null && !processName.equals(application.getPackageName())) {
                try {
                    WebView.setDataDirectorySuffix(processName.replace(':', '_'));
                    TLog.d(TAG, "WebView data directory suffix set for process ", processName);
                } catch (IllegalStateException e) {
                    // A WebView was already created in this process.
                    TLog.w(TAG, "setDataDirectorySuffix: ", e.getMessage());
                }
            }
            // The flag is set even in the main process or after a failed call, so later calls on
            // API 28+ skip straight to onDone.
            sDataDirectorySet = true;
        }
        onDone.run();
    }
}
