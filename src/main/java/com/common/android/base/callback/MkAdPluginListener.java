/*
 * The callbacks a plugin uses to report its load, show, click and close events to the full-screen
 * ad that owns it.
 */
package com.common.android.base.callback;

import com.common.android.base.adunit.AdCloseType;

/**
 * Events an MkAdBasePlugin reports to its MkFullScreenAd.
 */
public interface MkAdPluginListener {
    /** A load is starting. */
    void onAdPluginBeforeToLoad();

    void onAdPluginLoaded();

    void onAdPluginFailedToLoad(String errorLog);

    void onAdPluginClicked();

    void onAdPluginOpened();

    void onAdPluginOpenFailed(String errorLog);

    /**
     * extra carries optional strings after the close type.
     */
    void onAdPluginClosed(AdCloseType type, String... extra);
}
