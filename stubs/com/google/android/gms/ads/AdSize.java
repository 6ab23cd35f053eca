// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, play-services-ads).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /**
     * Only BANNER exists; the library also has sizes such as LARGE_BANNER.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_as";
    }
}
