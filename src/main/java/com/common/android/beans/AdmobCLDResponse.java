/*
 * Top-level Gson target of the AdMob mediation config. Only the initializer settings are mapped,
 * and Gson ignores every other key.
 */
package com.common.android.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Gson bean of the AdMob app's mediation config (googleads.g.doubleclick.net/getconfig/pubsetting):
 * {"initializer_settings": {"config": {"<adapter class name>": {...}, ...}}, ...}.
 */
public class AdmobCLDResponse {
    /**
     * Null when the response has no such key, so check it before calling getConfig.
     */
    @SerializedName("initializer_settings")
    private AdmobInitializationSettings initializerSettings;

    public AdmobCLDResponse() {
    }

    public AdmobInitializationSettings getInitializerSettings() {
        return initializerSettings;
    }
}
