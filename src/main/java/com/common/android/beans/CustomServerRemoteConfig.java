/*
 * Gson target of the custom server config. Its public JsonObject fields are filled by matching
 * JSON key names, so renaming a field breaks the mapping.
 */
package com.common.android.beans;

import com.google.gson.JsonObject;

/**
 * The custom server's config file "<package>/<version>.json". Each section is kept as raw JSON
 * and parsed by its user: the three promo sections as PromoAdRemoteConfig, remoteConfig as
 * AdsRemoteConfig. A missing section is null.
 */
public class CustomServerRemoteConfig {

    public JsonObject vitialPhone;

    public JsonObject vitialTablet;

    public JsonObject vitialBanner;

    public JsonObject remoteConfig;
}
