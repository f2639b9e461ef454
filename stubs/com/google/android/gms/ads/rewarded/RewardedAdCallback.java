// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdCallback of the Google Mobile Ads SDK
// 19.x: hears a rewarded ad open, grant its reward and close.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/**
 * Lacks the SDK's ERROR_CODE constants for onRewardedAdFailedToShow.
 */
public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem rewardItem);

    public void onRewardedAdFailedToShow(AdError adError) {
    }
}
