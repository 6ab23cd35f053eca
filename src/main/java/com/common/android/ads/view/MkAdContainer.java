/*
 * Frame layout that the banner views are placed into, with a single flag recording whether the
 * strip is currently taken down.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner strip: the shared parent into which the banner units place their views.
 */
public class MkAdContainer extends FrameLayout {
    /** True while remove() has taken the strip down; false once show() puts it up. */
    private boolean bRemoved = false;

    public MkAdContainer(Context context) {
        super(context);
    }

    /**
     * Only stores the flag; the view's visibility and its children are left untouched.
     */
    public void setRemoved(boolean removed) {
        bRemoved = removed;
    }

    public boolean isRemoved() {
        return bRemoved;
    }
}
