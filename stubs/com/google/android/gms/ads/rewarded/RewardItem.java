// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads, play-services-ads):
// the reward handed to OnUserEarnedRewardListener; no caller reads its members.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
