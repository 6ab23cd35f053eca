/*
 * Static helpers shared across the SDK: manifest meta-data reads, Gson conversion through one
 * shared instance, the debug and test-ads flags, screen checks, store links and file names from
 * URLs. Most helpers return null, "" or false for bad input instead of throwing, and log the
 * failure. getApplicationMetaData, isTablet and convertDpToPixel do not follow this rule. The only
 * state is the banner host context, which is held weakly so a destroyed Activity can be collected.
 */
package com.common.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Gson instances are thread-safe, so this one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    /** The Activity that hosts banners, set by AdsManager.registerContextForBanner. */
    private static WeakReference<Context> sBannerContext = null;

    /**
     * The application's manifest meta-data. Throws when the package cannot be found; every caller
     * catches Exception.
     */
    public static Bundle getApplicationMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data, so callers get null rather
        // than an empty Bundle.
        return info.metaData;
    }

    /**
     * A manifest meta-data value as text, or null when it is absent or cannot be read. Values the
     * manifest gives as ints or booleans are turned into their text.
     */
    public static String getStringMetaData(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            Bundle bundle = getApplicationMetaData(context);
            if (bundle == null) {
                return null;
            }
            Object value = bundle.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            // Catching Exception covers NameNotFoundException and any other failure from the
            // package manager; the key is then treated as absent.
            TLog.e(TAG, "getStringMetaData failed, key = ", key, ", ", e);
            return null;
        }
    }

    /**
     * Gson parse; null for a null, empty or unparsable string.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            // Gson reports syntax and type errors as JsonParseException subclasses.
            // IllegalStateException and ClassCastException cover JSON whose shape does not fit the
            // class. All three give null.
            TLog.e(TAG, "fromJson failed for ", cls.getSimpleName(), ": ", e.getMessage());
            return null;
        }
    }

    public static String toJson(Object object) {
        // Gson turns a null argument into the text "null".
        return GSON.toJson(object);
    }

    /**
     * True when the SDK runs in debug mode: the builder's debugMode once the SDK is initialized,
     * or the manifest's "DebugMode" flag read by MkSDK.getDebugMode.
     */
    public static boolean isDebug() {
        // The builder's flag decides only when it is true. A false builder value still lets the
        // manifest flag turn debug on.
        if (MkSDK.checkSDKInited() && MkSDK.getInstance().isDebugMode()) {
            return true;
        }
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Before CustomActivityManager has an Application, debug is false.
        if (context == null) {
            return false;
        }
        return MkSDK.getDebugMode(context);
    }

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not change with orientation, so a phone in landscape still
        // reads as not a tablet.
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static void registerContextForBanner(Context context) {
        // Held weakly, so this registry never keeps a finished Activity alive. A new call replaces
        // the previous registration.
        sBannerContext = context == null ? null : new WeakReference<>(context);
        TLog.d(TAG, "registerContextForBanner: ", context);
    }

    public static void unRegisterContextForBanner(Context context) {
        Context current = sBannerContext == null ? null : sBannerContext.get();
        // Clears only when the caller's context is the registered one or the reference is already
        // empty. This stops an old Activity that unregisters late from dropping a newer
        // registration.
        if (current == null || current == context) {
            sBannerContext = null;
            TLog.d(TAG, "unRegisterContextForBanner: ", context);
        }
    }

    /**
     * Opens the target (a market:// link or an http(s) URL) in the app that handles it.
     */
    public static void openAppStore(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target)) {
            TLog.e(TAG, "openAppStore: nothing to open, target = ", target);
            return;
        }
        // The target is trimmed, so spaces around it do not end up in the Uri.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target.trim()));
        // Callers may pass the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            TLog.i(TAG, "openAppStore: ", target);
        } catch (ActivityNotFoundException e) {
            // With no app that can handle the Uri, the call only logs.
            TLog.e(TAG, "openAppStore: no app can open ", target);
        }
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display metrics, so no context is needed. At density 2.0, 50dp gives
        // 100px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The tablet banner size {widthDp, heightDp}: the 728x90 leaderboard when the screen is wide
     * enough, the 468x60 full banner otherwise. Null when the screen size cannot be read.
     */
    public static int[] getAdjustBannerSize4Tablet(Context context) {
        if (context == null) {
            return null;
        }
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        // screenWidthDp is 0 when the width is undefined, and the method returns null then.
        if (screenWidthDp <= 0) {
            return null;
        }
        // Uses the current width, not the smallest one, so rotation can change the result. An
        // 800dp wide screen gets {728, 90}; a 600dp wide screen gets {468, 60}.
        if (screenWidthDp >= 728) {
            return new int[]{728, 90};
        }
        return new int[]{468, 60};
    }

    /**
     * True when the manifest's "TestAds" meta-data is true; the ad managers then build no ad units.
     * Absent means false.
     */
    public static boolean isTestAds(Context context) {
        // "true" in any case counts, and a boolean manifest value arrives here as "true" through
        // getStringMetaData.
        return "true".equalsIgnoreCase(getStringMetaData(context, "TestAds"));
    }

    /**
     * The extension of the URL's file with its leading dot, lower-cased: the text from the last "."
     * of the part after the last "/". This is the same rule the cross-promo activity uses to find
     * the downloaded files. "" when there is none.
     */
    public static String getFileExtFromUrl(String url) {
        String fileName = getFileNameFromUrl(url);
        // A name with no dot gives "", while a name ending in a dot gives ".".
        if (TextUtils.isEmpty(fileName) || fileName.lastIndexOf(".") == -1) {
            return "";
        }
        // "a/b/clip.MP4" gives ".mp4". A query string stays in, so "a/b/clip.mp4?v=2" gives
        // ".mp4?v=2".
        return fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
    }

    /** The part of the URL after its last "/". */
    public static String getFileNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // With no "/", lastIndexOf is -1, so the whole URL is returned. A URL ending in "/" gives
        // "".
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
