package com.common.android.ads.platform.multiple;

/**
 * Placeholder type of a rewarded unit in the request queues; AdsManager only tests for it.
 */
public class MkReward {
}
