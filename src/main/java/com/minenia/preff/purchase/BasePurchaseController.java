/*
 * Wraps a PaymentClient behind an app-facing API for one SKU type and turns billing callbacks into
 * PurchaseStateListener events. Typical use is: construct, configure the client through the
 * setters, call startConnect, load SKU details, then launch purchases. SKU details are loaded
 * either automatically on connection or through the query methods that use the internal listener.
 * That listener fills mSkuMaps and sets mQueryDetailsSuccess, and both are required before a
 * purchase by SKU id can launch. Purchase results arrive through the PurchaseUpdateListener
 * callbacks and are mapped to onPurchaseSuccess or to a PurchaseError. After destroy, the client
 * is null, delegating methods do nothing, and getters return null or false.
 */
package com.minenia.preff.purchase;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseManager;
import com.minenia.preff.purchase.subscription.SubscriptionRestoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasePurchaseController implements PurchaseUpdateListener {

    private static final String TAG = "BasePurchaseController";

    private final Context mContext;
    private PaymentClient mPaymentClient;
    private PurchaseStateListener mStateListener;

    /**
     * Reflects only the latest result seen by mSkuDetailsListener. A failed query sets it back to
     * false even if mSkuMaps still holds earlier details.
     */
    private boolean mQueryDetailsSuccess;

    /**
     * Maps SKU id to its details. It is created lazily on the first successful non-empty response.
     */
    private Map<String, SkuDetails> mSkuMaps;

    private String mSkuType;
    /**
     * Off by default, so unless it is enabled, details load only when a query method is called.
     */
    private boolean mQuerySkuDetailsOnServiceConnected;

    public BasePurchaseController(Context context, String base64Key, PurchaseStateListener stateListener, String skuType) {
        // Registers this controller as the client's update listener, so connection and purchase
        // events come back through the overridden methods below.
        mPaymentClient = new PaymentClient(context, base64Key, this);
        mContext = context;
        mStateListener = stateListener;
        this.mSkuType = skuType;
    }

    public void startConnect() {
        if (mPaymentClient != null) {
            mPaymentClient.startConnect();
        }
    }

    private boolean isSubscriptionType() {
        // Compares against the constant first, so a null sku type counts as not a subscription.
        return BillingClient.SkuType.SUBS.equals(this.mSkuType);
    }

    public void setPurchaseStateVerify(PurchaseStateVerify purchaseStateVerify) {
        if (mPaymentClient != null) {
            mPaymentClient.setPurchaseStateVerify(purchaseStateVerify);
        }
    }

    public void setPurchaseStateUpdate(PurchaseStateUpdate purchaseStateUpdate) {
        if (mPaymentClient != null) {
            mPaymentClient.setPurchaseStateUpdate(purchaseStateUpdate);
        }
    }

    public void setSkuList(List<String> skuList) {
        if (mPaymentClient != null) {
            mPaymentClient.setSkuList(skuList);
        }
    }

    public void setConsumable(boolean consumable) {
        if (mPaymentClient != null) {
            mPaymentClient.setConsumable(consumable);
        }
    }

    public void setRestoreListener(SubscriptionRestoreListener restoreListener) {
        if (mPaymentClient != null) {
            mPaymentClient.setRestoreListener(restoreListener);
        }
    }

    public SubscriptionRestoreListener getRestoreListener() {
        return mPaymentClient != null ? mPaymentClient.getRestoreListener() : null;
    }

    public void setQuerySkuDetailsOnServiceConnected(boolean querySkuDetailsOnServiceConnected) {
        mQuerySkuDetailsOnServiceConnected = querySkuDetailsOnServiceConnected;
    }

    public List<String> getSkuList() {
        return mPaymentClient != null ? mPaymentClient.getSkuList() : null;
    }

    public void launchPurchaseFlow(Activity activity, String sku) {
        launchPurchaseFlow(activity, sku, null);
    }

    /**
     * Checks run in a fixed order, and the first failure reports one PurchaseError and returns:
     * 1000 if destroyed, 1002 if Play services are unavailable, 1003 if not signed in, 1004 if
     * details were never loaded, 1005 for a VIP subscriber, and 1006 for an unknown SKU. The
     * stored mStateListener is called on every path, so it must be non-null.
     */
    public void launchPurchaseFlow(Activity activity, String sku, @Nullable String oldSku) {
        if (mPaymentClient == null) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1000));
            return;
        }

        //检查Google Play是否支持，设备不支持或者安装版本都会检测失败
        if (!GooglePlayServiceUtils.isGooglePlayServicesAvailable(mContext)) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1002));
            return;
        }

        // Google Play 账号未登录
        if (isGooglePlayAccountNotSignIn()) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1003));
            return;
        }

        // Only set by queries that use mSkuDetailsListener. Queries made through
        // querySkuDetailsAsync with a custom listener never enable purchases here.
        if (!mQueryDetailsSuccess) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1004));
            return;
        }

        // Only subscription controllers refuse users whom SubscriptionPurchaseManager reports as
        // VIP. In-app controllers skip this check.
        if (isSubscriptionType() && SubscriptionPurchaseManager.get().isSubscriptionVipUser()) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1005));
            return;
        }

        SkuDetails skuDetails = null;
        if (mSkuMaps != null && mSkuMaps.containsKey(sku)) {
            skuDetails = mSkuMaps.get(sku);
        }

        if (skuDetails == null) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1006));
            return;
        }

        launchPurchaseFlow(activity, skuDetails, oldSku);

    }

    /**
     * Skips every check of the SKU-id overload, and when destroyed it returns silently without a
     * failure callback.
     */
    public void launchPurchaseFlow(Activity activity, @NonNull SkuDetails skuDetails, @Nullable String oldSku) {
        if (mPaymentClient != null) {
            mPaymentClient.launchPurchaseFlow(activity, skuDetails, oldSku);
        }
    }

    public boolean isGoogleServiceConnected() {
        if (mPaymentClient != null) {
            return mPaymentClient.isGoogleServiceConnected();
        }
        return false;
    }


    public boolean isGooglePlayAccountNotSignIn() {
        if (mPaymentClient != null) {
            return mPaymentClient.isGooglePlayAccountNotSignIn();
        }
        // After destroy this reports signed in, so the sign-in check in launchPurchaseFlow cannot
        // fire. That flow already stops with 1000 first.
        return false;
    }

    public void setQueryPurchaseInterval(long queryPurchaseInterval) {
        if (mPaymentClient != null) {
            mPaymentClient.setQueryPurchaseInterval(queryPurchaseInterval);
        }
    }

    public void querySubscriptionSkuDetailsAsync(List<String> skuList) {
        // Uses mSkuDetailsListener, so the results update mSkuMaps and the success flag. The two
        // typed variants differ only in the sku type passed.
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, mSkuDetailsListener);
    }

    public void queryInAppSkuDetailsAsync(List<String> skuList) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, mSkuDetailsListener);
    }

    /**
     * With a listener other than mSkuDetailsListener, the results bypass mSkuMaps and
     * mQueryDetailsSuccess entirely.
     */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener skuDetailsListener) {
        if (mPaymentClient != null) {
            mPaymentClient.querySkuDetailsAsync(skuType, skuList, skuDetailsListener);
        }
    }

    public void querySubscriptionPurchases() {
        if (mPaymentClient != null) {
            mPaymentClient.querySubscriptionPurchases();
        }
    }

    public void queryInAppPurchases() {
        if (mPaymentClient != null) {
            mPaymentClient.queryInAppPurchases();
        }
    }

    public void queryAllPurchase() {
        if (mPaymentClient != null) {
            mPaymentClient.queryAllPurchases();
        }
    }

    public void queryPurchases(String skuType) {
        if (mPaymentClient != null) {
            mPaymentClient.queryPurchases(skuType);
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        if (mPaymentClient != null) {
            mPaymentClient.queryPurchaseHistoryAsync(skuType, listener);
        }
    }

    public void acknowledgePurchaseAsync(String purchaseToken, String developInfo, AcknowledgePurchaseResponseListener listener) {
        if (mPaymentClient != null) {
            mPaymentClient.acknowledgePurchaseAsync(purchaseToken, developInfo, listener);
        }
    }

    public void consumeAsync(String purchaseToken, String developInfo, ConsumeResponseListener listener) {
        if (mPaymentClient != null) {
            mPaymentClient.consumeAsync(purchaseToken, developInfo, listener);
        }
    }

    public PaymentClient getPaymentClient() {
        return mPaymentClient;
    }

    /**
     * Nulls the client so repeat calls do nothing. mStateListener is kept, so a later launch by
     * SKU id still reports 1000.
     */
    public void destroy() {
        if (mPaymentClient != null) {
            mPaymentClient.destroy();
            mPaymentClient = null;
        }
    }

    @Override
    public void onBillingServiceConnectedStateChanged(int billingServiceConnectedState) {
        // On a successful connection, auto-loads details only if that option is enabled, no
        // earlier load succeeded and the client has a non-empty SKU list. Reconnects after a
        // success therefore do not query again.
        if (billingServiceConnectedState == BillingClient.BillingResponseCode.OK) {
            List<String> skuList = getSkuList();
            if (mQuerySkuDetailsOnServiceConnected && !mQueryDetailsSuccess && !BillingUtils.isNullOrEmpty(skuList)) {
                querySkuDetailsAsync(mSkuType, skuList, mSkuDetailsListener);
            }
        } else {
            // 连接失败且 Google Play 账号未登录时通知购买失败
            if (mPaymentClient != null && mPaymentClient.isGooglePlayAccountNotSignIn()) {
                mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1003));
            }
        }
    }

    @Override
    public void onPurchaseStateUpdate(int errorCode, int purchaseState, Purchase purchase) {
        // OK with PURCHASED is the only success. OK with PENDING maps to 1008 and OK with
        // UNSPECIFIED_STATE maps to 1007. Any other state, or any non-OK code, falls to the last
        // branch, which passes the raw errorCode. For example, a user cancel passes the billing
        // cancel code through unchanged.
        if (errorCode == BillingClient.BillingResponseCode.OK && purchaseState == Purchase.PurchaseState.PURCHASED) {
            mStateListener.onPurchaseSuccess(purchase);
        } else if (errorCode == BillingClient.BillingResponseCode.OK && purchaseState == Purchase.PurchaseState.PENDING) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1008));
        } else if (errorCode == BillingClient.BillingResponseCode.OK && purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(1007));
        } else {
            mStateListener.onPurchaseFailed(PurchaseError.getPurchaseError(errorCode));
        }
    }

    @Override
    public void onQueryPurchaseListUpdate(int errorCode, String skuType, List<Purchase> purchaseList) {
        // Forwarded only when a listener is set. The other callbacks here call mStateListener
        // without this check.
        if (mStateListener != null) {
            mStateListener.onQueryPurchaseListUpdate(errorCode, skuType, purchaseList);
        }
    }

    /**
     * SkuDetails 查询结果回调，更新 mSkuMaps
     */
    private SkuDetailsResponseListener mSkuDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            // A null result counts as a failure.
            if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                mQueryDetailsSuccess = false;
            } else {
                mQueryDetailsSuccess = true;
            }
            // A successful but empty response sets the flag and leaves mSkuMaps and the listener
            // untouched. A launch then fails with 1006 for every SKU not already stored.
            if (mQueryDetailsSuccess && !BillingUtils.isNullOrEmpty(skuDetailsList)) {
                if (mSkuMaps == null) {
                    mSkuMaps = new HashMap<>();
                }
                // Cleared before refilling, so a SKU missing from the newest response can no
                // longer be launched. If the list first held A and B and the new response holds
                // only A, then B gives 1006.
                mSkuMaps.clear();
                for (SkuDetails skuDetail : skuDetailsList) {
                    mSkuMaps.put(skuDetail.getSku(), skuDetail);
                }
                mStateListener.notifySkuDetailsChanged(skuDetailsList);
            }
        }
    };
}
