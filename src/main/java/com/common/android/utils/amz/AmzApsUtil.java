/*
 * Static holder for the APS initializer. AdsManager stores it here, and it is cleared with null.
 */
package com.common.android.utils.amz;

import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;

/**
 * Holds the Amazon APS initializer that AdsManager created from the manifest.
 */
public class AmzApsUtil {

    /** The "ACTION" value of the Bundle passed to handleExtraWork: initialize the APS SDK. */
    public static final int ACTION_INIT_SDK = 1;

    private static MkBaseMediationSDKInitUtil sMediationSDKInitUtil;

    public static void setMediationSDKInitUtil(MkBaseMediationSDKInitUtil initUtil) {
        // Passing null clears the holder, which the tests do between runs.
        sMediationSDKInitUtil = initUtil;
    }
}
