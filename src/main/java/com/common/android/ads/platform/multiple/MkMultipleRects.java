/*
 * Holds a single shared rectangle ad object that registers itself as its own rect view lifecycle
 * callback. A one-shot Timer posts MSG_REFRESH to mReloadHandler after a delay in milliseconds;
 * cancelRefreshTimer stops it and destory also clears the singleton. A background thread can post
 * a visibility check message to mReloadHandler once a second for as long as bChecking stays true.
 * releaseHandler removes pending refresh messages and drops the handler.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleRects extends BaseRect implements BaseRect.RectViewLifecycleCallback {
    /**
     * Created lazily by getInstance and cleared by destory.
     */
    private static MkMultipleRects instance;
    private static String TAG = "MkMultipleRects";

    private Timer mCheckTurnTimer;
    private Handler mHandler;
    private List<MkRectAd> mContainer = new ArrayList<>();
    private long mTimeCounter = 0;
    private int mTurnInterval = 15;

    /**
     * MSG_REFRESH is posted by the refresh timer and removed in releaseHandler; MSG_CHECK_VISIABLE
     * is posted by the check thread.
     */
    private final static int MSG_REFRESH = 0x20001;
    private final int MSG_CHECK_VISIABLE = 0x20000;
    private int mLastRectIndex = -1;
    private boolean needAutoShow = false;
    private boolean bInited = false;
    private List<View> mAdViews = new ArrayList<>();
    /**
     * Compared by size with mContainer in isAllAdsHasShowed.
     */
    private List<MkRectAd> mShowingRects = new ArrayList<>();
    private List<MkRectAd> mPreviousItemShowedRects = new ArrayList<>();
    /**
     * Milliseconds: 10 * 1000 is 10 s.
     */
    protected int mRefreshInterval = 10 * 1000;//10s by default;
    private Timer mRefreshTimer = null;
    private Thread mCheckVisiableThread = null;
    /**
     * Loop condition of the check thread; the thread keeps posting while it is true.
     */
    private boolean bChecking = true;
    ViewGroup mCurrentParent = null;

    protected MkMultipleRects() {
        // Registers this object to receive its own rect view resume, pause and destroy calls.
        setRectViewLifecycleCallback(this);
    }

    /**
     * @deprecated Use {@link #getInstance()} instead.
     */
    @Deprecated
    protected MkMultipleRects(Context context) {
        super(context);
        context.getApplicationContext();
        setRectViewLifecycleCallback(this);
    }


    /**
     * @deprecated Use {@link #getInstance()} instead.
     */
    @Deprecated
    public static MkMultipleRects getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRects(context);
        }
        return instance;
    }

    /**
     * Builds the instance on the first call under the class lock, and later calls return that same
     * object.
     */
    public static MkMultipleRects getInstance() {
        if (instance == null) {
            synchronized (MkMultipleRects.class) {
                if (instance == null) {
                    instance = new MkMultipleRects();
                }
            }
        }
        return instance;
    }


    /**
     * 子线程每秒向主线程发送一次可见性检查消息
     */
    private void initCheckVisiableThread() {
        // The thread is created and started at most once per instance. Each pass posts
        // MSG_CHECK_VISIABLE and sleeps 1000 ms, but only while mReloadHandler is set.
        if (mCheckVisiableThread == null) {
            mCheckVisiableThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (bChecking) {
                        if (mReloadHandler != null) {
                            // The message is handled on the handler's looper, not on this
                            // background thread.
                            mReloadHandler.sendEmptyMessage(MSG_CHECK_VISIABLE);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            mCheckVisiableThread.start();
        }
    }

    private int getAdsCount() {
        return mContainer.size();
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    @Override
    public void preload() {

    }

    @Override
    protected void initBanner() {

    }


    @Override
    public void destory() {
        // Stops the refresh timer and clears the singleton reference, so the next getInstance
        // builds a new instance.
        cancelRefreshTimer();
        instance = null;
    }


    private boolean isContainerListAviable() {
        return mContainer != null
                && !mContainer.isEmpty();
    }

    private boolean isContainedInList(List<MkRectAd> list, MkRectAd ad) {
        return list.contains(ad);
    }

    private boolean isAllAdsHasShowed() {
        // Compares counts only; for example, two showing rects and two containers give true, and
        // so do two empty lists.
        return mShowingRects.size() == mContainer.size();
    }


    private void initReloadHandler() {

    }

    @Override
    public void recoveryRequests() {
    }

    @Override
    public void interruptRequests() {
    }

    @Override
    public synchronized void showAdIn(int id, int type, ViewGroup group) {

    }

    @Deprecated
    @Override
    public View getAdView() {
        if (mLastRectIndex < 0) {
            mLastRectIndex = getInitIndex();
        }
        return getNextRect(mLastRectIndex);
    }


    @Override
    public List<View> getAdViews(int type) {
        return mAdViews;
    }


    @Override
    public boolean isLoad() {
        return super.isLoad();
    }

    private int getInitIndex() {
        return -1;
    }


    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is set to null and
     * resetRefreshTimer builds a new Timer.
     */
    protected synchronized void cancelRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.purge();
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Cancels any pending refresh first, so at most one is scheduled. delay is in milliseconds and
     * logged in whole seconds: 10000 logs 10, and 1500 logs 1.
     */
    protected synchronized void resetRefreshTimer(int delay) {
        cancelRefreshTimer();
        TLog.d(TAG, "will try to refresh all ads after ", (delay / 1000), " s");
        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and only posts MSG_REFRESH; the handler processes it on
                // its own looper.
                mReloadHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }, delay);
    }

    @Deprecated
    private MkRectAd getNextRect(int lastIndex) {
        return null;
    }

    private void addToShowingList(MkRectAd ad) {


    }

    private void addToPreviousItemShowedList(MkRectAd ad) {

    }

    private List<View> getAviableAdViews(int type) {
        return null;
    }

    private List<MkRectAd> getAvailableList() {
        return null;
    }

    @Override
    public void setLayout(FrameLayout.LayoutParams layout) {

    }

    private int getAvailableAdsCount() {


        return 0;
    }

    @Override
    public void handleRecycle(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void onRectViewResume(Activity resumedActivity) {

    }

    @Override
    public void onRectViewPause(Activity pausedActivity) {

    }

    @Override
    public void onRectViewDestory(Activity destoryActivity) {

    }

    private void releaseHandler() {
        if (mReloadHandler != null) {
            // Pending refresh messages are removed before the handler is dropped so none arrive
            // afterwards; once it is null, the check thread stops posting.
            mReloadHandler.removeMessages(MSG_REFRESH);
            mReloadHandler = null;
        }
    }

    @Override
    public void remove() {
    }

    private void initBannerIds() {

    }
}
