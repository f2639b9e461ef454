/*
 * Lazily created singleton that forwards reward-ad setup and show calls to one
 * AdMobRewardAdManager. init must succeed before initRewardAd or showRewardAd, because both of
 * those use the delegate that init creates.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.ad;

import android.app.Activity;
import android.util.Log;

/**
 * Class managing playing the reward ad
 */
public class RewardAdManager {
    private static final String TAG = "RewardAdManager";

    private static RewardAdManager instance = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static RewardAdManager getInstance() {
        if (instance == null) {
            instance = new RewardAdManager();
        }
        return instance;
    }

    private AdMobRewardAdManager adMobRewardAdManager;// AdMob reward ad

    private RewardAdManager() {
    }

    public void init(Activity activity) {
        Log.d(TAG, "初始化激励广告, activity=" + activity);
        // When activity is null, no delegate is built and the call only logs.
        if (activity == null) {
            Log.e(TAG, "初始化激励广告失败，activity=null");
            return;
        }
        // Every successful init replaces the delegate with a new one, which drops any slot IDs and
        // ads set up earlier.
        adMobRewardAdManager = new AdMobRewardAdManager();
        adMobRewardAdManager.init(activity);
    }

    public void initRewardAd(int adType, String adUnitId) {
        adMobRewardAdManager.initRewardAd(adType, adUnitId);
    }

    public void showRewardAd(int adType) {
        adMobRewardAdManager.showRewardAd(adType);
    }
}
