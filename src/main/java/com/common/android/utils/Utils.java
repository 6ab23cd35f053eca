/*
 * Two stateless device checks: whether the Play services package is installed, and whether a file
 * path decodes as an image.
 */
package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

public class Utils {

    private static final String TAG = "Utils";

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** Whether the Google Play services package is installed. */
    public static boolean checkPlayServices(Context context) {
        try {
            // Flags 0 asks for the bare package info. An absent package throws
            // NameNotFoundException, which is the only "not installed" signal used here.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.w(TAG, "Google Play services are not installed");
            return false;
        }
    }

    /** True if the file decodes as an image with a positive size. */
    public static boolean isValidBitmap(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated. A file that can't be
        // decoded leaves outWidth and outHeight non-positive, and the method then returns false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
