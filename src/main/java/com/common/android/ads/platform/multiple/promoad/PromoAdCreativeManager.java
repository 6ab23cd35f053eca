/*
 * Process-wide registry that keeps one PromoAdCreative per promo ad unit id, so every ad instance
 * on that id shares its promos and listeners. handlePromoAdCreativeJson is the entry point: it
 * checks the JSON, reuses or creates the creative, stores the JSON and feeds it to the creative.
 * Later calls with identical JSON only register the new listener. releasePromoAdCreative drops a
 * creative and its lock flag, while lock, unLock and isLocked keep a per-id flag for callers. The
 * maps are concurrent, and handlePromoAdCreativeJson is synchronized, so two such calls cannot
 * both create a creative for one id.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.text.TextUtils;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.utils.TLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one shared PromoAdCreative per promo ad unit id, the promo JSON last handled for each id,
 * a per-id lock and the request reason shared by all promo instances.
 */
public class PromoAdCreativeManager {
    private static final String TAG = "PromoAdCreativeManager";

    private static volatile PromoAdCreativeManager sInstance;

    private final Map<String, PromoAdCreative> mCreatives = new ConcurrentHashMap<>();
    /**
     * Raw JSON last accepted per id. It is compared verbatim with the next JSON, so any change in
     * whitespace or key order counts as new data and reloads the creative.
     */
    private final Map<String, String> mPromoAdJsons = new ConcurrentHashMap<>();
    /**
     * Ids callers have marked busy; this is only a flag, and nothing here waits on it.
     */
    private final Set<String> mLockedIds = ConcurrentHashMap.newKeySet();
    /**
     * One value for all ids, volatile so a reason set on one thread is seen by readers on another.
     */
    private volatile String mAdRequestReason;

    private PromoAdCreativeManager() {
    }

    public static PromoAdCreativeManager getInstance() {
        if (sInstance == null) {
            synchronized (PromoAdCreativeManager.class) {
                if (sInstance == null) {
                    sInstance = new PromoAdCreativeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Drops the creative of this id and its pending messages. The JSON last handled for the id is
     * kept, so a later instance can rebuild the creative from getPromoAdJson.
     */
    public static void releasePromoAdCreative(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        PromoAdCreative creative = getInstance().mCreatives.remove(adUnitId);
        if (creative != null) {
            TLog.i(TAG, "release promo creative, id = ", adUnitId);
            creative.release();
        }
        // The lock flag is cleared even when no creative existed, so a released id always starts
        // unlocked.
        getInstance().mLockedIds.remove(adUnitId);
    }

    /**
     * Re-picks the current promo of the creative for key, with trigger as the marker of the
     * listeners that hear the next asset download.
     */
    public void notifyUpdatePromoAdCreativeByKey(String key, String trigger) {
        PromoAdCreative creative = getPromoAdCreativeByKey(key);
        if (creative != null) {
            TLog.i(TAG, "notify update promo creative, id = ", key, ", trigger = ", trigger);
            creative.checkCurrentPromoAdIsChanged(trigger);
        }
    }

    public String getAdRequestReason() {
        return mAdRequestReason;
    }

    public void setAdRequestReason(String reason) {
        mAdRequestReason = reason;
    }

    public PromoAdCreative getPromoAdCreativeByKey(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        return mCreatives.get(adUnitId);
    }

    public String getPromoAdJson(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return null;
        }
        return mPromoAdJsons.get(adUnitId);
    }

    /**
     * Parses json as an array of promo creatives and loads it into the creative of adUnitId,
     * creating the creative first if needed; that starts the asset downloads. adEventPrefix
     * becomes the creative's trigger before loading, so listener's asset callbacks reach it even
     * when the assets are already on disk. A creative that already holds this same JSON is not
     * loaded again: listener is only registered, and told at once when the current promo can be
     * shown.
     */
    public synchronized void handlePromoAdCreativeJson(String adEventPrefix, String adUnitId, String json,
                                                       PromoAdStateListener listener) {
        // An empty id or JSON is ignored entirely: no listener is registered and nothing is called
        // back.
        if (TextUtils.isEmpty(adUnitId) || TextUtils.isEmpty(json)) {
            return;
        }
        JsonArray array;
        try {
            // A parse failure or a top level that is not an array (an object or a primitive) ends
            // in the catch. The stored JSON and creative stay as they were.
            array = new JsonParser().parse(json).getAsJsonArray();
        } catch (Exception e) {
            TLog.e(TAG, "promo json is not an array, id = ", adUnitId, ", error = ", e.getMessage());
            return;
        }
        // The type is computed before the cache check because both branches pass it on.
        String type = getCreativeType(array);

        PromoAdCreative creative = mCreatives.get(adUnitId);
        // Reuse needs both a live creative and identical JSON. After a release the creative is
        // gone, so the same JSON is loaded again into a new one.
        if (creative != null && json.equals(mPromoAdJsons.get(adUnitId))) {
            TLog.i(TAG, "promo json already handled, register listener only, id = ", adUnitId);
            creative.addPromoAdStateListener(listener);
            DfpCustomPromo current = creative.getCurrentDfpCustomPromo();
            // A late listener would miss events already sent. It gets the current promo and a
            // downloaded signal with alreadyPresent true, but only when the promo still has shows
            // and its files are on disk. The trigger match is skipped here.
            if (listener != null && current != null && current.isAvailableForShow()) {
                listener.onCurrentPromoAdUpdated(current, type);
                listener.onPromoAdAssetDownloaded(current, type, true);
            }
            return;
        }

        // New JSON for an id that already has a creative is loaded into that same object rather
        // than into a new one.
        if (creative == null) {
            creative = new PromoAdCreative();
            mCreatives.put(adUnitId, creative);
        }
        // Stored before loading, so the next call with this JSON takes the listener-only path.
        mPromoAdJsons.put(adUnitId, json);
        TLog.i(TAG, "handle promo json, id = ", adUnitId, ", type = ", type, ", items = ", array.size());
        creative.checkCurrentPromoAdIsChanged(adEventPrefix);
        creative.initDataFromJson(type, json, adUnitId);
        creative.addPromoAdStateListener(listener);
    }

    /**
     * The type of the first creative that names one, or FLAG_VITIAL.
     */
    private String getCreativeType(JsonArray array) {
        for (JsonElement element : array) {
            if (element.isJsonObject() && element.getAsJsonObject().has("type")) {
                JsonElement type = element.getAsJsonObject().get("type");
                // A type that is an object, an array, a JSON null or an empty string is skipped
                // and the search goes on. For example, [{"uuid":"a"},{"type":"banner"}] yields
                // "banner".
                if (type.isJsonPrimitive() && !TextUtils.isEmpty(type.getAsString())) {
                    return type.getAsString();
                }
            }
        }
        // No element names a type, which includes an empty array, so the creative is treated as
        // the vitial kind.
        return DfpCustomPromo.FLAG_VITIAL;
    }

    public boolean isLocked(String adUnitId) {
        // An empty or null id is never locked, and lock and unLock ignore it too.
        return !TextUtils.isEmpty(adUnitId) && mLockedIds.contains(adUnitId);
    }

    public void lock(String adUnitId) {
        if (!TextUtils.isEmpty(adUnitId)) {
            mLockedIds.add(adUnitId);
        }
    }

    public void unLock(String adUnitId) {
        if (!TextUtils.isEmpty(adUnitId)) {
            mLockedIds.remove(adUnitId);
        }
    }

    /**
     * Writes the promo's new state (its show counter) into the creative's lists and its cache.
     */
    public void updateCachedData(String adUnitId, DfpCustomPromo promo) {
        PromoAdCreative creative = getPromoAdCreativeByKey(adUnitId);
        // An unknown id or a null promo is silently ignored.
        if (creative != null && promo != null) {
            creative.updateCachedList(promo);
        }
    }
}
