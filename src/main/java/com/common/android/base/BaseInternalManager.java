/*
 * Gives the SDK its storage and background threads. initAppDirs must run at start-up to fill
 * APP_FILES_DIR and launch the start-up work on a daemon thread. Two key-value stores hang off the
 * application context from CustomActivityManager: one SharedPreferences file, and one UTF-8 file
 * per key guarded by a single class-wide lock. Both stores return null or do nothing while no
 * context is available. A shared scheduled pool and a cached pool serve background work.
 */
package com.common.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's app folder, its local stores (one SharedPreferences file, and one file per key under
 * files/mk_local_values) and its background threads.
 */
public class BaseInternalManager {

    private static final String TAG = "BaseInternalManager";

    private static final String PREFS_NAME = "mk_sdk_prefs";
    private static final String LOCAL_VALUES_DIR = "mk_local_values";

    /** The app's files folder, Context.getFilesDir(); promo assets are saved here. */
    public static File APP_FILES_DIR = null;

    private static BaseInternalManager instance = null;

    /**
     * Guards every read and write of the per-key files, so a reader in this process never sees a
     * half-written value.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Four core threads for delayed and periodic tasks; the threads are daemons, so they do not
     * keep the process alive.
     */
    private final ScheduledExecutorService mScheduledThreadPool =
            new ScheduledThreadPoolExecutor(4, new NamedThreadFactory("mk-scheduled"));
    /**
     * Grows as needed and reuses idle threads.
     */
    private final ExecutorService mThreadPool =
            Executors.newCachedThreadPool(new NamedThreadFactory("mk-pool"));

    private BaseInternalManager() {
    }

    public static synchronized BaseInternalManager getInstance() {
        if (instance == null) {
            instance = new BaseInternalManager();
        }
        return instance;
    }

    /**
     * Sets APP_FILES_DIR to the app's files folder, creates it, then runs onReady on a background
     * thread.
     */
    public static void initAppDirs(Context context, Runnable onReady) {
        File dir = context.getFilesDir();
        // A failure to create the folder is only logged; APP_FILES_DIR is still set, so later
        // writes there may fail.
        if (!dir.exists() && !dir.mkdirs()) {
            TLog.e(TAG, "Cannot create ", dir.getAbsolutePath());
        }
        APP_FILES_DIR = dir;
        TLog.d(TAG, "APP_FILES_DIR = ", dir.getAbsolutePath());
        // onReady runs off the calling thread, so callers must not assume it has finished when
        // initAppDirs returns.
        getInstance().runOnNewSubThread(onReady);
    }

    public void runOnNewSubThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "mk-sub-thread");
        thread.setDaemon(true);
        thread.start();
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return mScheduledThreadPool;
    }

    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    private static Context appContext() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            TLog.e(TAG, "No application context yet, local store unavailable");
        }
        return context;
    }

    /** The SharedPreferences value, or null when absent. */
    public static String getLocalValueFromSP(String key) {
        Context context = appContext();
        if (context == null) {
            return null;
        }
        // All keys share one preferences file.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    public static void saveLocalValueToSP(String key, String value) {
        Context context = appContext();
        if (context == null) {
            return;
        }
        // apply() writes to disk asynchronously, so reads in this process see the value at once,
        // but a crash right after may lose it.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }

    /** The key's file; the key is URL-encoded so ids with "/" stay one file name. */
    private static File localValueFile(Context context, String key) {
        String fileName;
        try {
            // Encoding turns "/" into "%2F" and spaces into "+", so "a/b c" becomes the file
            // "a%2Fb+c".
            fileName = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return new File(new File(context.getFilesDir(), LOCAL_VALUES_DIR), fileName);
    }

    /** The file store's value, or null when absent. */
    public static String getLocalValueFromFile(String key) {
        Context context = appContext();
        if (context == null) {
            return null;
        }
        synchronized (FILE_LOCK) {
            File file = localValueFile(context, key);
            // A missing file, or a directory of that name, reads as absent.
            if (!file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                // Reads the whole file into one buffer sized from its length, looping because read
                // may return fewer bytes than asked.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    // If the file ends early, only the bytes actually read are decoded.
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Read errors are logged and reported as an absent value.
                TLog.e(TAG, "getLocalValueFromFile failed, key = ", key, ", ", e);
                return null;
            }
        }
    }

    /** Writes the value to its key's file; a null value deletes the file. */
    public static void saveLocalValueToFile(String key, String value) {
        Context context = appContext();
        if (context == null) {
            return;
        }
        synchronized (FILE_LOCK) {
            File file = localValueFile(context, key);
            if (value == null) {
                // The result of the delete is ignored; a missing file is already the absent state.
                file.delete();
                return;
            }
            File dir = file.getParentFile();
            // The folder is created on the first write.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // FileOutputStream truncates the file, so the new value replaces the old one entirely.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(value.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                TLog.e(TAG, "saveLocalValueToFile failed, key = ", key, ", ", e);
            }
        }
    }

    /** Daemon threads with readable names. */
    private static class NamedThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger count = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Thread names run prefix-1, prefix-2 and so on, counted separately for each factory.
            Thread thread = new Thread(r, prefix + "-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
