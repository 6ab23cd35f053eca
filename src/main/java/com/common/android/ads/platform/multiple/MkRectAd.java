/*
 * A bare View subclass with only a Context constructor; it draws nothing and holds no state of its
 * own.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.view.View;

/**
 * A rect (MREC) ad view. MkMultipleRects hands it out as a View; no rect vendor is wired yet.
 */
public class MkRectAd extends View {
    public MkRectAd(Context context) {
        super(context);
    }
}
