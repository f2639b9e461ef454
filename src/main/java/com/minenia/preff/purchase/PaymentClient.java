/*
 * Wraps a BillingManager: it forwards connection, query, purchase, acknowledge and consume calls
 * to it and receives its callbacks, then filters the results and reports them to a
 * PurchaseUpdateListener. Optional PurchaseStateVerify and PurchaseStateUpdate hooks get a say
 * before a bought or queried purchase is reported. A SubscriptionRestoreListener learns the
 * outcome of a subscription restore. A purchase update is matched only after launchPurchaseFlow
 * has recorded the expected SkuDetails. Three query methods are rate-limited by one shared
 * interval, each with its own last-call time, and after destroy every forwarding call returns
 * silently until startConnect builds a new manager.
 */
package com.minenia.preff.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.preff.purchase.subscription.SubscriptionRestoreListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentClient implements BillingManager.BillingUpdateListener {

    private static final String TAG = "PaymentClient";

    private static final String DEVELOP_PAYLOAD_SURFIX = "_C";
    private final Context mContext;
    private final PurchaseUpdateListener mListener;
    private BillingManager mBillingManager;

    // IS purchase start
    private boolean mStartPurchase = false;
    /**
     * The SkuDetails passed to launchPurchaseFlow. onPurchasesUpdated accepts only a purchase with
     * this sku, then clears it and mStartPurchase so a later update cannot match again.
     */
    private SkuDetails mPurchaseSkuDetail;

    private PurchaseStateUpdate mStateUpdate;
    private PurchaseStateVerify mStateVerify;
    private SubscriptionRestoreListener mRestoreListener;
    /**
     * Set from the last connection result; true when the code was BILLING_UNAVAILABLE or
     * DEVELOPER_ERROR.
     */
    private boolean mGooglePlayAccountNotSignIn = false;
    private boolean mGoogleServiceConnected;

    private final String mAuthenticateKey;

    /**
     * Last time in ms each throttled query ran. They start at 0, so a first call passes the check
     * as long as the interval is below the current epoch time in ms.
     */
    private long mLastSubQueryTime, mLastInAppQueryTime, mLastAllQueryTime;
    /**
     * Minimum gap in ms between two throttled queries of one kind; destroy resets it to 0.
     */
    private long mQueryInterval = 0;

    /**
     * Reused for every query result and handed to listeners as this same object, so its contents
     * are replaced on the next onQueryPurchaseFinished.
     */
    private List<Purchase> mQueryPurchaseList = new ArrayList<>();

    private List<String> mSkuList = new ArrayList<>();
    private boolean mConsumable;

    public PaymentClient(Context context, String authKey, PurchaseUpdateListener listener) {
        mContext = context;
        mListener = listener;
        mAuthenticateKey = authKey;
        // Only creates the manager; startConnect must be called to open the service connection.
        mBillingManager = new BillingManager(mContext, mAuthenticateKey, this);
    }

    public void startConnect() {
        // After destroy the manager is null, so it is rebuilt and connected here; an existing,
        // connected manager is left alone.
        if (null == mBillingManager) {
            mBillingManager = new BillingManager(mContext, mAuthenticateKey, this);
            mBillingManager.startServiceConnection(null);
        } else if (!mBillingManager.isServiceConnected()) {
            mBillingManager.startServiceConnection(null);
        }
    }

    @Override
    public void onBillingServiceConnectStateChanged(int responseCode) {

        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "onBillingServiceConnectStateChanged()...result : " + responseCode);
        }
        // Both flags are reset first so they reflect only the latest result, not an earlier one.
        mGoogleServiceConnected = false;
        mGooglePlayAccountNotSignIn = false;
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            mGoogleServiceConnected = true;
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            mGooglePlayAccountNotSignIn = true;
        }

        if (mListener != null) {
            mListener.onBillingServiceConnectedStateChanged(responseCode);
        }

        // A pending restore cannot go on without an account, so it is failed right away; the
        // restore listener is kept, not cleared.
        if (mGooglePlayAccountNotSignIn && mRestoreListener != null) {
            mRestoreListener.onRestoreFailed(PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.GOOGLE_PLAY_ACCOUNT_NOT_SIGN_IN));
        }
    }

    @Override
    public void onPurchasesUpdated(final int responseCode, List<Purchase> purchases) {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "onPurchasesUpdated()...result : " + responseCode + " ,purchase = " + purchases);
        }

        // Errors and cancellations are reported with UNSPECIFIED_STATE and no purchase.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (mListener != null) {
                mListener.onPurchaseStateUpdate(responseCode, Purchase.PurchaseState.UNSPECIFIED_STATE, null);
            }
            return;
        }

        Purchase validPurchase = null;
        if (!BillingUtils.isNullOrEmpty(purchases)) {
            for (Purchase purchase : purchases) {
                // Matches only when a flow was started here, the sku equals the launched one and
                // the purchase belongs to this app's package; the first match wins.
                if (mStartPurchase && mPurchaseSkuDetail != null && TextUtils.equals(purchase.getSku(), mPurchaseSkuDetail.getSku()) &&
                        purchase.getPackageName().equals(mContext.getPackageName())) {
                    validPurchase = purchase;
                    mPurchaseSkuDetail = null;
                    mStartPurchase = false;
                    break;
                }
            }
        }

        // An update that matches nothing, such as an empty list or one with no launched flow, is
        // reported like a failure but with an OK response code.
        if (validPurchase == null) {
            if (mListener != null) {
                mListener.onPurchaseStateUpdate(responseCode, Purchase.PurchaseState.UNSPECIFIED_STATE, null);
            }
            return;
        }

        final Purchase finalValidPurchase = validPurchase;

        // Only PURCHASED goes through the verifier, whose state replaces the Play state; PENDING
        // and other states are reported as Play gives them.
        if (finalValidPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && mStateVerify != null) {
            mStateVerify.verifyPurchaseState(this, validPurchase, new PurchaseVerifyResponseListener() {
                @Override
                public void onPurchaseVerifyResponse(int state) {
                    if (mListener != null) {
                        mListener.onPurchaseStateUpdate(responseCode, state, finalValidPurchase);
                    }
                }
            });
        } else {
            if (mListener != null) {
                mListener.onPurchaseStateUpdate(responseCode, finalValidPurchase.getPurchaseState(), finalValidPurchase);
            }
        }
    }

    @Override
    public void onQueryPurchaseFinished(int responseCode, String skuType, List<Purchase> purchaseList) {

        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "onQueryPurchaseFinished()...responseCode = " + responseCode + " ,skuType = " + skuType);
        }
        // Cleared before the response check so that a failed query reports an empty list instead
        // of stale results.
        mQueryPurchaseList.clear();

        if (responseCode != BillingClient.BillingResponseCode.OK) {

            if (mListener != null) {
                mListener.onQueryPurchaseListUpdate(responseCode, skuType, mQueryPurchaseList);
            }

            if (mRestoreListener != null) {
                mRestoreListener.onRestoreFailed(PurchaseError.getPurchaseError(responseCode));
            }

            // A restore gets one answer; dropping the listener keeps later queries from reporting
            // to it again.
            mRestoreListener = null;
            return;
        }

        if (!BillingUtils.isNullOrEmpty(purchaseList)) {
            for (Purchase purchase : purchaseList) {
                // keep purchased items which belong to this app.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getPackageName().equals(mContext.getPackageName())) {
                    mQueryPurchaseList.add(purchase);
                }
            }
        }

        // The state updater runs only if at least one purchase survived the filter; otherwise the
        // listener just gets the empty list.
        if (!BillingUtils.isNullOrEmpty(mQueryPurchaseList) && mStateUpdate != null) {

            if (skuType == BillingClient.SkuType.SUBS) {
                mStateUpdate.updatePurchaseState(this, skuType, mQueryPurchaseList, new PurchaseUpdateResponseListener() {
                    @Override
                    public void onPurchaseUpdateResponse(Purchase purchase, int state) {

                        // Maps the updater's state to a restore result. Any other state gives no
                        // callback but still clears the listener below.
                        if (mRestoreListener != null) {
                            if (state == Purchase.PurchaseState.PURCHASED) {
                                mRestoreListener.onRestoreSuccess();
                            } else if (state == Purchase.PurchaseState.PENDING) {
                                mRestoreListener.onRestoreFailed(PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_STATE_PENDING));
                            } else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                mRestoreListener.onRestoreFailed(PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_STATE_UNSPECIFIED));
                            }
                        }

                        mRestoreListener = null;
                    }

                });
            } else if (skuType == BillingClient.SkuType.INAPP) {
                // In-app purchases are updated without a callback, so the restore listener is left
                // untouched.
                mStateUpdate.updatePurchaseState(this, skuType, mQueryPurchaseList, null);
            }

            // Called once updatePurchaseState returns, whether or not the updater has answered
            // yet.
            if (mListener != null) {
                mListener.onQueryPurchaseListUpdate(responseCode, skuType, mQueryPurchaseList);
            }
        } else {
            if (mListener != null) {
                mListener.onQueryPurchaseListUpdate(responseCode, skuType, mQueryPurchaseList);
            }
        }
    }

    public void setRestoreListener(SubscriptionRestoreListener listener) {
        mRestoreListener = listener;
    }

    public void setPurchaseStateVerify(PurchaseStateVerify stateVerify) {
        mStateVerify = stateVerify;
    }

    public void setPurchaseStateUpdate(PurchaseStateUpdate stateUpdate) {
        mStateUpdate = stateUpdate;
    }

    /**
     * Copies the given entries into the held list; null or empty input just clears it.
     */
    public void setSkuList(List<String> skuList) {

        if (mSkuList == null) {
            mSkuList = new ArrayList<>();
        }

        mSkuList.clear();
        if (skuList != null && !skuList.isEmpty()) {
            mSkuList.addAll(skuList);
        }
    }

    public void setConsumable(boolean consumable) {
        this.mConsumable = consumable;
    }

    public List<String> getSkuList() {
        return mSkuList;
    }

    public boolean isConsumable() {
        return mConsumable;
    }

    public SubscriptionRestoreListener getRestoreListener() {
        return mRestoreListener;
    }

    /**
     * Appends the client suffix to the given payload.
     */
    public static String getClientDevelopPayload(String payload) {
        // For example "abc" becomes "abc_C"; a null payload gives "null_C".
        return payload + DEVELOP_PAYLOAD_SURFIX;
    }

    public boolean isGooglePlayAccountNotSignIn() {
        return mGooglePlayAccountNotSignIn;
    }

    public boolean isGoogleServiceConnected() {
        return mGoogleServiceConnected;
    }

    public void destroy() {
        // A second call does nothing because the manager is already null. The interval is reset
        // only here, so a rebuilt manager runs unthrottled until setQueryPurchaseInterval is
        // called again.
        if (mBillingManager != null) {
            mBillingManager.destroy();
            mBillingManager = null;
            mGoogleServiceConnected = false;
            mQueryInterval = 0;
        }
    }

    public void setQueryPurchaseInterval(long interval) {
        mQueryInterval = interval;
    }

    public void querySubscriptionPurchases() {
        // Skips when the elapsed time is at most the interval. For example, with interval 60000,
        // last run at 1,000,000 and now 1,050,000, the gap is 50,000 ≤ 60,000, so nothing is
        // queried. A skipped call does not update the timestamp.
        if (mBillingManager == null || System.currentTimeMillis() - mLastSubQueryTime <= mQueryInterval) {
            return;
        }

        mLastSubQueryTime = System.currentTimeMillis();
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "querySubscriptionPurchases()...mLastSubQueryTime = " + mLastSubQueryTime);
        }
        mBillingManager.queryPurchases(BillingClient.SkuType.SUBS);
    }

    public void queryInAppPurchases() {

        if (mBillingManager == null || System.currentTimeMillis() - mLastInAppQueryTime <= mQueryInterval) {
            return;
        }

        mLastInAppQueryTime = System.currentTimeMillis();
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "queryInAppPurchases()...mLastInAppQueryTime = " + mLastInAppQueryTime);
        }
        mBillingManager.queryPurchases(BillingClient.SkuType.INAPP);
    }

    public void queryAllPurchases() {

        // Uses its own timestamp, so it neither resets nor respects the per-type timers of the two
        // methods above.
        if (mBillingManager == null || System.currentTimeMillis() - mLastAllQueryTime <= mQueryInterval) {
            return;
        }

        mLastAllQueryTime = System.currentTimeMillis();
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "queryAllPurchases()...mLastInAppQueryTime = " + mLastInAppQueryTime);
        }
        mBillingManager.queryPurchases(BillingClient.SkuType.SUBS);
        mBillingManager.queryPurchases(BillingClient.SkuType.INAPP);
    }

    /**
     * Not throttled, and leaves every timestamp unchanged.
     */
    public void queryPurchases(String skuType) {
        if (mBillingManager == null) {
            return;
        }

        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "queryPurchases()...skuType = " + skuType);
        }
        mBillingManager.queryPurchases(skuType);
    }

    public void queryPurchaseHistoryAsync(final String skuType, PurchaseHistoryResponseListener listener) {
        if (mBillingManager == null) {
            return;
        }

        mBillingManager.queryPurchaseHistoryAsync(skuType, listener);
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails, String oldSku) {
        if (mBillingManager == null) {
            return;
        }

        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "launchPurchaseFlow()...skuDetails = " + skuDetails);
        }

        // Arms matching for onPurchasesUpdated before the flow starts. A second launch replaces
        // the expected sku.
        mStartPurchase = true;
        mPurchaseSkuDetail = skuDetails;
        mBillingManager.launchPurchaseFlow(activity, skuDetails, oldSku);
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        // Drops null and empty ids, so ["a", "", null] becomes ["a"]. If none remain, the request
        // is not sent and the listener is never called.
        List<String> validSkuList = new ArrayList<>();

        if (skuList != null && !skuList.isEmpty()) {
            for (int i = 0; i < skuList.size(); i++) {
                if (!TextUtils.isEmpty(skuList.get(i))) {
                    validSkuList.add(skuList.get(i));
                }
            }
        }

        if (mBillingManager == null || validSkuList.isEmpty()) {
            return;
        }

        mBillingManager.querySkuDetailsAsync(itemType, validSkuList, listener);
    }

    public void acknowledgePurchaseAsync(String purchaseToken, String developerPayload, AcknowledgePurchaseResponseListener listener) {
        // Like the other forwarding calls, returns without invoking the listener once destroyed.
        if (mBillingManager == null) {
            return;
        }

        mBillingManager.acknowledgePurchaseAsync(purchaseToken, developerPayload, listener);
    }

    public void consumeAsync(String purchaseToken, String developerPayload, ConsumeResponseListener consumeResponseListener) {
        if (mBillingManager == null) {
            return;
        }

        mBillingManager.consumeAsync(purchaseToken, developerPayload, consumeResponseListener);
    }

}
