/*
 * A single shared LockMask puts a clickable, touch-consuming black view over an activity's
 * content. showMask always closes any earlier mask first, so at most one mask exists. closeMask
 * cancels pending auto-close work and detaches the view. The handler is bound to the main looper
 * and both methods touch views, so callers stay on the main thread.
 */
package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.common.android.utils.TLog;

/**
 * A full-screen view that blocks touches while a full-screen ad opens. Call on the main thread.
 */
public class LockMask {

    private static final String TAG = "LockMask";

    private static LockMask instance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private View mMaskView = null;

    private LockMask() {
    }

    public static synchronized LockMask getInstance() {
        if (instance == null) {
            instance = new LockMask();
        }
        return instance;
    }

    /**
     * Adds the mask to the activity's content view.
     *
     * @param autoClose negative: the mask closes itself after |autoClose| ms; otherwise it stays
     *                  until closeMask
     * @param alpha     the alpha (0-255) of the mask's black background
     */
    public void showMask(Activity activity, int autoClose, int alpha) {
        // Closing first also cancels the earlier mask's pending auto-close, so an old timer can't
        // remove the new mask.
        closeMask();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            TLog.w(TAG, "showMask: no content view");
            return;
        }
        View mask = new View(activity);
        mask.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        mask.setClickable(true);
        // Returning true consumes every touch, so nothing under the mask receives it.
        mask.setOnTouchListener((v, event) -> true);
        content.addView(mask, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMaskView = mask;
        TLog.d(TAG, "showMask on ", activity.getClass().getSimpleName());
        if (autoClose < 0) {
            // For example, autoClose -3000 closes the mask after 3000 ms, while 0 or any positive
            // value keeps it until closeMask. The cast to long happens before negation, so
            // Integer.MIN_VALUE does not overflow.
            mHandler.postDelayed(this::closeMask, -(long) autoClose);
        }
    }

    public void closeMask() {
        // Removes everything posted to this handler. Its only posts are auto-close calls.
        mHandler.removeCallbacksAndMessages(null);
        if (mMaskView != null) {
            // The parent is checked because the view may already have been detached with its
            // activity.
            ViewParent parent = mMaskView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mMaskView);
            }
            mMaskView = null;
            TLog.d(TAG, "closeMask");
        }
    }
}
