// Stand-in for com.google.android.gms.ads.rewarded.RewardItem of the Google Mobile Ads SDK 19.x:
// the reward a user earned by watching a rewarded ad (the app reads nothing of it).
package com.google.android.gms.ads.rewarded;

/**
 * No getAmount or getType.
 */
public interface RewardItem {
}
