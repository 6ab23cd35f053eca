// Stand-in for com.downloader.request.DownloadRequest (com.mindorks.android:prdownloader): fetches
// the URL on a background thread into a temp file, renames it to dirPath/fileName, and reports on
// the main thread. After cancel() no callback is made.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lacks the library's setters for start, pause, cancel and progress listeners, and never resumes a
 * partial file: every start fetches the whole body again.
 */
public class DownloadRequest {

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 20 * 1000;
    private static final int MAX_REDIRECTS = 5;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PRDownloader");
        t.setDaemon(true);
        return t;
    });

    private final String url;
    private final String dirPath;
    private final String fileName;
    /**
     * Ids come from a process-wide counter, so two requests for the same URL, folder and name get
     * different ids; the library derives the id from those three values, so they would share one.
     */
    private final int downloadId = NEXT_ID.getAndIncrement();
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private Future<?> future;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public int start(final OnDownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        future = EXECUTOR.submit(() -> {
            Error error = null;
            try {
                download();
            } catch (IOException e) {
                error = new Error(e.getMessage() != null ? e.getMessage() : e.toString());
            }
            if (cancelled || listener == null) {
                return;
            }
            final Error result = error;
            mainHandler.post(() -> {
                if (cancelled) {
                    return;
                }
                if (result == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(result);
                }
            });
        });
        return downloadId;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        if (future != null) {
            future.cancel(true);
        }
    }

    private void download() throws IOException {
        HttpURLConnection c = open(url);
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dirPath);
        }
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".download" + downloadId + ".tmp");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        if (cancelled) {
            temp.delete();
            throw new IOException("cancelled");
        }
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            temp.delete();
            throw new IOException("cannot move the download to " + target);
        }
    }

    /** Connects, following redirects (also between http and https), and checks for HTTP 2xx. */
    private HttpURLConnection open(String location) throws IOException {
        URL current = new URL(location);
        for (int hop = 0; ; hop++) {
            HttpURLConnection c = (HttpURLConnection) current.openConnection();
            connection = c;
            if (cancelled) {
                throw new IOException("cancelled");
            }
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null && hop < MAX_REDIRECTS) {
                current = new URL(current, c.getHeaderField("Location"));
                c.disconnect();
                continue;
            }
            if (code < 200 || code >= 300) {
                String message = c.getResponseMessage();
                c.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
            }
            return c;
        }
    }
}
