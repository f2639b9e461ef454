// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback of the Google Mobile Ads
// SDK 19.x: hears whether a rewarded ad loaded.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
    }
}
