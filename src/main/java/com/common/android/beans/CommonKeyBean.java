/*
 * String holder for the cross-promo tuning keys. The two private numeric values are parsed on
 * demand by getters that return -1 instead of throwing.
 */
package com.common.android.beans;

import android.content.Context;
import android.text.TextUtils;

/**
 * The remote "common_key" config that tunes the cross-promo full-screen ad. All values are
 * strings as the remote config sends them.
 */
public class CommonKeyBean {

    /** "1" (any case) opens the store when the video close button is tapped. */
    public String vitialClickVideoCloseBtnToStore;

    /** "true" (any case) shows the fake close button on the video. */
    public String showFakeCloseBtn;

    /** Seconds before the close button appears, e.g. "2.5"; "-1" or empty keeps the default. */
    public String videoDelayTime;

    /** "true" (any case) shows a countdown before the close button. */
    public String showCountDownTimer;

    /** Close button size in dp. */
    private String adCloseBtnSize;

    /** Close button alpha, 0 to 1. */
    private String adCloseBtnAlpha;

    /**
     * The close button size in dp, or -1 when not set or not a number.
     */
    public int getAdCloseBtnSize(Context context) {
        // -1 is the "unset" result, the same as for a value that is not a number.
        if (TextUtils.isEmpty(adCloseBtnSize)) {
            return -1;
        }
        try {
            // The value is parsed as a float first, so "24.5" gives 24 (truncated toward zero)
            // instead of failing the way an int parse would.
            return (int) Float.parseFloat(adCloseBtnSize.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The close button alpha, or -1 when not set or not a number.
     */
    public float getAdCloseBtnAlpha(Context context) {
        if (TextUtils.isEmpty(adCloseBtnAlpha)) {
            return -1;
        }
        try {
            // There is no range check: "1.5" returns 1.5, and a remote "-1" reads the same as
            // unset.
            return Float.parseFloat(adCloseBtnAlpha.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
