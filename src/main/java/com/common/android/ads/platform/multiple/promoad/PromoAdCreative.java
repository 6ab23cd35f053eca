/*
 * Keeps the promo items of one ad creative and gets their media files onto disk so one of them can
 * be shown. initDataFromJson must run first: it creates the listener list, rank map, rank list and
 * main-thread handler, then calls processData, which merges the incoming JSON array with the copy
 * saved under mUUID, groups items by rank and seeds mAssetsPreCachedList with items already
 * showable. startPreload then builds mPreloadList on a sub-thread and tryBatchDownloadAssets walks
 * it one item at a time through downloadAssetsByTurn and checkNextDownloadTurn. Items whose
 * attempts run out land in mFailedList, which a 60 s Timer chain retries.
 * pickAvailableFromPreCachedAdsList chooses mCurrentDfpCustomPromo from the lowest rank that has a
 * showable item and reports it to the listeners.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State is touched from the main-looper handler, sub-threads started through BaseInternalManager,
 * the thread pool used by cacheJsonInfoToDisk and the retry Timer's thread. This is why most lists
 * are CopyOnWriteArrayList and the map is a ConcurrentHashMap, but the per-rank lists inside the
 * map are plain ArrayLists.
 */
public class PromoAdCreative {
    /**
     * initDataFromJson appends "_id:" plus the creative id, and it does so again on every call, so
     * a second call yields a tag with two suffixes.
     */
    private String TAG = "PromoAdCreative";

    /**
     * Codes returned by getFileTypeFromUrl; downloadPromoAdFileAssetFromUrl uses them to choose
     * its start and success events and to decide whether the file gets a bitmap check.
     */
    private static final int FILE_IMG = 1;
    private static final int FILE_VIDEO = 2;
    private static final int FILE_GIF = 3;

    /**
     * Consecutive handler message codes starting at 1000; handleMessage acts on MSG_BATCH_PRELOAD,
     * MSG_ASSET_LOADED and MSG_ASSET_LOAD_FAILED.
     */
    private static final int MSG_RETRY = 1000;
    private static final int MSG_UPDATE = MSG_RETRY + 1;
    private static final int MSG_RETRY_OBJ = MSG_UPDATE + 1;
    private static final int MSG_ASSET_LOADED = MSG_RETRY_OBJ + 1;
    private static final int MSG_ASSET_LOAD_FAILED = MSG_ASSET_LOADED + 1;
    private static final int MSG_BATCH_PRELOAD = MSG_ASSET_LOAD_FAILED + 1;

    /**
     * Serves as the per-item attempt budget passed to downloadAssetsByTurn, and as the "full" size
     * in checkIfCanRemoveFromFullPreloadList and loopProcessPreloadAdsList.
     */
    private static final int MAX_PRELOAD_COUNT = 3;

    /**
     * Created by initDataFromJson, so addPromoAdStateListener and the notify loops need that call
     * to have happened first.
     */
    private CopyOnWriteArrayList<PromoAdStateListener> mPromoAdStateListeners;
    private String mAdCreativeId;
    private String mAdType;
    /**
     * Maps each rank to its items; each value is an ArrayList built in processData and
     * deduplicated with DfpCustomPromo.equals.
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap;
    /**
     * Holds every item as one flat list; saveSerializationJson writes it to disk wrapped in
     * CachedCreativeData. It stays null until processData runs.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> cachedDfpCustomPromoList = null;
    /**
     * Ascending copy of the map's keys, rebuilt by reSortRankKeyList; preparePreloadList and
     * initAssetsPreCachedList walk ranks in this order.
     */
    private ArrayList<Integer> mRankList = null;
    private Handler mPromoAdHandler;
    private String mTrigger;
    private Gson mGson = null;
    /**
     * Set to the creative id; used as the file key for the cached JSON and, with "_TIME" appended,
     * as the preference key for the save time.
     */
    private String mUUID;
    /**
     * Collects items whose download budget reached zero; retryLoadAssetsFromFailedList empties it
     * into a new batch.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mFailedList = new CopyOnWriteArrayList<DfpCustomPromo>();
    /**
     * Non-null only while a retry run is scheduled. It is volatile because the Timer thread clears
     * it and other threads read it.
     */
    private volatile Timer mFailedListRetryTimer = null;
    /**
     * Items whose files still need downloading, in rank order; cachePreloadAdsList hands this same
     * object to the batch.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mPreloadList = new CopyOnWriteArrayList<DfpCustomPromo>();
    /**
     * Pool that pickAvailableFromPreCachedAdsList chooses from. Items enter it when they were
     * showable at the time they were checked, and through updateCachedList and
     * loopProcessPreloadAdsList.
     */
    private CopyOnWriteArrayList<DfpCustomPromo> mAssetsPreCachedList = new CopyOnWriteArrayList<DfpCustomPromo>();
    private DfpCustomPromo mCurrentDfpCustomPromo;
    public DfpCustomPromo getCurrentDfpCustomPromo() {
        return mCurrentDfpCustomPromo;
    }

    /**
     * Gives the same answer as isAdAssetsAvailable: false when no item is current, otherwise the
     * current item's own show check.
     */
    public boolean isAvailable(){
        if(mCurrentDfpCustomPromo != null){
            return mCurrentDfpCustomPromo.isAvailableForShow();
        }else {
            return false;
        }
    }

    //缓存数据是否已超过24小时
    public boolean isExpired() {
        // Reads the millisecond time stamp written by updateCachedTime. The delta is integer
        // hours, so a save 23 h 59 min ago gives 23 and is not expired, while 24 h 0 min gives 24
        // and is. A missing stamp counts as not expired; a non-numeric stamp makes Long.parseLong
        // throw.
        String sExpiredFlag = BaseInternalManager.getLocalValueFromSP(mUUID + "_TIME");
        if (!TextUtils.isEmpty(sExpiredFlag)) {
            long savedTime = Long.parseLong(sExpiredFlag);
            long delta = (System.currentTimeMillis() - savedTime) / 1000 / 3600;
            TLog.i(TAG, "check expired: delta =  ", delta, " hour(s)");
            return delta >= 24;
        } else {
            return false;
        }
    }

    public void updateCachedTime() {
        // Resets the 24-hour window that isExpired measures; only the fresh-parse branch of
        // processData calls it.
        BaseInternalManager.saveLocalValueToSP(mUUID + "_TIME", System.currentTimeMillis() + "");
    }

    public void updateCachedJson(String jsonList) {
        // Writes under mUUID, the same key initDataFromJson reads back before calling processData.
        BaseInternalManager.saveLocalValueToFile(mUUID, jsonList);
    }


    /**
     * Two paths. With an expired or absent disk copy, the new array is taken as it is and saved
     * with a new time stamp. Otherwise the cached list and the new array are compared by unique
     * keys, and cached objects are kept for keys present in both. Both paths end by sorting the
     * ranks and seeding mAssetsPreCachedList.
     */
    private void processData(String jsonParam, String adsJsonParam, String type) {
        if (isExpired() || TextUtils.isEmpty(jsonParam)) {
            TLog.i(TAG, type, "--> new data:", adsJsonParam);
            try {
                JsonParser jsonParser = new JsonParser();
                JsonArray arrayObj = jsonParser.parse(adsJsonParam).getAsJsonArray();
                Gson gs = new Gson();
                long beginLoopTime = System.currentTimeMillis();
                for (JsonElement obj : arrayObj) {
                    // Each element becomes its own object. An element Gson maps to null, or a
                    // non-array payload, throws inside the try; the loop stops, items already
                    // added stay, and the time stamp and disk copy are not written because those
                    // calls follow the loop.
                    DfpCustomPromo dcpp = gs.fromJson(obj, DfpCustomPromo.class);
                    // Items that advertise the host app itself are dropped before grouping, so
                    // they never reach the map, the cache or the preload list.
                    if (checkIsSelfAppBundleId(dcpp.getBundleId())) {//过滤自身app的id
                        continue;
                    }
                    boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dcpp.getBundleId());
                    dcpp.setAppInstalled(installed);
                    List<DfpCustomPromo> tmp = mDfpCustomPromoMap.get(dcpp.getRank());
                    if (tmp == null) {
                        tmp = new ArrayList<DfpCustomPromo>();
                    }
                    // Deduplication here uses DfpCustomPromo.equals, while isContained elsewhere
                    // uses isEquals; the two may not agree.
                    if (!tmp.contains(dcpp)) {
                        tmp.add(dcpp);
                    }
                    // The put is repeated even when the list already existed; it is harmless
                    // because the same list object is stored again.
                    mDfpCustomPromoMap.put(dcpp.getRank(), tmp);
                    if (cachedDfpCustomPromoList == null) {
                        cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
                    }
                    if (!cachedDfpCustomPromoList.contains(dcpp)) {
                        cachedDfpCustomPromoList.add(dcpp);
                    }
                }
                TLog.i(TAG,"Promo ads json, parse json (loop json array) total cost:",
                        System.currentTimeMillis() - beginLoopTime," ms");
                long beginSaveJsonTime = System.currentTimeMillis();
                // Time stamp first, then JSON, so the window restarts from this parse even if
                // serialization then throws.
                updateCachedTime();
                saveSerializationJson();
                TLog.i(TAG,"Promo ads json, save json cost:",
                        System.currentTimeMillis() - beginSaveJsonTime," ms");
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }
        } else if (!TextUtils.isEmpty(jsonParam)) { //进行复杂的比较
            TLog.i(TAG, "\u6570\u636e\u572824\u5c0f\u65f6\u6709\u6548\u671f\u5185\uff0c\u5f00\u59cb\u76f8\u5173\u5904\u7406\u903b\u8f91---->>>");
            CopyOnWriteArrayList<DfpCustomPromo> oldCachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<DfpCustomPromo> newDfpCustomPromoList = new CopyOnWriteArrayList<>();
            if (cachedDfpCustomPromoList == null) {
                cachedDfpCustomPromoList = new CopyOnWriteArrayList<>();
            }

            //process old ads json
            CachedCreativeData cachedCreativeData = null;
            try {
                initGsonBuilder();
                // A null list inside CachedCreativeData makes addAll throw; the catch then leaves
                // oldCachedDfpCustomPromoList empty.
                cachedCreativeData = mGson.fromJson(jsonParam, CachedCreativeData.class);
                if (cachedCreativeData != null) {
                    oldCachedDfpCustomPromoList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                }
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }

            //process new ads json
            try {
                JsonParser jsonParser = new JsonParser();
                JsonArray arrayObj = jsonParser.parse(adsJsonParam).getAsJsonArray();
                Gson gs = new Gson();
                // Collects the new items in arrival order, deduplicated by equals and with the
                // host app removed, before they are published to newDfpCustomPromoList.
                List<DfpCustomPromo> tmpNewList = new ArrayList<DfpCustomPromo>();
                for (JsonElement obj : arrayObj) {
                    DfpCustomPromo dcpp = gs.fromJson(obj, DfpCustomPromo.class);
                    if (checkIsSelfAppBundleId(dcpp.getBundleId())) {//过滤自身app的id
                        continue;
                    }
                    dcpp.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dcpp.getBundleId()));
                    if (!tmpNewList.contains(dcpp)) {
                        tmpNewList.add(dcpp);
                    }
                }
                newDfpCustomPromoList.addAll(tmpNewList);
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
                // Unreadable new data keeps the cached list as it is.
                newDfpCustomPromoList.addAll(oldCachedDfpCustomPromoList);
            }

            // Keys come from getCalculatedUniqueKey in list order. Because getAppendedKey hashes
            // the concatenation, the same keys in a different order also count as a change.
            List<String> keyListOld = getKeyListFromDataList(oldCachedDfpCustomPromoList);
            List<String> keyListNew = getKeyListFromDataList(newDfpCustomPromoList);
            String oldMixedVal = getAppendedKey(keyListOld);
            TLog.i(TAG, "oldMixedKey:", oldMixedVal);
            String newMixedVal = getAppendedKey(keyListNew);
            TLog.i(TAG, "newMixedKey:", newMixedVal);

            // The merge and map fill run only when both hashes are non-empty; otherwise the map
            // keeps what it already held.
            if (!TextUtils.isEmpty(oldMixedVal) && !TextUtils.isEmpty(newMixedVal)) {
                //比较2个列表的key 及  拼接值是否相同
                boolean isNeedRetouch = false;
                if (!oldMixedVal.equals(newMixedVal)) {
                    isNeedRetouch = true;
                    // Example: old keys [A,B,C] and new keys [B,C,D] give intersection [B,C] and
                    // then [B,C,D]. B and C are taken from the old list, keeping their stored
                    // state, and D comes from the new list; A is dropped.
                    List<String> intersectionList = mixList(keyListOld, keyListNew);
                    List<String> newAddedKeyList = unionListWithoutRepeat(intersectionList, keyListNew);
                    if (newAddedKeyList != null && !newAddedKeyList.isEmpty()) {
                        for (String obj : newAddedKeyList) {
                            DfpCustomPromo item = getItemFromListByKey(oldCachedDfpCustomPromoList, obj);
                            if (item == null) {
                                item = getItemFromListByKey(newDfpCustomPromoList, obj);
                            }
                            if (item != null) {
                                cachedDfpCustomPromoList.add(item);
                            }
                        }
                    }
                }
                // Identical hashes: the cached objects are reused as they are, with their counters
                // and flags.
                if (!isNeedRetouch) {
                    cachedDfpCustomPromoList.addAll(oldCachedDfpCustomPromoList);
                }
                // Install state is rechecked for every merged item, since the cached copy may be
                // up to 24 hours old, and then each item is filed under its rank.
                for (int i = 0; i < cachedDfpCustomPromoList.size(); i++) {
                    DfpCustomPromo promoItem = cachedDfpCustomPromoList.get(i);
                    if (promoItem != null) {
                        promoItem.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(promoItem.getBundleId()));
                        List<DfpCustomPromo> tmp = mDfpCustomPromoMap.get(promoItem.getRank());
                        if (tmp == null) {
                            tmp = new ArrayList<DfpCustomPromo>();
                        }
                        if (!tmp.contains(promoItem)) {
                            tmp.add(promoItem);
                        }
                        mDfpCustomPromoMap.put(promoItem.getRank(), tmp);
                    }
                }
                // The disk copy is rewritten only when the key set changed. The time stamp is left
                // alone, so the 24 hours still count from the last full parse.
                if (isNeedRetouch) {
                    TLog.i(TAG, "To Update CacheJson");
                    saveSerializationJson();
                }
            }
        }
        // Runs after either branch. reSortRankKeyList must come first because
        // initAssetsPreCachedList walks mRankList.
        TLog.i(TAG, "mDfpCustomPromoMap size = ", mDfpCustomPromoMap.size());
        reSortRankKeyList();
        initAssetsPreCachedList();
    }

    /**
     * An empty payload returns before any setup, so the map, rank list, listener list and handler
     * stay null. An empty adCreativeId keeps the id and mUUID from an earlier call while mAdType
     * is still replaced.
     */
    public void initDataFromJson(String type, String adsJsonParam, String adCreativeId) {
        if (TextUtils.isEmpty(adsJsonParam)) {
            return;
        }
        if (!TextUtils.isEmpty(adCreativeId)) {
            mAdCreativeId = adCreativeId;
        }
        if (!TextUtils.isEmpty(adCreativeId)) {
            mUUID = adCreativeId;
        }
        mAdType = type;
        TAG += "_id:" + adCreativeId;
        if (mPromoAdStateListeners == null) {
            mPromoAdStateListeners = new CopyOnWriteArrayList<PromoAdStateListener>();
        }
        if (mDfpCustomPromoMap == null) {
            mDfpCustomPromoMap = new ConcurrentHashMap<Integer, List<DfpCustomPromo>>();
        }
        if (mRankList == null) {
            mRankList = new ArrayList<>();
        }
        initHandler();
        // Loads the earlier merged list saved by saveSerializationJson; an empty result sends
        // processData down the fresh-parse path.
        String jsonParam = BaseInternalManager.getLocalValueFromFile(mUUID);
        processData(jsonParam, adsJsonParam, type);
        //开始缓存本广告
        startPreload();
    }

    private void initGsonBuilder() {
        // Creates one Gson on first use and shares it between reading and writing
        // CachedCreativeData.
        if (mGson == null) {
            GsonBuilder gBuilder = new GsonBuilder();
            mGson = gBuilder.create();
        }
    }

    private void saveSerializationJson() {
        // Serializes the whole flat list, not only the changed item. It is called on the caller's
        // thread from processData and on the thread pool from cacheJsonInfoToDisk.
        initGsonBuilder();
        CachedCreativeData cachedCreativeData = new CachedCreativeData();
        cachedCreativeData.cachedDfpCustomPromoList = cachedDfpCustomPromoList;
        String jsonInfo = mGson.toJson(cachedCreativeData);
        updateCachedJson(jsonInfo);
    }

    private boolean isKeyContainedInList(List<String> dataList, String key) {
        // A null list counts as not containing the key.
        if (dataList != null) {
            return dataList.contains(key);
        }
        return false;
    }

    /**
     * 提取Ads List中的每个元素的key的集合。
     */
    private List<String> getKeyListFromDataList(List<DfpCustomPromo> dataList) {
        // Keeps the first-seen order of keys and drops repeats; getAppendedKey depends on that
        // order.
        List<String> tmp = new ArrayList<String>();
        if (dataList != null && !dataList.isEmpty()) {
            for (DfpCustomPromo obj : dataList) {
                String value = obj.getCalculatedUniqueKey();
                if (!tmp.contains(value)) {
                    tmp.add(value);
                }
            }
        }
        return tmp;
    }

    /**
     * 将key的集合拼接成一个key，再MD5生成唯一值
     */
    private String getAppendedKey(List<String> dataList) {
        // The keys are joined with no separator and hashed, so [A,B] and [B,A] give different
        // values.
        StringBuilder sBuilder = new StringBuilder();
        if (dataList != null) {
            for (String value : dataList) {
                sBuilder.append(value);
            }
        }
        return MD5Util.getValueEncodeByMD5(sBuilder.toString());
    }

    /**
     * 求2个List的交叉List
     */
    public List<String> mixList(List<String> list1, List<String> list2) {
        // Works on copies, so neither argument changes. The result keeps list1's order, including
        // any repeats in list1 that also occur in list2.
        List<String> oldKeyList = new ArrayList<String>(list1);
        List<String> newKeyList = new ArrayList<String>(list2);
        oldKeyList.retainAll(newKeyList);
        return oldKeyList;
    }

    /**
     * 求2个List的合并List
     */
    public List<String> unionList(List<String> list1, List<String> list2) {
        // A plain concatenation; repeats are kept, unlike unionListWithoutRepeat.
        List<String> oList = new ArrayList<String>(list1);
        List<String> nList = new ArrayList<String>(list2);
        oList.addAll(nList);
        return oList;
    }

    /**
     * 为了保证List中都是非重复的元素合并, 求2个List的合并List
     */
    public List<String> unionListWithoutRepeat(List<String> unionList, List<String> subList) {
        // Elements of subList already in unionList are removed, and the rest are appended after
        // unionList's own order. Example: [B,C] and [B,C,D] give [B,C,D]; repeats already inside
        // unionList remain.
        List<String> oList = new ArrayList<String>(unionList);
        List<String> nList = new ArrayList<String>(subList);
        nList.removeAll(oList);
        oList.addAll(nList);
        return oList;
    }

    /**
     * 获取指定列表中唯一key值对应的元素
     */
    private DfpCustomPromo getItemFromListByKey(List<DfpCustomPromo> dataList, String key) {
        // Linear scan that returns the first element with a matching unique key, or null for a
        // null or empty list.
        if (dataList != null && !dataList.isEmpty()) {
            for (DfpCustomPromo obj : dataList) {
                if (obj.getCalculatedUniqueKey().equals(key)) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Brings both lists up to date with the new object under the same unique key, then lets
     * cacheJsonInfoToDisk decide whether to write.
     */
    public void updateCachedList(DfpCustomPromo currentPromoAd) {
        updateList(mAssetsPreCachedList, currentPromoAd);
        updateList(cachedDfpCustomPromoList, currentPromoAd);
        cacheJsonInfoToDisk(currentPromoAd, false);
    }

    /**
     * Counts the non-forced, non-FLAG_VITIAL calls to cacheJsonInfoToDisk since the last write.
     */
    int showedCounter = 0;

    /**
     * FLAG_VITIAL items or isForced write at once. Other calls write only every sixth time: the
     * postfix test sees 0 through 4 on calls one to five, sees 5 on the sixth, and then resets.
     * The write runs on the shared thread pool.
     */
    public void cacheJsonInfoToDisk(DfpCustomPromo currentPromoAd, boolean isForced) {
        if (currentPromoAd == null) {
            return;
        }
        boolean bUpdateFlag = false;
        if (DfpCustomPromo.FLAG_VITIAL.equals(currentPromoAd.getType()) ||  isForced) {
            bUpdateFlag = true;
            showedCounter = 0;
        } else {
            if (showedCounter++ == 5) {
                showedCounter = 0;
                bUpdateFlag = true;
            }
        }
        if (bUpdateFlag) {
            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    saveSerializationJson();
                }
            });
        }
    }


    /**
     * Matches by unique key. A match is replaced in place, so its position and rank order hold;
     * otherwise the item is appended.
     */
    private void updateList(CopyOnWriteArrayList<DfpCustomPromo> srcList, DfpCustomPromo currentPromoAd) {
        int index = -1;
        for (int i = 0; i < srcList.size(); i++) {
            DfpCustomPromo item = srcList.get(i);
            if (item.getCalculatedUniqueKey().equals(currentPromoAd.getCalculatedUniqueKey())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            srcList.set(index, currentPromoAd);
        } else {
            srcList.add(currentPromoAd);
        }
    }


    /**
     * Null and already-registered listeners are ignored, so a listener is notified at most once
     * per event.
     */
    public void addPromoAdStateListener(PromoAdStateListener adStateListener) {
        if (adStateListener != null) {
            if (!mPromoAdStateListeners.contains(adStateListener)) {
                mPromoAdStateListeners.add(adStateListener);
            }
        }
    }

    private boolean isInited() {
        // True only after the map exists and holds at least one rank.
        return mDfpCustomPromoMap != null && mDfpCustomPromoMap.size() > 0;
    }


    private void initHandler() {
        if (mPromoAdHandler == null) {
            // Bound to the main looper, so messages sent from download threads are handled on the
            // main thread.
            mPromoAdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_BATCH_PRELOAD:
                            TLog.i(TAG, "-------MSG_BATCH_PRELOAD-------");
                            DfpCustomPromo obj = null;
                            if (msg.obj != null) {
                                obj = (DfpCustomPromo) msg.obj;
                            }
                            tryDownloadAssets(obj);
                            break;
                        case MSG_ASSET_LOADED:
                        // Both messages count as a finished download. maxBatchDownloadCounter is
                        // only ever assigned 0, so the first such message already meets the bound,
                        // resets both counters and fires the batch listener.
                        case MSG_ASSET_LOAD_FAILED:
                            downloadCounter++;
                            if (downloadCounter >= maxBatchDownloadCounter) {
                                downloadCounter = 0;
                                maxBatchDownloadCounter = 0;
                                if (mBatchPreloadAssetsListener != null) {
                                    mBatchPreloadAssetsListener.onBatchPreloadFinished();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    //更新安装状态,得走全量的列表
    public void updateAppInstalledState() {
        // Walks the full map rather than the preload lists. Only a change from not installed to
        // installed is applied; such an item is written into both cached lists and the creative
        // manager is told with mUUID and the last trigger.
        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return;
        }
        Set<Integer> checkSet = mDfpCustomPromoMap.keySet();
        for (Integer key : checkSet) {
            List<DfpCustomPromo> container = mDfpCustomPromoMap.get(key);
            if (container != null && !container.isEmpty()) {
                for (DfpCustomPromo obj : container) {
                    String bundleId = obj.getBundleId();
                    if (TextUtils.isEmpty(bundleId)) {
                        continue;
                    }
                    boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(bundleId);
                    // An item already marked installed is skipped, so an uninstall found here does
                    // not reset its flag.
                    if (!obj.isAppInstalled()) {
                        obj.setAppInstalled(installed);
                        if (installed) {
                            updateCachedList(obj);
                            PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mUUID,mTrigger);
                        }
                    }
                }
            }
        }
    }

    //根据uuid查找广告素材
    private DfpCustomPromo getDfpCustomPromoByUUId(String uuid) {
        // Returns the first item whose uuid equals the argument, in the map's key order; an empty
        // argument always gives null.
        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return null;
        }
        Set<Integer> checkSet = mDfpCustomPromoMap.keySet();
        for (Integer key : checkSet) {
            List<DfpCustomPromo> container = mDfpCustomPromoMap.get(key);
            if (container != null && !container.isEmpty()) {
                for (DfpCustomPromo obj : container) {
                    String objUUID = obj.getUuid();
                    if (!TextUtils.isEmpty(objUUID) && !TextUtils.isEmpty(uuid)) {
                        if (objUUID.equals(uuid)) {
                            return obj;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Uses the same filter as calculateDownloadList: still allowed to retry and with its files not
     * yet present.
     */
    private int calculateDownloadCount(List<DfpCustomPromo> list) {
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            DfpCustomPromo obj = list.get(i);
            if (obj.canRetryDownload()) {
                if (!obj.checkAdFilesAvailable()) {
                    count++;
                }
            }
        }
        return count;
    }

    private List<DfpCustomPromo> calculateDownloadList(List<DfpCustomPromo> list) {
        List<DfpCustomPromo> dList = new ArrayList<DfpCustomPromo>();
        for (int j = 0; j < list.size(); j++) {
            DfpCustomPromo item = list.get(j);
            if (item.canRetryDownload()) {
                if (!item.checkAdFilesAvailable()) {
                    TLog.i(TAG, "[[TJL]]>>>Batch to load item:", item,
                            ",rank = ", item.getRank(), ",frequency = ", item.getFrequency());
                    dList.add(item);
                }
            }
        }
        return dList;
    }

    public boolean updatePreloadAds() {
        return false;
    }

    public void checkCurrentPromoAdIsChanged(String trigger) {
        // Stores the trigger that later decides which listeners get onPromoAdAssetDownloaded; the
        // re-pick may leave the current item null when the pool has nothing showable.
        mTrigger = trigger;
        mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("checkCurrentPromoAdIsChanged");
    }

    private void startPreload() {
        // Runs off the caller's thread because preparing the list checks files and shuffles the
        // rank lists. The finish listener clears mPreloadList and itself, so a later batch starts
        // from an empty list.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            TLog.e(TAG, "CALL startPreload() on thread:", Thread.currentThread().getName());
                cachePreloadAdsList(list -> {
                    tryBatchDownloadAssets(list, () -> {
                        TLog.i(TAG, "onBatchPreloadFinished------");
                        downloadCounter = 0;
                        maxBatchDownloadCounter = 0;
                        if (mPreloadList != null) {
                            mPreloadList.clear();
                        }
                        mBatchPreloadAssetsListener = null;
                    });
                });

        });
    }

    public boolean isAdAssetsAvailable() {
        if(mCurrentDfpCustomPromo != null){
            return mCurrentDfpCustomPromo.isAvailableForShow();
        }else {
            return false;
        }
    }

    /**
     * Counters for the handler's completion messages; see initHandler.
     */
    private int maxBatchDownloadCounter = 0;
    private int downloadCounter = 0;
    /**
     * Set false after the first tryBatchDownloadAssets call.
     */
    private boolean bNewSession = true;

    private MkBatchPreloadAssetsListener mBatchPreloadAssetsListener = null;

    /**
     * The listener is stored so that checkNextDownloadTurn can call it when the walk reaches the
     * last index. A non-empty list starts at index 0 with the full attempt budget.
     */
    public void tryBatchDownloadAssets(List<DfpCustomPromo> preloadList, MkBatchPreloadAssetsListener listener) {
        downloadCounter = 0;
        mBatchPreloadAssetsListener = listener;
        if (preloadList.isEmpty()) {
            TLog.w(TAG, "[[TJL]]>>>Batch to download is not need! mPreloadList size = ", preloadList.size());
            // Nothing to download: an item is picked from files already on disk. Listeners whose
            // marker equals mTrigger get onPromoAdAssetDownloaded with true, and every listener
            // gets onCurrentPromoAdUpdated.
            mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch to download is not need");
            if (mCurrentDfpCustomPromo != null &&
                    mCurrentDfpCustomPromo.isAvailableForShow()) {
                TLog.w(TAG, "[[TJL]]>>>Batch to download is not need!mCurrentDfpCustomPromo != null");
                for (PromoAdStateListener obj : mPromoAdStateListeners) {
                    if (obj != null) {
                        if (mTrigger != null && mTrigger.equals(obj.getAdMarker())) {
                            obj.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                        }
                    }
                    if(obj != null){
                        obj.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                    }
                }
            }
        } else {
            TLog.i(TAG, "[[TJL]]>>>Batch to download ", preloadList.size(), " objects");
            downloadAssetsByTurn(preloadList, 0, MAX_PRELOAD_COUNT);
        }
        bNewSession = false;
    }

    /**
     * Runs after each download attempt and chooses among three outcomes: give up on the item once
     * attemptsLeft is 0, accept it when its files are showable, or download the same index again
     * with one attempt fewer. Giving up and accepting both move to the next index, or finish the
     * batch at the last one.
     */
    private void checkNextDownloadTurn(List<DfpCustomPromo> preloadList, int index, int attemptsLeft) {
        if (preloadList == null || preloadList.isEmpty() || preloadList.size() <= index) {
            TLog.d(TAG, "[[TJL]]>>>checkNextDownloadTurn:return------1 ");
            return;
        }
        DfpCustomPromo obj = preloadList.get(index);
        if (obj == null) {
            TLog.d(TAG, "[[TJL]]>>>checkNextDownloadTurn:return----2 ");
            return;
        }
        // Off the main thread each step waits one second, which spaces out consecutive downloads
        // and retries.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Last index: the batch listener fires first. In a startPreload batch that
                // listener clears mPreloadList, which is the list passed here, and nulls itself,
                // so retry batches of mFailedList finish without it. Then the current item is
                // re-picked and the failed list is retried.
                if (index == preloadList.size() - 1) {
                    if (mBatchPreloadAssetsListener != null) {
                        mBatchPreloadAssetsListener.onBatchPreloadFinished();
                    }
                    mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch pre load1");
                    if (mCurrentDfpCustomPromo != null) {
                        for (PromoAdStateListener obj : mPromoAdStateListeners) {
                            if(obj != null){
                                obj.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                            }
                            if (obj != null && mTrigger != null && mTrigger.equals(obj.getAdMarker())) {
                                obj.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                            }
                        }
                    }
                    retryLoadAssetsFromFailedList();
                } else {
                    downloadAssetsByTurn(preloadList, index + 1, MAX_PRELOAD_COUNT);
                }
            }
        };
        // Budget used up: the item is recorded once, compared with isEquals, and the walk goes on
        // so one bad item does not stop the rest.
        if (attemptsLeft == 0) {
            if (!isContained(mFailedList, obj)) {
                mFailedList.add(obj);
                TLog.w(TAG, "add to failed list: obj = " + obj.getCalculatedUniqueKey());
            }
            run.run();
        } else {
            // The first showable item also becomes the current one when none is set yet, so a
            // promo can be shown before the batch ends.
            if (obj.isAvailableForShow()) {
                if (!isContained(mAssetsPreCachedList, obj)) {
                    mAssetsPreCachedList.add(obj);
                }
                if (mCurrentDfpCustomPromo == null) {
                    mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList("Batch pre load2");
                    if (mCurrentDfpCustomPromo != null) {
                        for (PromoAdStateListener listener : mPromoAdStateListeners) {
                            if(listener != null){
                                listener.onCurrentPromoAdUpdated(mCurrentDfpCustomPromo, mAdType);
                            }
                            if (listener != null && mTrigger != null
                                    && mTrigger.equals(listener.getAdMarker())) {
                                listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                            }
                        }
                    }
                }
                run.run();
            } else {
                // Retries the same index with one less attempt. The logged number is
                // MAX_PRELOAD_COUNT - attemptsLeft + 1, so attemptsLeft 3, 2, 1 log attempts 1, 2,
                // 3. With the attemptsLeft=0 pass, an item gets at most four download calls.
                TLog.w(TAG, "retry to load ad assets\uff1a\u7b2c" + (MAX_PRELOAD_COUNT - attemptsLeft + 1) + "\u6b21:" + obj.getCalculatedUniqueKey());
                downloadAssetsByTurn(preloadList, index, attemptsLeft - 1);
            }
        }
    }

    private void retryLoadAssetsFromFailedList() {
        // Copies, then clears, so failures during this retry collect in a fresh mFailedList. Retry
        // batches also end through checkNextDownloadTurn, which calls this method again at their
        // last index; while a retry is scheduled, that call leaves the failures to it.
        if (mFailedListRetryTimer == null && mFailedList != null && mFailedList.size() > 0) {
            CopyOnWriteArrayList<DfpCustomPromo> tmp = new CopyOnWriteArrayList<>();
            for (int i = 0; i < mFailedList.size(); i++) {
                tmp.add(mFailedList.get(i));
            }
            TLog.w(TAG, "retryLoadAssetsFromFailedList: \u91cd\u8bd5\u5bf9\u8c61\u6709\uff1a" + mFailedList.size() + "\u4e2a");
            mFailedList.clear();
            // The copy starts at index 0 with a full budget; its own last-index step calls this
            // method again.
            downloadAssetsByTurn(tmp, 0, MAX_PRELOAD_COUNT);
            // Reschedules itself every 60 s on that Timer's thread, which ends with the run. The
            // chain stops only when a run finds mFailedList empty.
            final Timer timer = new Timer();
            mFailedListRetryTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mFailedListRetryTimer = null;
                    retryLoadAssetsFromFailedList();
                }
            }, 60 * 1000);

        }
    }

    /**
     * Dispatches on the item type. FLAG_BANNER downloads one GIF URL, FLAG_SCROLLING_BANNER the
     * icon and then the image, and any other type the image and then the video. The success flags
     * are ignored; checkNextDownloadTurn judges the item by isAvailableForShow. The index must be
     * below the list size, since get is called before any bounds test.
     */
    public void downloadAssetsByTurn(List<DfpCustomPromo> preloadList, int index, int attemptsLeft) {
        if (preloadList == null || preloadList.isEmpty()) {
            return;
        }

        DfpCustomPromo obj = preloadList.get(index);
        if (obj == null) {
            return;
        }

        if (DfpCustomPromo.FLAG_BANNER.equals(obj.getType())) {
            TLog.i(TAG, "[[TJL]]>>>Call runOnCurrentSubThread: fuck thread = ", Thread.currentThread().getName());
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifUrl = obj.getGifDownloadUrl();
                int promoAdRank = obj.getRank();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, promoAdRank, gifUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean bSuccess, boolean bExist) {
                        checkNextDownloadTurn(preloadList, index, attemptsLeft);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(obj.getType())) {
            // Icon first, then the image. The second download starts in the first's callback
            // whatever its result.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String iconUrl = obj.getIconDownloadUrl();
                String imgUrl = obj.getGifDownloadUrl();
                int promoAdRank = obj.getRank();
                TLog.i(TAG, "[[TJL]]>>>Call runOnCurrentSubThread: fuck2 thread = ", Thread.currentThread().getName());
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, promoAdRank, iconUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean bIconSuccess, boolean bIconExist) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, promoAdRank, imgUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean bSuccess, boolean bExist) {
                                checkNextDownloadTurn(preloadList, index, attemptsLeft);
                            }
                        });
                    }
                });
            });
        } else {
            // Every type other than the two banner flags takes this path, and its downloads are
            // tagged FLAG_VITIAL for event naming.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String videoUrl = obj.getVideoDownloadUrl();
                String imgUrl = obj.getImageDownloadUrl();
                int promoAdRank = obj.getRank();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, promoAdRank, imgUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean bImgSuccess, boolean bExist) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, promoAdRank, videoUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean bSuccess, boolean bExist) {
                                checkNextDownloadTurn(preloadList, index, attemptsLeft);
                            }
                        });
                    }
                });
            });
        }
    }

    private boolean checkIsSelfAppBundleId(String bundleId) {
        // A missing context or an empty bundle id yields false, so such items are not filtered
        // out.
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null && !TextUtils.isEmpty(bundleId)) {
            return bundleId.equals(context.getApplicationInfo().packageName);
        }
        return false;
    }

    /**
     * A standalone parse that does not touch instance state: it does not filter out the host app,
     * and parse errors are not caught, so they reach the caller. An empty argument gives an empty
     * map.
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String json) {
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> dataContainer = new ConcurrentHashMap<Integer, List<DfpCustomPromo>>();
        if (TextUtils.isEmpty(json)) {
            return dataContainer;
        }
        JsonParser jsonParser = new JsonParser();
        JsonArray arrayObj = jsonParser.parse(json).getAsJsonArray();
        Gson gs = new Gson();
        for (JsonElement obj : arrayObj) {
            DfpCustomPromo dcpp = gs.fromJson(obj, DfpCustomPromo.class);
            boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dcpp.getBundleId());
            dcpp.setAppInstalled(installed);
            List<DfpCustomPromo> tmp = dataContainer.get(dcpp.getRank());
            if (tmp == null) {
                tmp = new ArrayList<DfpCustomPromo>();
            }
            if (!tmp.contains(dcpp)) {
                tmp.add(dcpp);
            }
            dataContainer.put(dcpp.getRank(), tmp);
        }
        return dataContainer;
    }

    /**
     * Replaces the first item in the same rank whose bundle id matches and tells every listener.
     * No rank list, or no match, leaves the map unchanged with no notice.
     */
    public synchronized void updateCache(DfpCustomPromo dfpCustomPromo) {
        if (mDfpCustomPromoMap == null || dfpCustomPromo == null) {
            return;
        }
        List<DfpCustomPromo> subList = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
        if (subList == null) {
            return;
        }
        for (int i = 0; i < subList.size(); i++) {
            DfpCustomPromo dcp = subList.get(i);
            if (dcp.getBundleId().equals(dfpCustomPromo.getBundleId())) {
                subList.set(i, dfpCustomPromo);
                for (PromoAdStateListener item : mPromoAdStateListeners) {
                    if(item != null){
                        item.onCurrentPromoAdUpdated(dfpCustomPromo, mAdType);
                    }
                }
                break;
            }
        }
    }


    /**
     * Returns the smallest rank above currentrank, or -1. Example: ranks {1,3,5}: 3 gives 5, 5
     * gives -1, and 0 gives 1. The comparator never returns 0, which works here only because
     * keySet holds no repeats.
     */
    public int getNextRank(int currentrank) {
        ArrayList<Integer> keys = new ArrayList<>();
        keys.addAll(mDfpCustomPromoMap.keySet());
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? 1 : -1;
            }
        });
        for (int i = 0; i < keys.size(); i++) {
            int k = keys.get(i);
            if (k > currentrank) {
                return k;
            }
        }
        return -1;
    }

    @Deprecated
    public DfpCustomPromo pickAvailableDfpCustomPromo() {
        DfpCustomPromo resultItem = null;
        if (mDfpCustomPromoMap == null) {
            return resultItem;
        }
        ArrayList<Integer> keys = new ArrayList<>();
        keys.addAll(mDfpCustomPromoMap.keySet());
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? 1 : -1;
            }
        });
        for (int i = 0; i < keys.size(); i++) {
            int k = keys.get(i);
            List<DfpCustomPromo> itemList = mDfpCustomPromoMap.get(k);
            if (itemList != null) {
                List<DfpCustomPromo> dstList = new ArrayList<DfpCustomPromo>();
                boolean needToTryNext = true;
                for (int j = 0; j < itemList.size(); j++) {
                    DfpCustomPromo item = itemList.get(j);
                    if (item != null && item.isAvailableForPick()) {
                        needToTryNext = false;
                        dstList.add(item);
                    }
                }
                if (!needToTryNext && !dstList.isEmpty()) {
                    int randomIndex = new Random().nextInt(dstList.size());
                    resultItem = dstList.get(randomIndex);
                    TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: ", k);
                    break;
                } else {
                    TLog.e(TAG, "     ===>>>Picked [FAILED] in level: ", k);
                }
            }
        }
        return resultItem;
    }

    @Deprecated
    public DfpCustomPromo pickAvailableDfpCustomPromoByRank(int index, String... filteredBundleIds) {
        DfpCustomPromo resultItem = null;
        if (mDfpCustomPromoMap == null) {
            return resultItem;
        }
        boolean bContainsKey = mDfpCustomPromoMap.containsKey(index);
        if (!bContainsKey) {
            return resultItem;
        }
        TLog.i(TAG, "===>>>Pick Available DfpCustomPromo in level:", index);
        List<DfpCustomPromo> itemList = mDfpCustomPromoMap.get(index);
        if (itemList != null) {
            List<DfpCustomPromo> dstList = new ArrayList<DfpCustomPromo>();
            for (int j = 0; j < itemList.size(); j++) {
                DfpCustomPromo item = itemList.get(j);
                if (item != null) {
                    // Varargs called with no ids give an empty array, not null, so this branch
                    // runs with an empty filter.
                    if (filteredBundleIds != null) {
                        List<String> checkList = Arrays.asList(filteredBundleIds);
                        if (checkList.contains(item.getBundleId())) {
                            //do nothing
                        } else if (item.isAvailableForPick()) { //不在过滤列表中且可选
                            dstList.add(item);
                        }
                    } else if (item.isAvailableForPick()) {
                        dstList.add(item);
                    }
                }
            }
            if (!dstList.isEmpty()) {
                int randomIndex = new Random().nextInt(dstList.size());
                resultItem = dstList.get(randomIndex);
                TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: ", index);
                return resultItem;
            } else {
                TLog.e(TAG, "     ===>>>Picked [FAILED] in level: ", index);
            }
        }
        // Example: ranks [1,4,6] with rank 1 empty: nextIndex 2 is absent, the scan of 2 to 6
        // finds 4, and the search recurses at 4. At 6, nextIndex 7 is above the maximum, so the
        // scan is skipped, the call at 7 finds no key and null is returned.
        int nextIndex = index + 1;
        TLog.i(TAG, "\u9012\u5f52\u5f00\u59cb,index = ", nextIndex);
        if (mRankList != null && !mRankList.isEmpty()) {
            Map<Integer, Integer> tmp = new ConcurrentHashMap<Integer, Integer>();
            for (int weightValue : mRankList) {
                tmp.put(weightValue, weightValue);
            }
            Integer result = tmp.get(nextIndex);
            int maxIndex = mRankList.get(mRankList.size() - 1);
            if (result == null) {
                for (int i = nextIndex; i <= maxIndex; i++) {
                    Integer existingRank = tmp.get(i);
                    if (existingRank != null && nextIndex != existingRank) {
                        nextIndex = existingRank;
                        TLog.i(TAG, "\u9012\u5f52index\u9012\u589e\u6ca1\u6709\u627e\u5230\uff0c\u76f4\u63a5\u8df3\u5230\u4e0b\u4e00\u4e2aindex = ", nextIndex);
                        break;
                    }
                }
            }
        }

        return pickAvailableDfpCustomPromoByRank(nextIndex, filteredBundleIds);
    }

    /**
     * Picks a random element. A non-showable one is removed from the caller's list and the pick
     * repeats, so each call removes at most the list's size and recurses that deep before
     * returning null.
     */
    public DfpCustomPromo findItemToShow(List<DfpCustomPromo> sList) {
        if (sList != null && !sList.isEmpty()) {
            int idx = new Random().nextInt(sList.size());
            DfpCustomPromo result = sList.get(idx);
            if (result != null) {
                TLog.i(TAG, "     ===>>> try to pickAvailableFromPreloadAdsList For next show: in level: ",
                        result.getRank(),", index = ", idx,", showed times = ", result.getShowedCounter(), ",frequency = ", result.getFrequency());

                if (result.isAvailableForShow()) {
                    TLog.i(TAG, "     ===>>> pickAvailableFromPreloadAdsList For next show: [SUCCESSFULLY] in level: ",
                            result.getRank(), ", index = ", idx, ", showed times = ", result.getShowedCounter(), ",frequency = ", result.getFrequency(), ",random item =", result);
                    return result;
                } else {
                    sList.remove(result);
                }
            }
            return findItemToShow(sList);
        } else {
            return null;
        }
    }

    /**
     * Groups the pool by rank into a new map and tries ranks upward. findItemToShow removes items
     * only from these temporary lists, so mAssetsPreCachedList itself is unchanged. A found item
     * is reported to every listener before being returned.
     */
    public DfpCustomPromo pickAvailableFromPreCachedAdsList(String tag) {
        TLog.e(TAG, "[[TJL]]>>>pickAvailableFromPreCachedAdsList:",tag);
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> mapData = new ConcurrentHashMap<>();
        if (!mAssetsPreCachedList.isEmpty()) {
            DfpCustomPromo resultItem = null;
            for (int i = 0; i < mAssetsPreCachedList.size(); i++) {
                DfpCustomPromo promo = mAssetsPreCachedList.get(i);
                TLog.i(TAG, "[[TJL]]>>>mAssetsPreCachedList item = ", promo);
                Integer levelKey = promo.getRank();
                if (!mapData.containsKey(levelKey)) {
                    List<DfpCustomPromo> temp = new ArrayList<>();
                    temp.add(promo);
                    mapData.put(levelKey, temp);
                } else {
                    List<DfpCustomPromo> temp = mapData.get(levelKey);
                    temp.add(promo);
                }
            }

            if (!mapData.isEmpty()) {
                List<Integer> mapKeys = new ArrayList<>(mapData.keySet());
                Collections.sort(mapKeys, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o1 > o2 ? 1 : -1;
                    }
                });
                for (int i = 0; i < mapKeys.size(); i++) {
                    Integer curLevel = mapKeys.get(i);

                    TLog.e(TAG, "[[TJL]]>>>pickAvailableFromPreCachedAdsList,mapKeys size = ", mapKeys.size(), ",current key = ", curLevel);
                    List<DfpCustomPromo> sList = mapData.get(curLevel);
                    if (sList != null) {
                        resultItem = findItemToShow(sList);
                        if (resultItem != null) {
                            for (PromoAdStateListener obj : mPromoAdStateListeners) {
                                if(obj != null){
                                    obj.onCurrentPromoAdUpdated(resultItem, mAdType);
                                }
                            }
                        }
                        if (resultItem != null) {
                            return resultItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the list rather than clearing it, so code holding the old list keeps the old ranks.
     */
    private void reSortRankKeyList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        mRankList = new ArrayList<>();
        mRankList.addAll(mDfpCustomPromoMap.keySet());
        Collections.sort(mRankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 > o2 ? 1 : -1;
            }
        });
    }

    /**
     * Only adds. Items are taken rank by rank in ascending order when their files are showable and
     * they are not already pooled by isEquals; mRankList must already be built.
     */
    private void initAssetsPreCachedList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        for (int i = 0; i < mRankList.size(); i++) {
            int key = mRankList.get(i);
            List<DfpCustomPromo> list = mDfpCustomPromoMap.get(key);
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    DfpCustomPromo promo = list.get(j);
                    if (promo != null && promo.isAvailableForShow() &&  !isContained(mAssetsPreCachedList, promo)) {
                        mAssetsPreCachedList.add(promo);
                    }
                }
            }
        }
        if (mAssetsPreCachedList != null) {
            TLog.e(TAG, "initAssetsPreCachedList: size = ", mAssetsPreCachedList.size());
        }
    }

    /**
     * Matching uses isEquals, not equals; a null dstObj is never found.
     */
    private boolean isContained(List<DfpCustomPromo> srcList, DfpCustomPromo dstObj) {
        for (int i = 0; i < srcList.size(); i++) {
            DfpCustomPromo item = srcList.get(i);
            if (dstObj != null && item.isEquals(dstObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the list holds exactly MAX_PRELOAD_COUNT items. It removes the first item
     * that has its files and has been shown at least once, otherwise the head, so with three
     * entries it always drops one and returns true.
     */
    private synchronized boolean checkIfCanRemoveFromFullPreloadList() {
        boolean needRefresh = false;
        if (mPreloadList == null || mPreloadList.size() != MAX_PRELOAD_COUNT) {
            return needRefresh;
        }
        for (int i = 0; i < MAX_PRELOAD_COUNT; i++) {
            DfpCustomPromo temp = mPreloadList.get(i);
            if (temp.checkAdFilesAvailable() && temp.getShowedCounter() > 0) {
                mPreloadList.remove(i);
                needRefresh = true;
                break;
            }
        }
        if (!needRefresh) {
            mPreloadList.remove(0);
            return true;
        }
        return needRefresh;
    }

    @Deprecated
    private void refreshPreloadList() {
        if (mPreloadList == null || mPreloadList.isEmpty()) {
            return;
        }
        CopyOnWriteArrayList<DfpCustomPromo> tmpList = new CopyOnWriteArrayList<>();
        for (int i = 0; i < mPreloadList.size(); i++) {
            DfpCustomPromo preloadItem = mPreloadList.get(i);
            TLog.i(TAG, "mPreloadList, preloadItem = ", preloadItem);
            if (preloadItem.isAvailableForShow()) {
                tmpList.add(preloadItem);
            }
        }
        TLog.i(TAG, "----cachePreloadAdsList--tmpList size=", tmpList.size());
        if (tmpList.size() > 0) {
            mPreloadList = tmpList;
        }
        try {
            checkIfCanRemoveFromFullPreloadList();
        } catch (Exception e) {
            //do nothing
        }

    }

    /*
    * 准备mPreloadList：按rank顺序加入可选、且不在mAssetsPreCachedList中的素材。
    * */
    private boolean preparePreloadList() {
        // Shuffles each rank's list in the map in place, so order within a rank changes for later
        // walks. Every pickable item not yet pooled is appended, with no cap at MAX_PRELOAD_COUNT
        // and no clearing of what mPreloadList already holds.
        boolean success = false;
        if (mDfpCustomPromoMap == null) {
            return success;
        }
        int rankSize = mRankList.size();
        for (int i = 0; i < rankSize; i++) {
            Integer rankItem = mRankList.get(i);
            TLog.e(TAG, "[[TJL]]>>>preparePreloadList: rank = ", rankItem, ",mRankList size =", rankSize, ", index in mRankList = ", i);
            List<DfpCustomPromo> rankItemList = mDfpCustomPromoMap.get(rankItem);
            if (rankItemList != null) {

                TLog.e(TAG, "[[TJL]]>>>preparePreloadList: rankItemList size =", rankItemList.size());
                if (rankItemList.size() > 1) {
                    Collections.shuffle(rankItemList);
                }
                if (mPreloadList == null) {
                    mPreloadList = new CopyOnWriteArrayList<>();
                }
                for (int j = 0; j < rankItemList.size(); j++) {
                    DfpCustomPromo tmpItem = rankItemList.get(j);
                    boolean canAddToPreCache = false;
                    boolean inPreCachedList = isContained(mAssetsPreCachedList, tmpItem);
                    if (tmpItem != null && tmpItem.isAvailableForPick()) {
                        if (!inPreCachedList) {
                            canAddToPreCache = true;
                            TLog.d(TAG, "[[TJL]]>>>preparePreloadList:mAssetsPreCachedList size = ", mAssetsPreCachedList.size(), ", contains: ", tmpItem, "? ", inPreCachedList);
                        }
                        if (canAddToPreCache) {
                            TLog.d(TAG, "[[TJL]]>>>preparePreloadList:Insert to List: ", tmpItem, ", from rank ", rankItem);
                            mPreloadList.add(tmpItem);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Passes the live mPreloadList, not a copy, so later changes to the field are seen by the
     * batch.
     */
    private void cachePreloadAdsList(MkPreloadAssetsListener listener) {
        preparePreloadList();

        if (listener != null) {
            listener.onPreloadAssets(mPreloadList);
        }

    }

    /**
     * Takes up to length elements at random and removes each one from sourceList, so the caller's
     * list shrinks. Example: 5 items with length 3 leave 2. A null or empty source yields the
     * immutable empty list.
     */
    public static <E> List<E> randomSubList(List<E> sourceList, int length) {
        List<E> destinationList = Collections.emptyList();
        if (sourceList != null && !sourceList.isEmpty()) {
            length = Math.min(sourceList.size(), length);
            destinationList = new ArrayList<E>(length);
            Random rnd = new Random();
            for (int i = 0; i < length; i++) {
                int oneIndex = rnd.nextInt(sourceList.size());
                E oneObj = sourceList.get(oneIndex);
                destinationList.add(oneObj);
                sourceList.remove(oneIndex);
            }
        }
        return destinationList;
    }

    /**
     * Treats wList as ascending cumulative bounds and returns the first i where the previous
     * bound, or 0, is at most the value and the value is at most wList[i]. Example: [0.2, 0.5,
     * 1.0] with 0.3 gives 1 and with 0.2 gives 0. A value above the last bound falls back to 0.
     */
    private int getRateIndex(List<Float> wList, float randomRateIndex) {
        int result = 0;
        for (int i = 0; i < wList.size(); i++) {
            float item = wList.get(i);
            if (!(randomRateIndex > item) && randomRateIndex >= (i > 0 ? wList.get(i - 1) : 0.0f)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Copies are counted by reference, so one item may appear up to its frequency; an item whose
     * files are already present is never added. Example: frequency 2 allows a second copy but
     * refuses a third.
     */
    private boolean checkItemAddToPreloadList(DfpCustomPromo tmpItem) {
        boolean canAddToPreCache = false;
        if (mPreloadList == null) {
            mPreloadList = new CopyOnWriteArrayList<>();
        }
        int existedCount = 0;
        for (int k = 0; k < mPreloadList.size(); k++) {
            if (mPreloadList.get(k) == tmpItem) {
                existedCount++;
            }
        }
        if (existedCount < tmpItem.getFrequency() && !tmpItem.checkAdFilesAvailable()) {
            mPreloadList.add(tmpItem);
            canAddToPreCache = true;
        }
        return canAddToPreCache;
    }

    @Deprecated
    private void loopProcessPreloadAdsList(List<DfpCustomPromo> sList, int rank) {
        TLog.d(TAG, "loopProcessPreloadAdsList: rank:", rank);
        if (sList == null || sList.isEmpty()) {
            return;
        }
        TLog.i(TAG, "loopProcessPreloadAdsList, rank", rank, " srcList size =", sList.size());
        int totalFrequency = 0;
        int totalShowed = 0;
        for (int i = 0; i < sList.size(); i++) {
            DfpCustomPromo temp = sList.get(i);
            totalFrequency += temp.getFrequency();
            totalShowed += temp.getShowedCounter();
        }
        //需要填充的负载数量
        int needFills = MAX_PRELOAD_COUNT - mPreloadList.size();
        // Example: two entries already queued and a total frequency of 4 give one fill, since 3 -
        // 2 = 1 and min(1, 4) = 1.
        needFills = Math.min(needFills, totalFrequency);
        if (needFills > 0) {
            TLog.i(TAG, "loopProcessPreloadAdsList, loopTimes = ", needFills);
            Collections.shuffle(sList);
            for (int i = 0; i < needFills; i++) {
                if (mPreloadList.size() >= MAX_PRELOAD_COUNT || sList.isEmpty()) {
                    break;
                }
                DfpCustomPromo randomItem = sList.get(new Random().nextInt(sList.size()));
                TLog.i(TAG, "loopProcessPreloadAdsList, randomItem  = ", randomItem);
                boolean canAddToPreCache = checkItemAddToPreloadList(randomItem);
                if (!canAddToPreCache) {
                    sList.remove(randomItem);
                } else {
                    if (!isContained(mAssetsPreCachedList, randomItem)) {
                        mAssetsPreCachedList.add(randomItem);
                    }
                }
            }
            TLog.i(TAG, "loopProcessPreloadAdsList, mPreloadList size = ", mPreloadList.size());
            //如果本子列表的数据没有填充完毕，mPreloadList也没有填充满，且需要填充数据的数量<填充对象的数量
            int remainfillCount = MAX_PRELOAD_COUNT - mPreloadList.size();
            // Recursion continues only while room remains and the room is smaller than the unshown
            // frequency. Example: one slot left with frequency 4 and 2 shows recurses, since 1 <
            // 2.
            if (remainfillCount > 0 && remainfillCount < (totalFrequency - totalShowed)) {
                loopProcessPreloadAdsList(sList, rank);
            } else {
                TLog.w(TAG, "loopProcessPreloadAdsList, rank", rank, " \u8df3\u51fa\u9012\u5f52");
            }

        } else {
            TLog.w(TAG, "loopProcessPreloadAdsList, rank", rank, " mPreloadList is full\uff0cskip\uff01");
        }
    }

    private interface MkPreloadAssetsListener {
        public void onPreloadAssets(List<DfpCustomPromo> list);
    }

    private interface MkBatchPreloadAssetsListener {
        public void onBatchPreloadFinished();
    }

    @Deprecated
    public void tryDownloadAssets(DfpCustomPromo item) {
        if (item == null) {
            return;
        }
        String key = item.getType() + ": Level-" + item.getRank() + ":" + item.getBundleId() + "[" + item.getUuid() + "]";
        if (item.isAssetsLoaded()) {
            TLog.i(TAG, key, " \u5e7f\u544a\u8d44\u6e90\u5df2\u7ecf\u4e0b\u8f7d\u3002");
            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null && mTrigger != null && mTrigger.equals(listener.getAdMarker())) {
                    listener.onPromoAdAssetDownloaded(item, mAdType, true);
                }
            }
            return;
        }
        if (!item.canRetryDownload()) {
            TLog.e(TAG, key, " \u5e7f\u544a\u8d44\u6e90\u4e0b\u8f7d\u91cd\u8bd5\u6b21\u6570\u5df2\u7ecf\u8d85\u8fc73\u6b21\u3002return");
            if (mPromoAdHandler != null) {
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_ASSET_LOAD_FAILED;
                mPromoAdHandler.sendMessage(msg);
            }
            return;
        }
        if (DfpCustomPromo.FLAG_BANNER.equals(item.getType())) {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String gifUrl = item.getGifDownloadUrl();
                int promoAdRank = item.getRank();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, promoAdRank, gifUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean bSuccess, boolean bExist) {
                        checkRetryDownloadAssets(item, !bSuccess);
                    }
                });
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(item.getType())) {
            // Unlike the other two types, this branch starts on the caller's thread rather than a
            // new sub-thread.
            String iconUrl = item.getIconDownloadUrl();
            String imgUrl = item.getGifDownloadUrl();
            int promoAdRank = item.getRank();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, promoAdRank, iconUrl, new MkPromoAdsFileDownloadCallback() {
                @Override
                public void onComplete(boolean bIconSuccess, boolean bIconExist) {
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, promoAdRank, imgUrl, new MkPromoAdsFileDownloadCallback() {
                        @Override
                        public void onComplete(boolean bImgSuccess, boolean bImgExist) {
                            // Either file arriving counts as success: a failed icon with a
                            // downloaded image still sets assets loaded.
                            checkRetryDownloadAssets(item, !(bIconSuccess || bImgSuccess));
                        }
                    });
                }
            });
        } else {
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                String videoUrl = item.getVideoDownloadUrl();
                String imgUrl = item.getImageDownloadUrl();
                int promoAdRank = item.getRank();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, promoAdRank, imgUrl, new MkPromoAdsFileDownloadCallback() {
                    @Override
                    public void onComplete(boolean bImgSuccess, boolean bImgExist) {
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, promoAdRank, videoUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void onComplete(boolean bSuccess, boolean bVideoExist) {
                                checkRetryDownloadAssets(item, !(bImgSuccess || bSuccess));
                            }
                        });
                    }
                });
            });
        }
    }

    @Deprecated
    private void checkRetryDownloadAssets(DfpCustomPromo dcp, boolean bFailed) {
        if (dcp != null) {
            String keyInfo = dcp.getType() + ": Level-" + dcp.getRank() + ":" + dcp.getBundleId() + "[" + dcp.getUuid() + "]";
            if (bFailed) {
                dcp.updateDownloadFailedCounter();
                dcp.setAssetsLoaded(false);
                if (mPromoAdHandler != null) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_RETRY;
                    msg.obj = dcp;
                    mPromoAdHandler.sendMessage(msg);
                }
                TLog.i(TAG, keyInfo, " \u5e7f\u544a\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u91cd\u8bd5:" + (dcp.getDownloadFailedCounter()));
            } else {
                int fCount = dcp.getDownloadFailedCounter();
                TLog.i(TAG, keyInfo + (fCount == 0 ? " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c1\u6b21\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002" : " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c" + fCount + "\u6b21\u91cd\u8bd5\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002"));
                if (mPromoAdHandler != null) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_ASSET_LOADED;
                    msg.obj = dcp;
                    mPromoAdHandler.sendMessage(msg);
                }
                dcp.setAssetsLoaded(true);
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null && mTrigger != null &&
                            mTrigger.equals(listener.getAdMarker())) {
                        listener.onPromoAdAssetDownloaded(dcp, mAdType, false);
                    }
                }
            }
        }
    }

    @Deprecated
    private void retryDownloadAssets(boolean bFailed) {
        if (mCurrentDfpCustomPromo == null) {
            return;
        }
        String keyInfo = mCurrentDfpCustomPromo.getType() + ": Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
        if (bFailed) {
            mCurrentDfpCustomPromo.updateDownloadFailedCounter();
            mCurrentDfpCustomPromo.setAssetsLoaded(false);
            if (mPromoAdHandler != null) {
                Message msg = mPromoAdHandler.obtainMessage();
                msg.what = MSG_RETRY;
                mPromoAdHandler.sendMessage(msg);
            }
            TLog.i(TAG, keyInfo, " \u5e7f\u544a\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u91cd\u8bd5:" + (mCurrentDfpCustomPromo.getDownloadFailedCounter()));
        } else {
            int fCount = mCurrentDfpCustomPromo.getDownloadFailedCounter();
            TLog.i(TAG, keyInfo + (fCount == 0 ? " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c1\u6b21\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002" : " --->>\u5e7f\u544a\u8d44\u6e90\u5728\u7b2c" + fCount + "\u6b21\u91cd\u8bd5\u8bf7\u6c42\u4e0b\u8f7d\u6210\u529f\u3002"));
            mCurrentDfpCustomPromo.setAssetsLoaded(true);
            if (mCurrentDfpCustomPromo != null) {
                for (PromoAdStateListener item : mPromoAdStateListeners) {
                    TLog.w(TAG, "PromoAdStateListener ,mTrigger : ", (mTrigger + ", listener =" + item));

                    if (item != null && mTrigger != null &&
                            mTrigger.equals(item.getAdMarker())) {
                        item.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                    }
                }
            }
        }
    }

    /**
     * 同步方法
     */
    private synchronized void downloadPromoAdFileAssetFromUrl(String adType, int rank, String fromUrl, MkPromoAdsFileDownloadCallback callback) {
        // The lock covers only the disk check and enqueueing the download; the download finishes
        // after it is released. A null context reports a failure.
        Context ctx = CustomActivityManager.getInstance().getApplicationContext();
        if (ctx == null) {
            if (callback != null) {
                callback.onComplete(false, false);
            }
            return;
        }
        String baseDir = BaseInternalManager.APP_FILES_DIR.getAbsolutePath();

        // An empty URL also reports a failure.
        if (TextUtils.isEmpty(fromUrl)) {
            if (callback != null) {
                callback.onComplete(false, false);
            }
        } else {
            // The name is the MD5 of the full URL plus its extension, so the same URL maps to one
            // file shared by every item that uses it, and the existence check below works across
            // items.
            String assetFileName = MD5Util.getValueEncodeByMD5(fromUrl) + AppUtils.getFileExtFromUrl(fromUrl);
            String assetFilePath = baseDir + File.separator + assetFileName;
            File localFile = new File(assetFilePath);
            if (localFile.exists()) {//校验文件是否完整
                // A zero-length file is treated as incomplete and deleted, so the exists check
                // below starts a fresh download instead of reporting it as present.
                if (localFile.length() == 0) {
                    Log.e(TAG, "File is empty, deleted");
                    localFile.delete();
                }
            }

            String fileName = AppUtils.getFileNameFromUrl(fromUrl);
            // Any extension other than mp4, png, jpg, jpeg or gif gives -1; such files get no
            // success event and no start event name.
            int fileType = getFileTypeFromUrl(fromUrl);
            // An existing file reports (true, true) at once while the lock is still held, so the
            // callback's next download or checkNextDownloadTurn starts inside this synchronized
            // call.
            if (localFile.exists()) {
                if (callback != null) {
                    callback.onComplete(true, true);
                }
            } else {
                TLog.d(TAG, "File downloading,url:", fromUrl);

                PRDownloader.download(fromUrl, baseDir, assetFileName)
                        .build()
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // Only images are decoded and checked; videos and GIFs count as
                                // complete as soon as the downloader reports them.
                                switch (fileType) {
                                    case FILE_IMG:
                                        //检查图片bitmap
                                        if (Utils.isValidBitmap(assetFilePath)) {
                                            String imgEventName = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_image_download_success" : "moki_banner_image_download_success";
                                            Bundle imgBundle = new Bundle();
                                            imgBundle.putString("ads_id", mAdCreativeId);
                                            imgBundle.putString("name", fileName);
                                            AdsMsg.sendAdsEventWithExtra(imgEventName, imgBundle);
                                        } else {
                                            // Deleted so that the next check downloads it again.
                                            new File(assetFilePath).delete();
                                            if (callback != null) {
                                                callback.onComplete(false, false);
                                            }
                                            return;
                                        }
                                        break;
                                    case FILE_VIDEO:
                                        Bundle videoBundle = new Bundle();
                                        videoBundle.putString("ads_id", mAdCreativeId);
                                        videoBundle.putString("name", fileName);
                                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", videoBundle);
                                        break;
                                    case FILE_GIF:
                                        Bundle gifBundle = new Bundle();
                                        gifBundle.putString("ads_id", mAdCreativeId);
                                        gifBundle.putString("name", fileName);
                                        AdsMsg.sendAdsEventWithExtra("moki_banner_gif_download_success", gifBundle);
                                        break;
                                }
                                TLog.d(TAG, "file is downloaded,url:", fromUrl);
                                if (callback != null) {
                                    // Reports (true, false): downloaded now rather than found on
                                    // disk.
                                    callback.onComplete(true, false);
                                }
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                if (callback != null) {
                                    callback.onComplete(false, false);
                                }
                            }

                        });
                // The start event is sent right after the download is queued. Its name stays empty
                // for a video without FLAG_VITIAL, a GIF with FLAG_VITIAL, or an unknown type, and
                // that empty name is still passed on.
                Bundle startBundle = new Bundle();
                startBundle.putString("ads_id", mAdCreativeId);
                String startEventName = "";
                switch (fileType) {
                    case FILE_IMG:
                        startBundle.putString("name", fileName);
                        startEventName = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_image_download_start" : "moki_banner_image_download_start";
                        break;
                    case FILE_VIDEO:
                        startBundle.putString("name", fileName);
                        startEventName = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "moki_vitial_video_download_start" : "";
                        break;
                    case FILE_GIF:
                        startBundle.putString("name", fileName);
                        startEventName = DfpCustomPromo.FLAG_VITIAL.equals(adType) ? "" : "moki_banner_gif_download_start";
                        break;
                }
                AdsMsg.sendAdsEventWithExtra(startEventName, startBundle);
            }
        }
    }

    /**
     * The extension is matched without regard to case, so ".JPEG" gives FILE_IMG; an empty URL or
     * extension gives -1.
     */
    private int getFileTypeFromUrl(String fromUrl) {
        if (TextUtils.isEmpty(fromUrl)) {
            return -1;
        }
        String ext = AppUtils.getFileExtFromUrl(fromUrl);
        if (TextUtils.isEmpty(ext)) {
            return -1;
        }
        int type = -1;
        if (".mp4".equals(ext.toLowerCase())) {
            type = FILE_VIDEO;
        } else if (".png".equals(ext.toLowerCase()) || ".jpg".equals(ext.toLowerCase()) || ".jpeg".equals(ext.toLowerCase())) {
            type = FILE_IMG;
        } else if (".gif".equals(ext.toLowerCase())) {
            type = FILE_GIF;
        }
        return type;
    }

    /**
     * Drops pending handler messages and the handler itself; the retry Timer and downloads already
     * started keep running.
     */
    public void release() {
        if (mPromoAdHandler != null) {
            mPromoAdHandler.removeCallbacksAndMessages(null);
        }
        mPromoAdHandler = null;
    }


    /**
     * (true, true) means the file was already on disk, (true, false) that it was just downloaded,
     * and (false, false) any failure, including a missing context or an empty URL.
     */
    private interface MkPromoAdsFileDownloadCallback {
        public void onComplete(boolean bSuccess, boolean bExist);
    }
}
