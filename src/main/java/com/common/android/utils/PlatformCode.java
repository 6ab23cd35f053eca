/*
 * Reads the store code from the app's meta-data through AppUtils and turns it into a short store
 * name. getAppStoreName calls getStoreCode, so both fall back to 32 (Google Play) when the key is
 * absent or unreadable.
 */
package com.common.android.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * The store the app is built for, from the manifest's "PlatformCode" meta-data.
 * Codes: 32 Google Play ("gp", the default), 33 Amazon Appstore ("amazon"), 34 Chinese Android
 * stores ("cn"). Other codes are named by their number.
 */
public class PlatformCode {

    private static final String TAG = "PlatformCode";

    private static final int GOOGLE_PLAY = 32;
    private static final int AMAZON = 33;
    private static final int CN = 34;

    public static int getStoreCode(Context context) {
        try {
            Bundle bundle = AppUtils.getApplicationMetaData(context);
            Object value = bundle == null ? null : bundle.get("PlatformCode");
            if (value != null) {
                // String.valueOf followed by trim accepts either an int or a string value, so " 33
                // " gives 33. A non-numeric value throws NumberFormatException, which the catch
                // logs before 32 is returned.
                return Integer.parseInt(String.valueOf(value).trim());
            }
        } catch (Exception e) {
            TLog.e(TAG, "getStoreCode: ", e);
        }
        return GOOGLE_PLAY;
    }

    public static String getAppStoreName(Context context) {
        int code = getStoreCode(context);
        switch (code) {
            case GOOGLE_PLAY:
                return "gp";
            case AMAZON:
                return "amazon";
            case CN:
                return "cn";
            default:
                // Unknown codes come back as their decimal text, so 35 gives "35".
                return String.valueOf(code);
        }
    }
}
