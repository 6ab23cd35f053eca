/*
 * The outcome a plugin passes to onAdPluginClosed when a full-screen ad ends.
 */
package com.common.android.base.adunit;

/**
 * How a full-screen ad closed. Only COMPLETED earns a reward; ERROR skips the close analytics.
 */
public enum AdCloseType {
    COMPLETED,
    SKIPPED,
    ERROR
}
