/*
 * Callback with one completion method and no result or error argument.
 */
package com.common.android.datasync;

/**
 * Told on the main thread when a user-data backup/restore has finished.
 */
public interface DataBackupSyncListener {

    void onSyncFinished();
}
