/*
 * Wraps one banner ad unit through its life. preload() first checks the refusal conditions, then
 * on the UI thread builds an AdMob or Ad Manager request or, for the promo vendor, passes the
 * remote promo config to PromoAdCreativeManager on a worker thread. Every outcome passes through
 * processAdLoaded, processAdFailed or processAdClicked, which update the load state, tell both
 * listeners, send analytics and, after a network failure, queue the unit for a retry. The manager
 * places the view with showAtTop and takes it off with removeFromParent. destory drops all
 * references, so the object cannot load again.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.PromoAdRemoteConfig;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One banner ad unit. It loads its banner view, places it on top of the shared strip
 * (MkAdContainer) when the manager picks it, and after a failed load joins an AdsManager request
 * queue, whose timer requests it again through pickFromQueue.
 */
public class MkBannerAd {
    private static final String TAG = "BannerLog";
    /**
     * Forms event names such as "banner_ads_request" and also serves as the promo creative's ad
     * marker.
     */
    private static final String EVENT_PREFIX = "banner_";
    /** A loaded banner older than this (ms) is expired. */
    private static final long AD_VALID_INTERVAL = 60 * 60 * 1000L;

    private Context mContext;
    private BaseBanner mManager;
    private MkInnerBannerListener mInnerListener;
    private AdsListener mAdsListener;
    private AdVendor mAdVendor;
    private String mAdUnitId;
    private String mExtra;
    private String mAdPrefix;
    /**
     * Its size is passed to cacheToQueue when a network load fails; without a list from the
     * Builder it stays this empty list.
     */
    private List<MkBannerAd> mContainer = new ArrayList<>();
    private MkAdContainer mAdViewParent;
    /** Rotation interval of the manager, in ms. */
    private int mReloadInterval = 15000;
    /**
     * Zero-based priority; logs print index + 1, so index 0 shows as Ad_1, and -1 means it was
     * never set.
     */
    private int index = -1;

    private AdView mAdView;
    /** The DFP_CUSTOM_PROMO banner view: the creative's image. */
    private ImageView mPromoView;
    private PromoAdStateListener mPromoAdStateListener;
    /**
     * The load callbacks write these flags on the main thread while preload may be called from
     * other threads; volatile makes each write visible across threads.
     */
    private volatile boolean bLoaded = false;
    private volatile boolean bLoading = false;
    private volatile boolean bShowing = false;
    /**
     * Starts true, so a new unit can request before any resume().
     */
    private volatile boolean bActive = true;
    /** A request was refused while paused; resume() sends it. */
    private volatile boolean bRequestPending = false;
    /**
     * -1 means nothing is loaded; isAdExpired only counts a positive time.
     */
    private volatile long mLoadedTime = -1;
    /**
     * Holds the reason of the latest sent request and is used only in the load and failure logs.
     */
    private String mRequestReason = "";

    private MkBannerAd(Context context) {
        // Keeps the application context, from which both the AdView and the promo ImageView are
        // built, so no Activity is held.
        mContext = context.getApplicationContext();
    }

    public void setAdsListener(AdsListener listener) {
        mAdsListener = listener;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public AdVendor getAdVendor() {
        return mAdVendor;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isActive() {
        return bActive;
    }

    /**
     * Has a loaded banner that is not on screen yet; the one shown stays loaded but is not offered
     * again, so the manager rotates to another.
     */
    public boolean isLoad() {
        // For example, a loaded banner that is on the strip gives false, and the same banner after
        // removeFromParent gives true.
        return bLoaded && !bShowing;
    }

    public boolean isAdExpired() {
        // The window is 3,600,000 ms: a banner loaded at time t counts as expired from t +
        // 3,600,000 on, and then preload no longer refuses it as "is loaded".
        return bLoaded && mLoadedTime > 0 && (System.currentTimeMillis() - mLoadedTime) >= AD_VALID_INTERVAL;
    }

    public void resetLoadedStatus() {
        bLoaded = false;
        mLoadedTime = -1;
    }

    /** Its view is on the strip, and the strip is up in an activity. */
    public boolean isShowing() {
        // All three conditions must hold; BaseBanner marks the strip as removed when its host
        // activity is destroyed.
        return bShowing && mAdViewParent != null && mAdViewParent.getParent() != null
                && !mAdViewParent.isRemoved();
    }

    /**
     * Requests a banner. Returns false when the request is refused (interrupted, paused, loaded,
     * loading or showing), true once it is sent.
     */
    public boolean preload(String reason) {
        if (mContext == null) {
            // After destory() has cleared the context, this returns true but sends nothing and
            // changes no state.
            return true;
        }
        if (newRequestWillCanceled(reason)) {
            return false;
        }
        mRequestReason = reason;
        // Set before posting, so a second preload that arrives before the posted task runs is
        // refused as "is loading".
        bLoading = true;
        TLog.d(TAG, "Requesting Ad_", index + 1, ". time_interval = ", AdsMsg.getTimeIntervalFromAppStart(),
                " ==> Case: [request reason: ", reason, "]. Ad Unit id =", mAdUnitId);
        // The request event goes out at posting time, even if the posted task then fails on an
        // unknown vendor.
        AdsMsg.sendAdRequestEvent(EVENT_PREFIX, mAdUnitId);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because destory() can run between posting and execution.
                if (mContext == null) {
                    return;
                }
                if (mAdVendor == null) {
                    // Passes false, so a unit without a vendor is never queued for a retry.
                    processAdFailed("Internal ERROR: unknown vendor of " + mAdPrefix, false);
                    return;
                }
                switch (mAdVendor) {
                    case ADMOB:
                        loadBanner(buildAdmobRequest());
                        break;
                    case DFP:
                        loadBanner(buildDfpRequest());
                        break;
                    case DFP_CUSTOM_PROMO:
                        promoBannerPreload();
                        break;
                    default:
                        // Vendors other than these three cannot load a banner here and fail
                        // without queueing.
                        processAdFailed("Internal ERROR: no banner support for " + mAdVendor.getVendorName(), false);
                        break;
                }
            }
        });
        return true;
    }

    /** Called by the AdsManager queue timer. */
    public boolean pickFromQueue(int queueNo) {
        return preload("queue_" + queueNo);
    }

    /**
     * The order of the checks decides the logged reason, and only the paused branch sets
     * bRequestPending, so a request refused while interrupted is not replayed by resume(). For
     * example, a banner loaded 70 minutes ago that is still on the strip passes the loaded check
     * but is refused as "is showing".
     */
    private boolean newRequestWillCanceled(String reason) {
        String cancelReason = null;
        if (AdsManager.getInstance().isAdsInterrupted()) {
            cancelReason = "is interrupted";
        } else if (!isActive()) {
            bRequestPending = true;
            cancelReason = "is paused";
        } else if (bLoaded && !isAdExpired()) {
            cancelReason = "is loaded";
        } else if (bLoading) {
            cancelReason = "is loading";
        } else if (bShowing) {
            cancelReason = "is showing";
        }
        if (cancelReason != null) {
            TLog.d(TAG, "Ad_", index + 1, ": new request (", reason, ") is Canceled, Reason: [", cancelReason,
                    "]. Ad id = ", mAdUnitId);
            return true;
        }
        return false;
    }

    private AdRequest buildAdmobRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Every network extras bundle registered on the application is attached under its adapter
        // class; the raw casts take the keys as Class and the values as Bundle.
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if (entry != null) {
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        return builder.build();
    }

    private AdRequest buildDfpRequest() {
        // AdManagerAdRequest is a subclass of AdRequest in the Google Mobile Ads library, so it
        // returns through the same type into the same loadBanner.
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        for (Map.Entry entry : BaseApplication.getAdNetworkExtraBundles().entrySet()) {
            if (entry != null) {
                builder.addNetworkExtrasBundle((Class) entry.getKey(), (Bundle) entry.getValue());
            }
        }
        return builder.build();
    }

    /** Runs on the main thread. */
    private void loadBanner(AdRequest request) {
        // The AdView is created once and reused, so later requests call loadAd on the same view
        // and keep the same listener.
        if (mAdView == null) {
            mAdView = new AdView(mContext);
            mAdView.setAdUnitId(mAdUnitId);
            mAdView.setAdSize(AdSize.BANNER);
            // The tag lets BaseBanner.getAdId find this unit among the strip's children.
            mAdView.setTag(this);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    processAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Network failures pass true and are queued for a retry, unlike internal
                    // errors; the reason is the LoadAdError's string form, which is shortened for
                    // analytics later.
                    processAdFailed(String.valueOf(loadAdError), true);
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    processAdClicked();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (mInnerListener != null) {
                        mInnerListener.onBannerAdOpened(MkBannerAd.this);
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (mInnerListener != null) {
                        mInnerListener.onBannerAdClosed(MkBannerAd.this);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    TLog.d(TAG, "GMA callback: onAdImpression, ", mAdUnitId);
                }
            });
        }
        mAdView.loadAd(request);
    }

    /**
     * DFP_CUSTOM_PROMO banner: hands the scrolling banner config to the shared PromoAdCreative of
     * this unit id, which downloads the creatives' images; the banner loads when one is on disk.
     */
    private void promoBannerPreload() {
        PromoAdRemoteConfig config = AdsManager.getInstance().getVitialBannerRemoteConfig();
        // A null config, a null app list or an empty JSON string all fail without entering the
        // retry queue.
        final String json = (config != null && config.apps != null) ? AppUtils.toJson(config.apps) : null;
        if (TextUtils.isEmpty(json)) {
            processAdFailed("Internal ERROR: no promo banner config", false);
            return;
        }
        // Created once per unit, so repeated preloads hand the same listener object to the
        // creative manager.
        if (mPromoAdStateListener == null) {
            mPromoAdStateListener = new PromoAdStateListener() {
                @Override
                public void onPromoAdAssetDownloaded(DfpCustomPromo promo, String adType, boolean alreadyPresent) {
                    // The asset callback can arrive off the main thread; the load moves to the UI
                    // thread because it touches views.
                    BaseApplication.runOnUiThread(() -> processPromoBannerLoaded(promo));
                }

                @Override
                public void onCurrentPromoAdUpdated(DfpCustomPromo promo, String adType) {
                }

                @Override
                public String getAdMarker() {
                    return EVENT_PREFIX;
                }
            };
        }
        // Parsing and downloading run on a new worker thread; the result comes back only through
        // the listener.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> PromoAdCreativeManager.getInstance()
                .handlePromoAdCreativeJson(EVENT_PREFIX, mAdUnitId, json, mPromoAdStateListener));
    }

    /** Main thread. Puts the promo's downloaded image in the banner view; a tap opens its store page. */
    private void processPromoBannerLoaded(final DfpCustomPromo promo) {
        // The creative reports each ready promo more than once; one load is enough.
        if (bLoaded || mContext == null || promo == null || !promo.isAvailableForShow()) {
            return;
        }
        // isAvailableForShow found the file, so the files folder is known.
        File file = DfpCustomPromo.getAssetFile(promo.getGifDownloadUrl());
        // Decodes on the main thread; a missing or corrupt file gives null, which becomes a
        // failure without a retry.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            processAdFailed("Internal ERROR: promo banner image is unreadable", false);
            return;
        }
        if (mPromoView == null) {
            mPromoView = new ImageView(mContext);
            mPromoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The minimum size matches the standard banner size in pixels, so a small creative
            // still fills the banner slot.
            mPromoView.setMinimumWidth(AdSize.BANNER.getWidthInPixels(mContext));
            mPromoView.setMinimumHeight(AdSize.BANNER.getHeightInPixels(mContext));
        }
        mPromoView.setImageBitmap(bitmap);
        // Replaced on every load, so a tap opens the store page of the latest promo rather than an
        // earlier one.
        mPromoView.setOnClickListener(v -> {
            AppUtils.openAppStore(mContext, promo.getImageClickUrl());
            processAdClicked();
        });
        processAdLoaded();
    }

    private void processAdLoaded() {
        TLog.i(TAG, "Ad_", index + 1, " Loaded. time_interval =", AdsMsg.getTimeIntervalFromAppStart(),
                "==> Case: [loaded reason: ", mRequestReason, "], priority = ", index + 1,
                ", Ad Unit id = ", mAdUnitId);
        // The flags are set before the listeners run, so any listener calling isLoad() already
        // sees true.
        bLoading = false;
        bLoaded = true;
        // Starts the one-hour validity window that isAdExpired checks.
        mLoadedTime = System.currentTimeMillis();
        // A banner loaded by another path must not stay at a queue head, where it would block the
        // ads behind it.
        AdsManager.getInstance().removeFromQueue(this);

        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(AdType.AdTypeBannerAds);
        }
        if (mInnerListener != null) {
            mInnerListener.onBannerAdLoaded(this);
        }
        AdsMsg.sendAdLoadedEvent(EVENT_PREFIX, mAdUnitId);

        // The strip may be up and still empty, waiting for a first loaded banner.
        if (mManager instanceof MkMultipleBanners) {
            ((MkMultipleBanners) mManager).handleAutoShow();
        }
    }

    /**
     * @param queue whether the unit joins a request queue for a later retry
     */
    private void processAdFailed(String reason, boolean queue) {
        TLog.i(TAG, "Ad_", index + 1, " Failed, time_interval =", AdsMsg.getTimeIntervalFromAppStart(),
                " ==> Case: [failed, request reason: ", mRequestReason, "], Ad Unit id = ", mAdUnitId,
                "\n", "error = ", reason, ", priority = ", index + 1);
        // mLoadedTime is cleared as well, so a banner loaded earlier no longer counts as valid.
        bLoading = false;
        bLoaded = false;
        mLoadedTime = -1;

        if (mAdsListener != null) {
            // The app always receives NETWORK_NO_FILL, whatever the actual reason, internal errors
            // included.
            mAdsListener.onAdsFailed(AdType.AdTypeBannerAds, AdsErrorCode.NETWORK_NO_FILL);
        }
        if (mInnerListener != null) {
            mInnerListener.onBannerAdFailedToLoad(this, reason);
        }
        if (queue) {
            AdsManager.getInstance().cacheToQueue(mContainer != null ? mContainer.size() : 1, this);
        }

        Bundle params = new Bundle();
        params.putString("ads_id", mAdUnitId);
        // Internal errors are reported as the fixed value "internal_error". Other reasons of 100
        // or more characters are cut to their first 98, so a 150-character error sends 98
        // characters and a 99-character one is sent whole.
        if (reason.startsWith("Internal ERROR:")) {
            params.putString("failed_reason", "internal_error");
        } else {
            params.putString("failed_reason", reason.length() >= 100 ? reason.substring(0, 98) : reason);
        }
        AdsMsg.sendAdLoadFailedEvent(EVENT_PREFIX, mAdUnitId, params);
    }

    private void processAdClicked() {
        TLog.i(TAG, "Ad_", index + 1, " Clicked. priority = ", index + 1, ", Ad Unit id = ", mAdUnitId);
        if (mAdsListener != null) {
            mAdsListener.onAdsClicked(AdType.AdTypeBannerAds);
        }
        if (mInnerListener != null) {
            mInnerListener.onBannerAdClicked(this);
        }
        // Sent for both AdView clicks and promo taps, with the same event name.
        AdsMsg.sendAdsEvent(EVENT_PREFIX + "ads_clicked", mAdUnitId);
    }

    /**
     * Puts this banner's view on top of the strip (adding it when absent). Main thread.
     */
    public void showAtTop(String reason) {
        View adView = getBannerView();
        // Without a view, a strip or a loaded banner nothing happens, and bShowing keeps its
        // previous value.
        if (adView == null || mAdViewParent == null || !bLoaded) {
            TLog.d(TAG, "Show at top: Ad_", index + 1, " has no banner to show (", reason, ")");
            return;
        }
        // Remembered so that ads_showed fires only on the change into showing, not when a banner
        // already shown is raised again.
        boolean wasShowing = bShowing;
        // A view can have only one parent, so it is detached from any other group before being
        // added to the strip.
        if (adView.getParent() != mAdViewParent) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            mAdViewParent.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            // Already on the strip: it is moved to the end of the child list instead of being
            // added again, which makes it the top child that getAdId reads.
            adView.bringToFront();
        }
        adView.setVisibility(View.VISIBLE);
        bShowing = true;
        TLog.i(TAG, "Show at top: Ad_", index + 1, " (", reason, "), Ad Unit id = ", mAdUnitId);
        if (!wasShowing) {
            AdsMsg.sendAdsEvent(EVENT_PREFIX + "ads_showed", mAdUnitId);
        }
    }

    /** The view this banner shows: the promo image for DFP_CUSTOM_PROMO, else the AdView. */
    private View getBannerView() {
        return mAdVendor == AdVendor.DFP_CUSTOM_PROMO ? mPromoView : mAdView;
    }

    /** Detaches the view only. */
    public void removeFromParent() {
        View adView = getBannerView();
        // bLoaded is left untouched, so the banner still counts as loaded, isLoad() becomes true
        // again, and it can be shown later.
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        bShowing = false;
    }

    /** Detaches the view and requests a new banner. */
    public void removeFromParentAndReload(String reason) {
        removeFromParent();
        // Must come before preload; otherwise the still-valid load would make preload refuse with
        // "is loaded".
        resetLoadedStatus();
        preload(reason);
    }

    public void pause() {
        // While inactive, preload refuses and marks the request as pending.
        bActive = false;
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void resume() {
        bActive = true;
        if (mAdView != null) {
            mAdView.resume();
        }
        // Only one pending request is kept, however many were refused during the pause.
        if (bRequestPending) {
            bRequestPending = false;
            preload("resume");
        }
    }

    /**
     * Pauses only the view; bActive keeps its value and no request becomes pending.
     */
    public void interruptRequests() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void recoveryRequests() {
        // The view is resumed only while the unit is active, but a preload is tried either way;
        // while paused it is refused and recorded as pending.
        if (mAdView != null && bActive) {
            mAdView.resume();
        }
        preload("recovery");
    }

    public void destory() {
        // Detached first, so the view is not destroyed while it still sits on the strip.
        removeFromParent();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        mPromoView = null;
        bLoaded = false;
        bLoading = false;
        mInnerListener = null;
        mAdsListener = null;
        mManager = null;
        // With the context cleared, later preload calls and any request task already posted return
        // without loading.
        mContext = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MkBannerAd)) {
            return false;
        }
        MkBannerAd other = (MkBannerAd) o;
        // Two instances with the same vendor and unit id compare equal, whatever their load state
        // or index.
        return mAdVendor == other.mAdVendor && TextUtils.equals(mAdUnitId, other.mAdUnitId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal units hash alike.
        return Objects.hash(mAdVendor, mAdUnitId);
    }

    public static class Builder {
        private final Context context;
        private BaseBanner manager;
        private MkInnerBannerListener innerListener;
        private AdsListener adsListener;
        private AdVendor adVendor;
        private String adUnitId;
        private String extra;
        private String adPrefix;
        private List<MkBannerAd> container;
        private MkAdContainer adViewParent;
        private int reloadInterval = 15000;
        private int index = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setManager(BaseBanner manager) {
            this.manager = manager;
            return this;
        }

        public Builder setMkInnerBannerListener(MkInnerBannerListener listener) {
            this.innerListener = listener;
            return this;
        }

        public Builder setAdListener(AdsListener listener) {
            this.adsListener = listener;
            return this;
        }

        public Builder setAdVendor(AdVendor vendor) {
            this.adVendor = vendor;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setAdPrefix(String adPrefix) {
            this.adPrefix = adPrefix;
            return this;
        }

        public Builder setContainer(List<MkBannerAd> container) {
            this.container = container;
            return this;
        }

        public Builder setAdViewParent(MkAdContainer parent) {
            this.adViewParent = parent;
            return this;
        }

        /** In ms. */
        public Builder setReloadInterval(int ms) {
            this.reloadInterval = ms;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        /**
         * Fields left unset keep the class defaults, and a null container leaves the unit's own
         * empty list in place.
         */
        public MkBannerAd build() {
            MkBannerAd ad = new MkBannerAd(context);
            ad.mManager = manager;
            ad.mInnerListener = innerListener;
            ad.mAdsListener = adsListener;
            ad.mAdVendor = adVendor;
            ad.mAdUnitId = adUnitId;
            ad.mExtra = extra;
            ad.mAdPrefix = adPrefix;
            if (container != null) {
                ad.mContainer = container;
            }
            ad.mAdViewParent = adViewParent;
            ad.mReloadInterval = reloadInterval;
            ad.index = index;
            return ad;
        }
    }
}
