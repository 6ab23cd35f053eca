/*
 * Callback pair for a download: the saved path on success, the exception on failure.
 */
package com.common.android.listener;

/**
 * Result of a file download.
 */
public interface FileLoadListener {

    void onFileLoadedSuccess(String filePath);

    void onFileLoadFailed(Exception e);
}
