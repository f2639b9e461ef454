/*
 * Keeps two rewarded-ad slots, adType 1 (reader) and adType 2 (other), each with its own unit ID,
 * RewardedAd object and loaded flag. init must run first because every later path uses the stored
 * Activity. initRewardAd records a slot's unit ID once and starts a load on the UI thread.
 * showRewardAd moves to the UI thread, shows the slot's ad if it is loaded, and reports the
 * outcome as JSON through UnityMethodChannel.onRewardAdResult. After a close, a failed show or an
 * ad that is not yet loaded, the slot is replaced by a newly loading RewardedAd.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AdMobRewardAdManager {
    private static final String TAG = "AdMobRewardAd";

    // AdMob test reward ad unit ID
    private static final String ADMOB_TEST_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";

    /**
     * Set by init and null until then, so initRewardAd and showRewardAd rely on init having run
     * first.
     */
    private Activity activity;
    /**
     * An empty string means the slot is not configured yet; initRewardAd accepts only the first ID
     * given for each slot and ignores later ones.
     */
    private String admobReaderUnitId = "";
    private String admobOtherUnitId = "";
    /**
     * One flag shared by both slots: showInternal clears it when a show starts, onUserEarnedReward
     * sets it, and onRewardedAdClosed reads it to report isSuccess.
     */
    private boolean isEarnedReward = false;

    /**
     * Each flag is owned by its slot's load callback from createAndLoadRewardAd. It is set to
     * false at every new load and becomes true only when that load succeeds.
     */
    private final AtomicBoolean readerRewardedAdLoaded = new AtomicBoolean(false);
    private final AtomicBoolean otherRewardedAdLoaded = new AtomicBoolean(false);


    private RewardedAd readerRewardAd;// Reader reward ad
    private RewardedAd otherRewardAd;// Other reward ads


    /**
     * Stores the Activity for later UI-thread work and ad construction, then starts the Mobile Ads
     * SDK. The callback only logs the adapter status map once initialization finishes.
     */
    public void init(@NonNull Activity activity) {
        this.activity = activity;
        Log.d(TAG, "初始化激励广告");
        MobileAds.initialize(activity, initializationStatus ->
                Log.d(TAG, "激励广告初始化完成：" + initializationStatus.getAdapterStatusMap()));
    }

    /**
     * adType 1 selects the reader slot and 2 the other slot; any other value, or a slot whose ID
     * is already set, does nothing. The ID is stored before the load is posted, so a repeat call
     * made before the load runs is still ignored.
     */
    public void initRewardAd(int adType, String adUnitId) {
        if (adType == 1 && admobReaderUnitId.isEmpty()) {// Reader ad unit ID
            admobReaderUnitId = adUnitId;
            Log.d(TAG, "预加载激励广告, adType=" + adType + ", adId=" + admobReaderUnitId);
            // Both creating and loading the ad happen inside the posted runnable, so
            // readerRewardAd stays null until that runnable has run on the UI thread.
            activity.runOnUiThread(() -> readerRewardAd = createAndLoadRewardAd(activity, admobReaderUnitId, readerRewardedAdLoaded));
        } else if (adType == 2 && admobOtherUnitId.isEmpty()) {// Other ad unit ID
            admobOtherUnitId = adUnitId;
            Log.d(TAG, "预加载激励广告, adType=" + adType + ", adId=" + admobOtherUnitId);
            activity.runOnUiThread(() -> otherRewardAd = createAndLoadRewardAd(activity, admobOtherUnitId, otherRewardedAdLoaded));
        }
    }


    /**
     * Callable from any thread. The slot lookup and any replacement run inside runOnUiThread, the
     * same thread that performs the loads.
     */
    public void showRewardAd(int adType) {
        activity.runOnUiThread(() -> showInternal(adType));
    }

    /**
     * Chooses the slot by adType. An unknown type, or a slot whose ad was never created, gives
     * null and an immediate result with isSuccess and isClickClose both false.
     */
    private void showInternal(int adType) {
        RewardedAd rewardedAd = null;
        if (adType == 1) {
            rewardedAd = readerRewardAd;
        } else if (adType == 2) {
            rewardedAd = otherRewardAd;
        }
        Log.d(TAG, "请求展示激励广告, adType=" + adType);
        if (rewardedAd == null) {
            Log.w(TAG, "adType, type=" + adType);
            onRewardAdResult(adType, false, false);
            return;
        }

        // Check whether the reward ad loaded successfully
        if (rewardedAd.isLoaded()) {
            Log.d(TAG, "激励广告已加载完成，准备展示, type=" + adType);
            // Cleared before showing so that a reward earned in an earlier show cannot mark this
            // one as successful.
            isEarnedReward = false;
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    Log.d(TAG, "激励广告已展示, type=" + adType);
                }

                @Override
                public void onRewardedAdClosed() {
                    Log.d(TAG, "激励广告已关闭，开始准备加载下一条广告, type=" + adType);
                    // isSuccess depends on whether onUserEarnedReward fired before the close, and
                    // isClickClose is true; closing early sends
                    // {"type":1,"isSuccess":false,"isClickClose":true,"platform":1}.
                    onRewardAdResult(adType, isEarnedReward, true);
                    if (adType == 1) {
                        // Reload ads
                        readerRewardAd = createAndLoadRewardAd(activity, admobReaderUnitId, readerRewardedAdLoaded);
                    } else if (adType == 2) {
                        otherRewardAd = createAndLoadRewardAd(activity, admobOtherUnitId, otherRewardedAdLoaded);
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem item) {
                    Log.d(TAG, "激励广告已成功完成, type=" + adType);
                    isEarnedReward = true;
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    Log.e(TAG, "激励广告展示失败, type=" + adType + ", error=" + adError.toString());
                    // Unity hears the failure, and the slot gets a fresh ad for the next show.
                    onRewardAdResult(adType, false, false);
                    if (adType == 1) {
                        readerRewardAd = createAndLoadRewardAd(activity, admobReaderUnitId, readerRewardedAdLoaded);
                    } else if (adType == 2) {
                        otherRewardAd = createAndLoadRewardAd(activity, admobOtherUnitId, otherRewardedAdLoaded);
                    }
                }
            };
            rewardedAd.show(activity, adCallback);
        } else {
            Log.w(TAG, "激励广告未加载完成, type=" + adType);
            // An ad that is still loading, or whose load failed, counts as a failure for this
            // request. The slot then starts a fresh load, so a later showRewardAd can succeed.
            onRewardAdResult(adType, false, false);
            // Reload ads
            if (adType == 1) {
                readerRewardAd = createAndLoadRewardAd(activity, admobReaderUnitId, readerRewardedAdLoaded);
            } else if (adType == 2) {
                otherRewardAd = createAndLoadRewardAd(activity, admobOtherUnitId, otherRewardedAdLoaded);
            }
        }
    }

    /**
     * Builds a RewardedAd for the unit ID and starts loading it at once, returning the object
     * before the load finishes. Callers store it in the slot and check isLoaded at show time.
     * adLoaded is the slot's own flag.
     */
    private RewardedAd createAndLoadRewardAd(Context context, String adUnitID, AtomicBoolean adLoaded) {
        Log.d(TAG, "创建激励广告对象, adUnitID=" + adUnitID);
        // Cleared first so the flag cannot still report the previous ad as loaded while the new
        // one is loading.
        adLoaded.set(false);
        RewardedAd rewardedAd = new RewardedAd(context, adUnitID);// 创建激励广告对象

        // Reward ad loading callback monitoring
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d(TAG, "激励广告加载成功, adUnitID=" + adUnitID);
                adLoaded.set(rewardedAd.isLoaded());
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                Log.e(TAG, "激励广告加载失败, adUnitID=" + adUnitID + ", error=" + loadAdError.toString());
                adLoaded.set(false);
            }
        };

        // Start loading rewarded ads
        Log.d(TAG, "开始加载激励广告, adUnitID=" + adUnitID);
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    /**
     * Packs the outcome into JSON with the keys type, isSuccess and isClickClose plus a fixed
     * platform value of 1, then passes the string to UnityMethodChannel. If a put throws, the
     * partly filled object is still sent.
     */
    private void onRewardAdResult(int adType, boolean isSuccess, boolean isClickClose) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", adType);
            json.put("isSuccess", isSuccess);
            json.put("isClickClose", isClickClose);
            json.put("platform", 1);
        } catch (Exception e) {
            Log.e(TAG, "广告回调处理数据失败");
        }
        String data = json.toString();
        UnityMethodChannel.onRewardAdResult(data);
    }
}
