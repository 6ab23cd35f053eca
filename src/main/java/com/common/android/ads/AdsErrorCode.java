package com.common.android.ads;

/**
 * Error codes passed to AdsListener.onAdsFailed.
 */
public enum AdsErrorCode {
    /** Every load failure is reported with this code. */
    NETWORK_NO_FILL
}
