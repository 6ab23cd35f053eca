/*
 * Holds the mediation config's map from adapter name to settings, which Gson fills through the
 * field name "config".
 */
package com.common.android.beans;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Gson bean of "initializer_settings": "config" maps each mediation adapter class name to its
 * settings.
 */
public class AdmobInitializationSettings {
    /**
     * Values stay raw JsonElement, so adapters whose settings differ in shape all parse.
     */
    private Map<String, JsonElement> config;

    public AdmobInitializationSettings() {
    }

    /**
     * Never null: an absent "config" gives an empty map.
     */
    public Map<String, JsonElement> getConfig() {
        // The empty map is stored, so later calls return the same instance and any additions
        // persist.
        if (config == null) {
            config = new HashMap<>();
        }
        return config;
    }
}
