/*
 * Base class for a vendor SDK starter. The creator stores the vendor prefix through setKey, and
 * subclasses implement SDK initialization and the extra actions driven by a Bundle.
 */
package com.common.android.base.monitor;

import android.content.Context;
import android.os.Bundle;

/**
 * Starts one vendor's ad SDK. The concrete class is named in the manifest under
 * "<vendor name>InitializerClassName" and created by reflection, so it needs a public no-arg
 * constructor.
 */
public abstract class MkBaseMediationSDKInitUtil {
    /**
     * Null until setKey is called; getKey returns it unchanged.
     */
    private String mKey;

    /**
     * @param vendorName the vendor's unit-id prefix, e.g. "AMAZON-"
     */
    public void setKey(String vendorName) {
        // The prefix is not validated; a null or empty prefix is stored as given.
        mKey = vendorName;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Carries out the action in params: the int "ACTION" (AmzApsUtil.ACTION_INIT_SDK initializes
     * the SDK) with the String "APP_ID".
     */
    public abstract void handleExtraWork(Bundle params);

    /**
     * Initializes the vendor's SDK with its app id (null when none is configured).
     */
    public abstract void initSDK(Context context, String appId);
}
