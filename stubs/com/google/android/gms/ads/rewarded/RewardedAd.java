// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of the Google Mobile Ads SDK 19.x (the
// old API): any non-empty ad unit ID loads an ad, an empty one fails to load. Showing an ad opens
// it, grants the reward and closes it at once, as a user who watches to the end; an ad shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    // AdRequest.ERROR_CODE_INVALID_REQUEST of the SDK.
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    // AdRequest.ERROR_CODE_INTERNAL_ERROR of the SDK.
    private static final int ERROR_CODE_INTERNAL_ERROR = 0;
    private static final String DOMAIN = "com.google.android.gms.ads";

    private final String mAdUnitId;
    private volatile boolean mLoaded;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * The callback hears the result on the main thread.
     */
    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        // adRequest is not used.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                callback.onRewardedAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Empty ad unit ID.", DOMAIN));
            } else {
                mLoaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!mLoaded) {
            // A never-loaded ad and an already-shown ad both get code 0 here; the SDK's
            // RewardedAdCallback has separate codes for an ad not ready and an ad reused.
            callback.onRewardedAdFailedToShow(new AdError(ERROR_CODE_INTERNAL_ERROR, "The ad is not loaded or was already shown.", DOMAIN));
            return;
        }
        mLoaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
