/*
 * Rotates several banner ads inside one shared strip view. It builds one MkBannerAd per
 * comma-separated ad unit id, taken from remote config or manifest metadata, and loads them one
 * second apart on the main thread. After each turn interval it puts the first loaded, unexpired,
 * active banner on top. One instance is kept; show() attaches the strip to the top activity's
 * content view and remove() detaches it. A main-looper Handler runs both the staggered loads and
 * the turns, and each turn task scheduled on a shared pool re-arms itself through
 * startCheckTurns(). After a click, a flag makes the next resume, or the next non-promo load, show
 * another banner at once.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.system.SystemInfo;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MkMultipleBanners extends BaseBanner implements BaseBanner.BannerViewLifecycleCallback, MkInnerBannerListener {
    private static String TAG = "BannerLog";
    /**
     * Default turn interval in seconds; the banner reload interval and the turn delay both
     * multiply it by 1000 to get milliseconds.
     */
    private static final int TURN_INTERVAL = 15; //15s

    /**
     * Created lazily; destory() sets it back to null, so the next getInstance() builds a fresh
     * object.
     */
    private static MkMultipleBanners instance;
    /**
     * Strip view that holds every banner's view; it is handed to each MkBannerAd builder and stays
     * null if creatAdsViewParent() bails out.
     */
    private MkAdContainer mAdviewsParent;
    private Handler mHandler;
    /**
     * Banners in config order. The same list object is passed to every banner through
     * setContainer, and mLastBannerIndex indexes into it, so indexes must match positions.
     */
    private List<MkBannerAd> mContainer = new ArrayList<>();
    /**
     * Grows by mTurnInterval each time a turn task runs and is reset to 0 by interruptRequests().
     */
    private long mTimeCounter = 0;
    private int mTurnInterval = TURN_INTERVAL;
    private Timer mCheckTurnTimer;
    /**
     * -1 means no banner has been shown. Only while it is negative does startCheckTurns() pick a
     * first banner itself.
     */
    private int mLastBannerIndex = -1;
    /**
     * Set when startCheckTurns() finds the strip without children; handleAutoShow() consumes it.
     */
    private boolean needAutoShow = false;
    /**
     * Guards initBannerIds() so that preload() and preloadAll() build the banner list only once.
     */
    private boolean bInited = false;
    /**
     * Set by a click. It is cleared when a resume or a load shows another banner, or when a resume
     * finds ads interrupted.
     */
    private boolean bResumedAfterClicked = false;
    /**
     * Counts handled load messages. When it equals the list size, AdsManager's queue timer is
     * started.
     */
    private int mInitPreloadFinishedCounter = 0;
    /**
     * Pending turn task; null means no turn is armed, which show() checks before restarting turns.
     */
    ScheduledFuture<?> mScheduledFuture = null;

    /**
     * Both constructors create the strip and handler before registering this object as its own
     * lifecycle callback.
     */
    protected MkMultipleBanners() {
        initBanner();
        setBannerViewLifecycleCallback(this);
    }

    protected MkMultipleBanners(Context context) {
        super(context);
        initBanner();
        setBannerViewLifecycleCallback(this);
    }

    /**
     * Double-checked locking: only the first creation takes the class lock.
     */
    public static MkMultipleBanners getInstance() {
        if (instance == null) {
            synchronized (MkMultipleBanners.class) {
                if (instance == null) {
                    instance = new MkMultipleBanners();
                }
            }
        }
        return instance;
    }

    @Deprecated
    public static MkMultipleBanners getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleBanners(context);
        }
        return instance;
    }

    /**
     * Phones use a 320 x 50 dp strip, and tablets use the size AppUtils returns. Only the height
     * reaches the layout params, since the width is MATCH_PARENT. Without an application context
     * or a tablet size, the method returns with no strip.
     */
    private void creatAdsViewParent() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null){
            TLog.e(TAG,"Banner inited error!!!!!");
            return;
        }
        int viewWidth = 320;
        int viewHeight = 50;
        if (AppUtils.isTablet(appContext)) {
            int[] adjustSize = AppUtils.getAdjustBannerSize4Tablet(appContext);
            if (adjustSize == null) {
                TLog.e(TAG,"Get banner size for tablet wrong!!!!!");
                return;
            }
            viewWidth = adjustSize[0];
            viewHeight = adjustSize[1];
        }
        float viewWidthInPixel = AppUtils.convertDpToPixel(viewWidth);
        float viewHeightInPixel = AppUtils.convertDpToPixel(viewHeight);

        mAdviewsParent = new MkAdContainer(appContext);
        // Anchored bottom-centre and stored in adViewLayoutParams so show() can reapply it when
        // attaching.
        adViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewHeightInPixel, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mAdviewsParent.setLayoutParams(adViewLayoutParams);
        // The strip is painted black.
        mAdviewsParent.setBackgroundColor(Color.BLACK);
        //default hide the parent view
        mAdviewsParent.setVisibility(View.GONE);
    }

    private int getAdsCount() {
        return mContainer.size();
    }

    /**
     * In test mode no ids are read and the list stays empty. Otherwise the manifest metadata value
     * is used first, and it is replaced by the remote config value whenever a config exists, even
     * if that value is null.
     */
    private void initBannerIds() {
        Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitIds = null;
        if (!AppUtils.isTestAds(appContext)) {
            String idsConfigName = (AppUtils.isTablet(appContext)) ? "Pad Banner" : "Phone Banner";
            AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
            adUnitIds = AppUtils.getStringMetaData(appContext, idsConfigName);
            if (config != null) {
                if (AppUtils.isTablet(appContext)) {
                    adUnitIds = config.getPadBannerIds();
                } else {
                    adUnitIds = config.getPhoneBannerIds();
                }
            }
            // Outside test mode this overwrites any interval set through setTurnInterval(), and it
            // falls back to 15 when there is no config.
            mTurnInterval = (config != null) ? config.getBannerRefreshTimer() : TURN_INTERVAL;
        }
        if (adUnitIds != null) {
            //parse the ad unit id
            PromoAdRemoteConfig vitialConfig = AdsManager.getInstance().getVitialBannerRemoteConfig();
            if (vitialConfig != null) {
                String projectId = AppUtils.getStringMetaData(appContext, "ProjectId");
                String version = SystemInfo.getAppVersion(appContext);
                if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(version)) {
                    String publishType = AppUtils.isTablet(appContext) ? "Tablet" : "Phone";
                    // For example, project id "demo", version "1.2" on a phone gives
                    // "DFP_CUSTOM_PROMO-DEMO-Banner-Phone-v1.2" followed by the fixed suffix in
                    // the literal.
                    String promoBannerUnitId = "DFP_CUSTOM_PROMO-" + projectId.toUpperCase() + "-Banner-" + publishType + "-v" + version + "|xxxxxx";
                    adUnitIds += ("," + promoBannerUnitId);
                } else {
                    TLog.e(TAG, "Vitial banner ad id needs a ProjectId");
                }
            }
            // Each piece is trimmed and empty pieces are skipped, so "a, ,b" builds two banners
            // that start with indexes 0 and 2.
            String ids[] = adUnitIds.split(",");
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    String adUnitId = ids[i].trim();
                    TLog.d(TAG, "Initiate: Ad unit[", i, "] = ", adUnitId);
                    if (!TextUtils.isEmpty(adUnitId)) {
                        // AdUnitEntry splits each piece into vendor, unit id, extra and prefix for
                        // the builder.
                        AdUnitEntry entry = AdUnitEntry.createAdUnitEntry(adUnitId);
                        MkBannerAd bannerAd = new MkBannerAd.Builder(appContext)
                                .setManager(this)
                                .setMkInnerBannerListener(this)
                                .setAdListener(adsListener)
                                .setAdVendor(entry.getVendor())
                                .setAdUnitId(entry.getAdUnitId())
                                .setExtra(entry.getExtra())
                                .setAdPrefix(entry.getPrefix())
                                .setContainer(mContainer)
                                .setAdViewParent(mAdviewsParent)
                                .setReloadInterval(mTurnInterval * 1000)
                                .setIndex(i)
                                .build();
                        // contains() uses MkBannerAd equality, so an entry equal to one already in
                        // the list is not added again.
                        if (mContainer != null && !mContainer.contains(bannerAd)) {
                            mContainer.add(bannerAd);
                        }
                    }
                }
                // When any piece was skipped or dropped, the banners are renumbered 0..n-1 so that
                // getIndex() matches the list position used by mContainer.get(mLastBannerIndex);
                // "a, ,b" goes from indexes 0,2 to 0,1.
                if (mContainer.size() != ids.length) {
                    //reset
                    for (int i = 0; i < mContainer.size(); i++) {
                        MkBannerAd bannerAd = mContainer.get(i);
                        if (bannerAd != null)
                            bannerAd.setIndex(i);
                    }
                }
            }
        }
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.setAdsListener(listener);
            }
        }
    }

    @Override
    protected void initBanner() {
        // The strip is created only once; initHandler() likewise keeps an existing handler.
        if (mAdviewsParent == null)
            creatAdsViewParent();
        initHandler();
    }

    @Override
    public boolean isLoad() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd banner : mContainer) {
                if (banner.isLoad() && !banner.isAdExpired()) return true;
            }
        }
        return super.isLoad();
    }

    /**
     * Destroys the banners and rebuilds every one from the current config and loads them all;
     * bInited stays true, so the rebuild happens here and not in preload(). The strip stays empty
     * until the next turn shows a new banner.
     */
    @Override
    public void refresh() {
        if (mContainer != null) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.destory();
            }
            mContainer.clear();
        }
        initBannerIds();
        // The last shown index is kept inside the new list, so the next turn goes on from it.
        mLastBannerIndex = Math.min(mLastBannerIndex, mContainer.size() - 1);
        // bInited is already true here, so preloadAll() only queues loads for the new list.
        preloadAll();
    }

    /**
     * Bit 1 of vendors selects promo banners and bit 2 selects the rest. Value 3 loads both with
     * promos queued first, value 2 loads only non-promo banners, and value 0 queues nothing.
     */
    @Override
    public void preload(int vendors) {
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }

        // The list is split and the messages are posted on the UI thread, where the handler also
        // runs.
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null && !mContainer.isEmpty()) {
                    List<MkBannerAd> loadAdList = new ArrayList<>();
                    List<MkBannerAd> promoAdList = new ArrayList<>();
                    List<MkBannerAd> vendorAdList = new ArrayList<>();

                    for (int i = 0; i < mContainer.size(); i++) {
                        MkBannerAd bannerAd = mContainer.get(i);
                        if (bannerAd.getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                            promoAdList.add(bannerAd);
                        } else {
                            vendorAdList.add(bannerAd);
                        }
                    }
                    //handle the promotion ads, ex:vital ads and cross promotions
                    boolean preloadPromotion = (vendors & 1) == 1;
                    if (!promoAdList.isEmpty() && preloadPromotion) {
                        loadAdList.addAll(promoAdList);
                    }
                    boolean preloadVendor = (vendors & 2) == 2;
                    if (!vendorAdList.isEmpty() && preloadVendor) {
                        loadAdList.addAll(vendorAdList);
                    }

                    //load the ads, one second apart
                    for (int j = 0; j < loadAdList.size(); j++) {
                        // Each message carries one banner and code 60005, which the handler turns
                        // into preload("initiate"). Item j waits j seconds, so three banners load
                        // at 0, 1000 and 2000 ms.
                        Message msg = mHandler.obtainMessage();
                        msg.obj = loadAdList.get(j);
                        msg.what = 60005;
                        mHandler.sendMessageDelayed(msg, 1000 * j);
                    }
                }
            }
        });
    }

    @Override
    public void preloadAll() {
        if (!bInited) {
            initBannerIds();
            bInited = true;
        }

        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null && !mContainer.isEmpty()) {
                    List<MkBannerAd> loadAdList = new ArrayList<>();
                    List<MkBannerAd> promoAdList = new ArrayList<>();
                    List<MkBannerAd> vendorAdList = new ArrayList<>();

                    for (int i = 0; i < mContainer.size(); i++) {
                        MkBannerAd bannerAd = mContainer.get(i);
                        if (bannerAd.getAdVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                            promoAdList.add(bannerAd);
                        } else {
                            vendorAdList.add(bannerAd);
                        }
                    }
                    //handle the promotion ads, ex:vital ads and cross promotions
                    if (!promoAdList.isEmpty()) {
                        loadAdList.addAll(promoAdList);
                    }
                    if (!vendorAdList.isEmpty()) {
                        loadAdList.addAll(vendorAdList);
                    }

                    //load the ads, one second apart
                    for (int j = 0; j < loadAdList.size(); j++) {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = loadAdList.get(j);
                        msg.what = 60005;
                        mHandler.sendMessageDelayed(msg, 1000 * j);
                    }
                }
            }
        });

    }

    @Override
    public synchronized void show() {
        BaseApplication.runOnUiThread(() -> {
            if (isDebug) {
                TLog.i(TAG, "JavaLog show Banner Ads.");
            }

            if (mAdviewsParent != null && mAdviewsParent.getParent() == null) {
                mAdviewsParent.setLayoutParams(adViewLayoutParams);
                mAdviewsParent.setVisibility(View.VISIBLE);
                mAdviewsParent.setRemoved(false);
                // The container found here is cached, so later shows reuse the first activity's
                // content view.
                if (adViewContainer == null) {
                    Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
                    if (topActivity != null)
                        adViewContainer = topActivity.findViewById(android.R.id.content);
                }
                if (adViewContainer != null){
                    adViewContainer.addView(mAdviewsParent);

                    if (mContainer != null && !mContainer.isEmpty()) {
                        for (int i = 0, len = mContainer.size(); i < len; i++) {
                            MkBannerAd bannerAd = mContainer.get(i);
                            if (bannerAd != null && !bannerAd.isActive())
                                bannerAd.resume();
                        }
                    }

                    //start queue timers
                    startCheckTurns();

                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                }
            } else {
                // The strip is already attached: it is made visible again, and turns are restarted
                // only when no turn task is pending.
                if (mAdviewsParent != null) {
                    mAdviewsParent.setVisibility(View.VISIBLE);
                    mAdviewsParent.setRemoved(false);
                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                    if (mScheduledFuture == null) {
                        startCheckTurns();
                    }

                    if (mContainer != null && !mContainer.isEmpty()) {
                        for (int i = 0, len = mContainer.size(); i < len; i++) {
                            MkBannerAd bannerAd = mContainer.get(i);
                            if (bannerAd != null && !bannerAd.isActive())
                                bannerAd.resume();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void destory() {
        cancelTurnsTimer();

        remove();

        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.destory();
            }
            mContainer.clear();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // The next getInstance() call builds a new object with a new strip and handler.
        instance = null;
    }

    @Override
    public void remove() {
        if (isDebug) {
            TLog.i(TAG, "JavaLog remove Banner Ads.");
        }

        synchronized (this) {
            // Acts only when the strip is attached. The detach runs on the UI thread, and because
            // cancelTurnsTimer() nulls mScheduledFuture, the next show() restarts turns.
            if (mAdviewsParent != null && mAdviewsParent.getParent() != null) {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelTurnsTimer();

                        if (mContainer != null && !mContainer.isEmpty()) {
                            for (int i = 0, len = mContainer.size(); i < len; i++) {
                                MkBannerAd bannerAd = mContainer.get(i);
                                if (bannerAd != null) {
                                    bannerAd.pause();

                                }
                            }
                        }
                        adViewContainer.removeView(mAdviewsParent);
                        mAdviewsParent.setVisibility(View.GONE);
                        mAdviewsParent.setRemoved(true);
                        if (adsListener != null) {
                            adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setLayout(FrameLayout.LayoutParams layout) {
        if (layout != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                public void run() {
                    adViewLayoutParams = layout;
                    adViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (mAdviewsParent != null) {
                        //update the parent view position
                        mAdviewsParent.setLayoutParams(adViewLayoutParams);
                    }
                }
            });
        }
    }

    @Override
    public View getAdView() {
        // Null when the strip could not be created.
        return mAdviewsParent;
    }

    @Override
    public void recoveryRequests() {
        // Resumes each banner's requests but does not re-arm the turn timer; a later show() or
        // startCheckTurns() does that.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.recoveryRequests();
            }
        }
    }

    @Override
    public void interruptRequests() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (MkBannerAd bannerAd : mContainer) {
                bannerAd.interruptRequests();
            }
        }
        // Turns stop together with requests, and the elapsed-turn counter starts over.
        cancelTurnsTimer();
        mTimeCounter = 0;
    }

    private void initHandler() {
        if (mHandler == null) {
            // Main looper, so loads and turns run on the UI thread.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60005:
                            if (msg.obj instanceof MkBannerAd) {
                                ((MkBannerAd) msg.obj).preload("initiate");

                                // The equality test starts the queue timer when the count reaches
                                // exactly the list size, that is, once every queued banner of a
                                // full first load has been started.
                                mInitPreloadFinishedCounter++;
                                if (mContainer != null && mInitPreloadFinishedCounter == mContainer.size()){
                                    TLog.d(TAG,"Start Banner queue timer");
                                    AdsManager.getInstance().startQueueTimer(1);
                                }
                            }
                            break;
                        case 60002:
                            // Posted by the turn task: shows the next banner, then re-arms the
                            // turn through startCheckTurns().
                            showAdAtTop();
                            startCheckTurns();
                            break;
                    }
                }
            };
        }
    }

    private void showAdAtTop() {
        // Nothing happens while mLastBannerIndex is negative, because getNextBanner() returns
        // null. When the chosen banner differs from the last one, the last one is taken off the
        // strip and reloaded before the new one is shown.
        synchronized (mContainer) {
            if (mContainer != null && !mContainer.isEmpty()) {
                MkBannerAd bannerAd = getNextBanner(mLastBannerIndex);
                if (bannerAd != null && bannerAd.isActive()) {
                    if (mLastBannerIndex > -1) {
                        MkBannerAd lastBanner = mContainer.get(mLastBannerIndex);
                        if (lastBanner != null && bannerAd.getIndex() != lastBanner.getIndex()) {
                            //remove last banner
                            lastBanner.removeFromParentAndReload("ads_showed_15s");
                        }
                    }
                    bannerAd.showAtTop("MSG_BANNER_CHECK_TURN");
                    mLastBannerIndex = bannerAd.getIndex();

                    // Each turn also reloads the loaded banners that have expired.
                    handleExpiredAds();
                }
            }
        }
    }

    /**
     * Returns the first banner in list order that is loaded, unexpired and active; it does not
     * search onward from lastIndex. For example, with [A,B,C], A not loaded and B and C ready, B
     * is returned whatever lastIndex is. If none is ready, it returns the last shown banner, but
     * only when no click is pending.
     */
    private MkBannerAd getNextBanner(int lastIndex) {
        if (lastIndex < 0) {
            return null;
        }
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null && bannerAd.isLoad() && !bannerAd.isAdExpired() && bannerAd.isActive()) return bannerAd;
            }
            if (!bResumedAfterClicked) {
                return mContainer.get(lastIndex);
            }
        }
        return null;
    }

    private void handleExpiredAds() {
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0; i < mContainer.size(); i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                // Loaded, expired, active banners have their loaded state cleared and are reloaded
                // with reason "Expired".
                if (bannerAd != null && bannerAd.isLoad() && bannerAd.isAdExpired() && bannerAd.isActive()) {
                    bannerAd.resetLoadedStatus();
                    bannerAd.preload("Expired");
                }
            }
        }
    }

    private synchronized void cancelTurnsTimer() {
        // Clears both turn mechanisms. cancel(false) lets a turn task that is already running
        // finish, so its message can still reach the handler.
        if (mCheckTurnTimer != null) {
            mCheckTurnTimer.purge();
            mCheckTurnTimer.cancel();
            mCheckTurnTimer = null;
        }
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(false);
            mScheduledFuture = null;
        }
    }
    /**
     * Shows another banner at once after a click and then re-arms turns from that moment.
     */
    private void showAdRightNow() {
        cancelTurnsTimer();

        TLog.e(TAG, "Show at top:call showAdRightNow");
        synchronized (mContainer) {
            if (mContainer != null && !mContainer.isEmpty()) {
                boolean bHasAds = false;
                for (MkBannerAd bannerAd : mContainer) {
                    if (bannerAd.isLoad() && !bannerAd.isAdExpired()) {
                        bHasAds = true;
                        break;
                    }
                }
                // With nothing ready, the index becomes -1, getNextBanner() returns null and
                // nothing is shown here. startCheckTurns() then shows any loaded, active banner,
                // expired or not.
                if (!bHasAds) mLastBannerIndex = -1;
                MkBannerAd bannerAd = getNextBanner(mLastBannerIndex);
                if (bannerAd != null && bannerAd.isActive()) {
                    if (mLastBannerIndex > -1) {
                        MkBannerAd lastBanner = mContainer.get(mLastBannerIndex);
                        if (lastBanner != null && bannerAd.getIndex() != lastBanner.getIndex()) {
                            //remove last banner
                            lastBanner.removeFromParentAndReload("ads_clicked");
                        }
                    }
                    bannerAd.showAtTop("showAdRightNow");
                    mLastBannerIndex = bannerAd.getIndex();

                    handleExpiredAds();
                }
            }
        }
        startCheckTurns();
    }

    /**
     * Only one turn is pending at a time. Each run adds the interval to mTimeCounter and posts a
     * turn message to the handler; with an interval of 15 the delay passed in is 15000 ms.
     */
    protected synchronized void resetTurnsTimer(int delay) {
        cancelTurnsTimer();

        mScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                mTimeCounter += mTurnInterval;
                Message msg = Message.obtain();
                msg.what = 60002;
                msg.obj = 60003;
                mHandler.sendMessage(msg);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void setTurnInterval(int seconds) {
        mTurnInterval = seconds;
    }

    private void startCheckTurns() {
        TLog.e(TAG,"Banner startCheckTurns--------");
        // Needs both the handler and the strip. The first banner is chosen only when no turn is
        // pending and none has been shown yet.
        if (mHandler != null && mAdviewsParent != null) {
            if (mScheduledFuture == null && mLastBannerIndex < 0 && mContainer != null && !mContainer.isEmpty()) {
                for (int i = 0, len = mContainer.size(); i < len; i++) {
                    MkBannerAd bannerAd = mContainer.get(i);
                    if (bannerAd != null && bannerAd.isLoad() && bannerAd.isActive()){
                        bannerAd.showAtTop("startCheckTurns");//先显示一个
                        mLastBannerIndex = bannerAd.getIndex();
                        break;
                    }
                }
            }

            // A strip with no children means no banner view is in place yet, so arming is deferred
            // to handleAutoShow() rather than starting a turn.
            if (mAdviewsParent.getChildCount() == 0) {
                needAutoShow = true;//show advertise when this view is really ready
            } else {
                resetTurnsTimer(mTurnInterval * 1000);
            }
        }
    }

    public synchronized void handleAutoShow() {
        // Runs only after startCheckTurns() set the flag. It shows the first loaded, active banner
        // if the strip is still empty, then calls startCheckTurns() again, which either arms the
        // timer or sets the flag once more when the strip is still empty.
        if (needAutoShow) {
            if (mAdviewsParent != null && mAdviewsParent.getChildCount() == 0) {
                if (mContainer != null && !mContainer.isEmpty()) {
                    for (int i = 0, len = mContainer.size(); i < len; i++) {
                        MkBannerAd bannerAd = mContainer.get(i);
                        if (bannerAd != null && bannerAd.isLoad() && bannerAd.isActive()) {
                            bannerAd.showAtTop("handleAutoShow");//先显示一个
                            mLastBannerIndex = bannerAd.getIndex();
                            break;
                        }
                    }
                }
            }
            needAutoShow = false;
            startCheckTurns();
        }
    }
    private boolean hasAvailableAds() {
        // Expiry is not checked here, only the loaded state.
        for (int i = 0, len = mContainer.size(); i < len; i++) {
            MkBannerAd bannerAd = mContainer.get(i);
            if (bannerAd != null && bannerAd.isLoad()) return true;
        }
        return false;
    }

    @Override
    public void onBannerViewPause(Activity activity) {
        // Only pauses the banners; the turn timer keeps running.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0, len = mContainer.size(); i < len; i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null) {
                    bannerAd.pause();
                }
            }
        }
    }

    @Override
    public synchronized void onBannerViewResume(Activity activity) {
        // While ads are interrupted, a pending click is dropped and the banners stay paused.
        if (AdsManager.getInstance().isAdsInterrupted()) {
            bResumedAfterClicked = false;
            return;
        }
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0, len = mContainer.size(); i < len; i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null) {
                    bannerAd.resume();
                }
            }

            // After a click, the next resume shows another banner right away if any banner is
            // loaded.
            if (hasAvailableAds() && bResumedAfterClicked){
                TLog.d(TAG,"Show at top: Show next ads after current ad clicked!");
                showAdRightNow();
                bResumedAfterClicked = false;
            }
        }
    }

    @Override
    public void onBannerViewDestory(Activity activity) {
    }

    @Override
    public void onBannerAdLoaded(MkBannerAd adView) {
        // After a click, the first active non-promo banner that finishes loading triggers the
        // immediate show. The flag is cleared first, so this happens only once.
        if (bResumedAfterClicked && adView.isActive() && adView.getAdVendor() != AdVendor.DFP_CUSTOM_PROMO) {
            TLog.d(TAG,"Show at top:Show next ads after current ad clicked! ====>in loaded callback");
            bResumedAfterClicked = false;
            showAdRightNow();
        }
    }

    @Override
    public void onBannerAdFailedToLoad(MkBannerAd adView, String errorCode) {
    }

    @Override
    public void onBannerAdOpened(MkBannerAd adView) {
    }

    @Override
    public void onBannerAdLeftApplication(MkBannerAd adView) {

    }

    @Override
    public void onBannerAdClosed(MkBannerAd adView) {
    }

    @Override
    public void onBannerAdClicked(MkBannerAd adView) {
        if (adView != null) {
            // Clearing the loaded state keeps getNextBanner() from picking the clicked banner
            // again until it reloads, and the flag lets the resume or load callbacks bring in
            // another one.
            adView.resetLoadedStatus();

            adView.removeFromParent();

            bResumedAfterClicked = true;
        }
    }

    @Override
    public boolean isShowing() {
        // True as soon as any banner reports itself showing; an empty list gives false.
        if (mContainer != null && !mContainer.isEmpty()) {
            for (int i = 0, len = mContainer.size(); i < len; i++) {
                MkBannerAd bannerAd = mContainer.get(i);
                if (bannerAd != null && bannerAd.isShowing()) {
                    return true;
                }
            }
        }

        return false;
    }
}
