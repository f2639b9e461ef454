/*
 * Keeps the current subscription state in a process-wide singleton and decides from it whether the
 * user counts as a subscriber. The state lives in nullable fields. They are filled either directly
 * by updateSubscriptionState or by parsing, with Gson, the JSON saved under the server-info key
 * through SubsSPUtils. isSubscriptionVipUser and getGpState load from storage lazily while those
 * fields are still empty, so callers can ask before any update has run.
 */
package com.minenia.preff.purchase.subscription;

import android.text.TextUtils;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.lib.log.DebugLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class SubscriptionPurchaseManager {
    private static final String TAG = "SubscriptionPurchaseManager";
    /**
     * Volatile so the double-checked locking in get() never hands out a partly built instance.
     */
    private static volatile SubscriptionPurchaseManager sManager;

    /**
     * Null means not loaded yet. Once a load or an update succeeds, all four boxed fields are
     * non-null together.
     */
    private Boolean mSubscriptionValid;
    private Long mSubscriptionExpiryTimeMills;
    private Boolean mAutoRenewing;
    private int mUpdateFrom = 1;
    private Integer mGpState;


    private SubscriptionPurchaseManager() {
    }

    public static SubscriptionPurchaseManager get() {
        if (sManager == null) {
            synchronized (SubscriptionPurchaseManager.class) {
                if (sManager == null) {
                    sManager = new SubscriptionPurchaseManager();
                }
            }
        }
        return sManager;
    }

    /**
     * Storage is read only when one of the four boxed fields is null, so after
     * updateSubscriptionState the in-memory values win even over different stored JSON. An empty
     * stored string or unparsable JSON returns false without caching anything, so the next call
     * reads storage again.
     */
    public boolean isSubscriptionVipUser() {
        if (mSubscriptionValid == null
                || mSubscriptionExpiryTimeMills == null
                || mAutoRenewing == null
                || mGpState == null) {
            String info = SubsSPUtils.getSubServerInfo(AppsCache.sContext);
            if (TextUtils.isEmpty(info)) {
                return false;
            }

            SubscriptionInfo subscriptionInfo = null;
            Gson gson = new Gson();
            try {
                subscriptionInfo = gson.fromJson(info, SubscriptionInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (subscriptionInfo == null) {
                return false;
            }
            mSubscriptionValid = subscriptionInfo.isValid;
            mSubscriptionExpiryTimeMills = subscriptionInfo.expireTime;
            mAutoRenewing = subscriptionInfo.autoRenewing;
            mUpdateFrom = subscriptionInfo.updateFrom;
            mGpState = subscriptionInfo.gpState;
        }
        // The expiry is compared with the current time divided by 1000, so it is treated as
        // seconds. An expiry of 1800000000 stays valid while currentTimeMillis() is below
        // 1800000000000. The expiry is checked only when the state is valid, not auto-renewing and
        // the update source is not 1.
        if (!mSubscriptionValid) {
            return false;
        }
        //自动续费或本地更新时直接视为有效
        if (mAutoRenewing || mUpdateFrom == 1) {
            return true;
        }
        //未开启自动 续费，再判断有效期
        return mSubscriptionExpiryTimeMills > System.currentTimeMillis() / 1000;
    }

    /**
     * Replaces the in-memory state only and writes nothing to storage, so a new process falls back
     * to the saved server info.
     */
    public void updateSubscriptionState(int updateFrom, boolean valid, long expiryTimeMillis, boolean autoRenewing, int gpState) {
        mUpdateFrom = updateFrom;
        mSubscriptionValid = valid;
        mSubscriptionExpiryTimeMills = expiryTimeMillis;
        mAutoRenewing = autoRenewing;
        mGpState = gpState;
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "updateSubscriptionState()...updateFrom = " + updateFrom + " ,valid = " + valid
                    + " ,expiryTimeMillis = " + expiryTimeMillis + " ,autoRenewing = " + autoRenewing
                    + " ,mGpState = " + gpState);
        }
    }

    /**
     * Unlike isSubscriptionVipUser, this always re-reads storage and overwrites the in-memory
     * fields, including values set by updateSubscriptionState. On empty or unparsable data the
     * fields are left as they were.
     */
    public void updateSubscriptionInfo() {
        String info = SubsSPUtils.getSubServerInfo(AppsCache.sContext);
        if (TextUtils.isEmpty(info)) {
            return;
        }
        SubscriptionInfo subscriptionInfo = null;
        Gson gson = new Gson();
        try {
            subscriptionInfo = gson.fromJson(info, SubscriptionInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (subscriptionInfo == null) {
            return;
        }
        mSubscriptionValid = subscriptionInfo.isValid;
        mSubscriptionExpiryTimeMills = subscriptionInfo.expireTime;
        mAutoRenewing = subscriptionInfo.autoRenewing;
        mUpdateFrom = subscriptionInfo.updateFrom;
        mGpState = subscriptionInfo.gpState;
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "updateSubscriptionInfo()... mUpdateFrom = " + mUpdateFrom + " ,valid = " + mSubscriptionValid
                    + " ,expiryTimeMillis = " + mSubscriptionExpiryTimeMills + " ,autoRenewing = " + mAutoRenewing
                    + " , mGpState = " + mGpState);
        }
    }


    /**
     * Returns -1 when no state is in memory and storage holds no usable info. Otherwise it returns
     * the loaded value, which is 0 when the stored JSON has no gpState key.
     */
    public int getGpState() {
        int gpState = -1;
        if (mGpState != null) {
            gpState = mGpState;
        } else {
            updateSubscriptionInfo();
            if (mGpState != null) {
                gpState = mGpState;
            }
        }
        return gpState;
    }
}
