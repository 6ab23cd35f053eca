/*
 * Holds the ad unit ids, queue-1 index lists and timing values that Gson fills from the remote
 * config, and applies fallbacks when they are read. Field initializers give every list and timer
 * its default when the key is absent. The getters repair what a present key can break: null lists
 * become empty lists and bad timers become defaults. getAdsIds picks phone or pad ids on each
 * call, so the device check is never stored.
 */
package com.common.android.ads;

import android.content.Context;

import com.common.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads part of the remote config, built by Gson: the field names are the JSON keys. Id fields
 * are comma-separated ad unit ids ("ADMOB-ca-app-pub-...,DFP-/1234/unit"). Index lists are the
 * 1-based ad positions that join request queue 1. Timer values are in seconds; a missing or
 * non-positive timer falls back to its default.
 */
public class AdsRemoteConfig {
    private static final int DEFAULT_REQUEST_TIME_INTERVAL = 3;
    private static final int DEFAULT_BANNER_QUEUE_TIMER = 10;
    private static final int DEFAULT_INTERSTITIAL_QUEUE_TIMER = 5;
    private static final int DEFAULT_BANNER_REFRESH_TIMER = 15;

    private String phoneBannerIds;
    private String padBannerIds;
    private String phoneInterstitialIds;
    private String padInterstitialIds;
    private String phoneHouseInterstitialIds;
    private String padHouseInterstitialIds;
    private String phoneRewardedIds;
    private String padRewardedIds;
    /** Comma-separated "<vendorName><appId>" entries, e.g. "AMAZON-abc123". */
    private String appIDs;

    /**
     * Start empty, so a config without the key still yields a list. The getters return this same
     * list object whenever it is non-null.
     */
    private List<Integer> inQ1BannerIndexs = new ArrayList<>();
    private List<Integer> normalInterstitialInQ1Indexs = new ArrayList<>();
    private List<Integer> houseInterstitialInQ1Indexs = new ArrayList<>();
    private List<Integer> rewardInQ1Indexs = new ArrayList<>();

    /**
     * A key present in the JSON overrides these defaults even with 0 or a negative number, and the
     * getters then replace such values.
     */
    private int requestTimeInterval = DEFAULT_REQUEST_TIME_INTERVAL;
    private int bannerQueueTimer1 = DEFAULT_BANNER_QUEUE_TIMER;
    private int bannerQueueTimer2 = DEFAULT_BANNER_QUEUE_TIMER;
    private int interstitalQueueTimer1 = DEFAULT_INTERSTITIAL_QUEUE_TIMER;
    private int interstitalQueueTimer2 = DEFAULT_INTERSTITIAL_QUEUE_TIMER;
    private int bannerRefreshTimer = DEFAULT_BANNER_REFRESH_TIMER;

    public AdsRemoteConfig() {
    }

    /**
     * The ids of one ad type for the current device kind (pad ids on tablets). Null for types
     * without ids here.
     */
    public String getAdsIds(Context context, AdType type) {
        // Checked on every call, so one config serves both phones and tablets. For example, on a
        // tablet AdTypeRewardedAds gives padRewardedIds, while AdTypeNone, AdTypeNativeAds and
        // AdTypeRectAds always give null.
        boolean isTablet = AppUtils.isTablet(context);
        switch (type) {
            case AdTypeBannerAds:
                return isTablet ? padBannerIds : phoneBannerIds;
            case AdTypeInterstitialAds:
                return isTablet ? padInterstitialIds : phoneInterstitialIds;
            case AdTypeHouseInterstitialAds:
                return isTablet ? padHouseInterstitialIds : phoneHouseInterstitialIds;
            case AdTypeRewardedAds:
                return isTablet ? padRewardedIds : phoneRewardedIds;
            default:
                return null;
        }
    }

    public String getAppIDs() {
        return appIDs;
    }

    public String getPhoneBannerIds() {
        return phoneBannerIds;
    }

    public String getPadBannerIds() {
        return padBannerIds;
    }

    public String getPhoneInterstitialIds() {
        return phoneInterstitialIds;
    }

    public String getPadInterstitialIds() {
        return padInterstitialIds;
    }

    public String getPhoneHouseInterstitialIds() {
        return phoneHouseInterstitialIds;
    }

    public String getPadHouseInterstitialIds() {
        return padHouseInterstitialIds;
    }

    public List<Integer> getInQ1BannerIndexs() {
        return nonNull(inQ1BannerIndexs);
    }

    public List<Integer> getNormalInterstitialInQ1Indexs() {
        return nonNull(normalInterstitialInQ1Indexs);
    }

    public List<Integer> getHouseInterstitialInQ1Indexs() {
        return nonNull(houseInterstitialInQ1Indexs);
    }

    public List<Integer> getRewardInQ1Indexs() {
        return nonNull(rewardInQ1Indexs);
    }

    /** Minimum gap between two queued requests, in seconds. */
    public int getRequestTimeInterval() {
        // Unlike the timers, 0 is kept here and means no gap. Only negative values fall back, so
        // -1 gives 3.
        return requestTimeInterval >= 0 ? requestTimeInterval : DEFAULT_REQUEST_TIME_INTERVAL;
    }

    public int getBannerQueueTimer1() {
        return positive(bannerQueueTimer1, DEFAULT_BANNER_QUEUE_TIMER);
    }

    public int getBannerQueueTimer2() {
        return positive(bannerQueueTimer2, DEFAULT_BANNER_QUEUE_TIMER);
    }

    public int getInterstitalQueueTimer1() {
        return positive(interstitalQueueTimer1, DEFAULT_INTERSTITIAL_QUEUE_TIMER);
    }

    public int getInterstitalQueueTimer2() {
        return positive(interstitalQueueTimer2, DEFAULT_INTERSTITIAL_QUEUE_TIMER);
    }

    /** Banner rotation interval in seconds. */
    public int getBannerRefreshTimer() {
        return positive(bannerRefreshTimer, DEFAULT_BANNER_REFRESH_TIMER);
    }

    // An explicit JSON null replaces the list with null, and 0 replaces a timer default.
    private static List<Integer> nonNull(List<Integer> list) {
        // The fallback is a new list on each call, so changes to it are lost. A non-null field is
        // returned itself, so changes to it are kept.
        return list != null ? list : new ArrayList<>();
    }

    /**
     * For example, 20 stays 20, while 0 or -5 becomes the fallback, which is 10 for a banner queue
     * timer.
     */
    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }
}
