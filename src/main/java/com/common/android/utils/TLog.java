/*
 * Thin wrappers over android.util.Log. Each level method builds its message with join, then logs
 * it under the given tag.
 */
package com.common.android.utils;

import android.util.Log;

/**
 * Logging helper: each call joins its parts with String.valueOf and logs the message under the tag
 * at the method's level.
 */
public class TLog {

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    private static String join(Object... parts) {
        // The varargs array is null only when a caller passes an explicit null array. A null
        // element inside the array is a different case and is handled below.
        if (parts == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // Parts are joined with no separator, and null parts become "null", so d(tag, "n=", 3,
            // null) logs "n=3null".
            sb.append(String.valueOf(part));
        }
        return sb.toString();
    }
}
