/*
 * Wraps a subscription-type BasePurchaseController, configured through a Builder, and adds a
 * restore flow on top of it. Construction creates a SubscriptionRequestController for the server
 * URL. It picks server-backed or local purchase-state verify and update strategies depending on
 * whether that URL is empty, and it may start the billing connection at once. Most PurchaseAction
 * methods forward to the inner controller and do nothing after destroy. Restoring sets a listener
 * and a flag, then queries current purchases; if that query succeeds but comes back empty, it
 * falls back to the purchase history and asks the server to confirm the newest matching record.
 */
package com.minenia.preff.purchase.subscription;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.minenia.preff.purchase.BasePurchaseController;
import com.minenia.preff.purchase.BillingUtils;
import com.minenia.preff.purchase.DefaultPurchaseStateListener;
import com.minenia.preff.purchase.GooglePlayServiceUtils;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseAction;
import com.minenia.preff.purchase.PurchaseError;
import com.minenia.preff.purchase.PurchaseStateListener;
import com.minenia.preff.purchase.PurchaseStateUpdate;
import com.minenia.preff.purchase.PurchaseStateVerify;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPurchaseController implements PurchaseAction {
    public static final String TAG = "SubscriptionPurchaseController";

    private final Context mContext;
    private BasePurchaseController mPurchaseController;
    private SubscriptionRequestController mRequestController;
    private PurchaseStateListener mPurchaseListener;

    /**
     * Set by startRestoreSubscription and cleared when the history fallback starts, so at most one
     * history query runs per restore request.
     */
    private boolean mRestoreSubscription = false;

    /**
     * Order matters here. The inner controller must exist before initPurchaseStateVerifyAndUpdate
     * installs the strategies on it, and the connection is started only after the sku list and
     * strategies are set.
     */
    private SubscriptionPurchaseController(Builder builder) {
        this.mContext = builder.context;
        mRequestController = new SubscriptionRequestController(builder.requestUrl);
        mRequestController.setBaseRequestParams(builder.requestParams);
        // A zero or negative interval leaves the request controller's own setting untouched.
        if (builder.updateInterval > 0) {
            mRequestController.setUpdateInterval(builder.updateInterval);
        }
        mPurchaseListener = builder.purchaseListener;
        if (mPurchaseListener == null) {
            mPurchaseListener = new DefaultPurchaseStateListener();
        }
        mPurchaseController = new BasePurchaseController(mContext,
                builder.authenticateKey, mPurchaseListener, BillingClient.SkuType.SUBS) {
            // Runs the base handling first, then gives the restore flow a chance to react to the
            // same result.
            @Override
            public void onQueryPurchaseListUpdate(int resultCode, String skuType, List<Purchase> list) {
                super.onQueryPurchaseListUpdate(resultCode, skuType, list);
                handlePurchaseListUpdate(resultCode, list);
            }
        };
        mPurchaseController.setSkuList(builder.subSkuList);
        mPurchaseController.setQuerySkuDetailsOnServiceConnected(builder.querySkuDetailsOnServiceConnected);
        initPurchaseStateVerifyAndUpdate();
        // When querySkuDetailsOnServiceConnected is false, no connection is started here.
        if (builder.querySkuDetailsOnServiceConnected && mPurchaseController != null) {
            mPurchaseController.startConnect();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Both choices use the same test: a non-null request controller with a non-empty URL selects
     * the Server variants. So verify and update are always both server-backed or both local.
     */
    private void initPurchaseStateVerifyAndUpdate() {
        PurchaseStateUpdate purchaseStateUpdate;
        if (mRequestController != null && !TextUtils.isEmpty(mRequestController.getRequestUrl())) {
            purchaseStateUpdate = new SubscriptionPurchaseStateUpdateServer(mRequestController);
        } else {
            purchaseStateUpdate = new SubscriptionPurchaseStateUpdateLocal();
        }

        PurchaseStateVerify purchaseStateVerify;
        if (mRequestController != null && !TextUtils.isEmpty(mRequestController.getRequestUrl())) {
            purchaseStateVerify = new SubscriptionPurchaseStateVerifyServer(mRequestController);
        } else {
            purchaseStateVerify = new SubscriptionPurchaseStateVerifyLocal();
        }
        mPurchaseController.setPurchaseStateUpdate(purchaseStateUpdate);
        mPurchaseController.setPurchaseStateVerify(purchaseStateVerify);
    }

    /**
     * A null context or listener returns without any callback. Three checks can then finish early:
     * error 1002 when Play services are unavailable, 1003 when no Play account is signed in, or
     * immediate success when SubscriptionPurchaseManager already reports a subscriber.
     */
    public void startRestoreSubscription(Context context, SubscriptionRestoreListener listener) {
        if (context == null || listener == null) {
            return;
        }
        //1.判断应用的Google Play服务是否OK
        if (!GooglePlayServiceUtils.isGooglePlayServicesAvailable(context)) {
            listener.onRestoreFailed(PurchaseError.getPurchaseError(1002));
            return;
        }
        //2.当前Google play账户未登录
        if (mPurchaseController.isGooglePlayAccountNotSignIn()) {
            listener.onRestoreFailed(PurchaseError.getPurchaseError(1003));
            return;
        }
        if (SubscriptionPurchaseManager.get().isSubscriptionVipUser()) {
            listener.onRestoreSuccess();
            return;
        }
        // The listener and flag must be set before queryPurchases, because
        // checkIfQueryHistoryRecord reads both when the result comes back through
        // onQueryPurchaseListUpdate.
        mPurchaseController.setRestoreListener(listener);
        if (mRequestController != null) {
            mRequestController.setForceQueryRequest(true);
        }
        mRestoreSubscription = true;
        queryPurchases();
    }

    @Override
    public void destroy() {
        if (mPurchaseController != null) {
            mPurchaseController.destroy();
            mPurchaseController = null;
        }
    }

    @Override
    public void querySkuDetailsAsync(List<String> skuList) {
        if (mPurchaseController != null) {
            mPurchaseController.querySubscriptionSkuDetailsAsync(skuList);
        }
    }

    @Override
    public void queryPurchases() {
        if (mPurchaseController != null) {
            mPurchaseController.querySubscriptionPurchases();
        }
    }

    @Override
    public void queryPurchaseHistoryAsync(final PurchaseHistoryResponseListener listener) {
        if (mPurchaseController != null) {
            mPurchaseController.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku) {
        if (mPurchaseController != null) {
            mPurchaseController.launchPurchaseFlow(activity, sku);
        }
    }

    @Override
    public boolean isGoogleServiceConnected() {
        if (mPurchaseController != null) {
            return mPurchaseController.isGoogleServiceConnected();
        }
        return false;
    }

    @Override
    public PaymentClient getPaymentClient() {
        return mPurchaseController != null ? mPurchaseController.getPaymentClient() : null;
    }

    public void acknowledgePurchaseAsync(String purchaseToken, String developInfo, AcknowledgePurchaseResponseListener listener) {
        if (mPurchaseController != null) {
            mPurchaseController.acknowledgePurchaseAsync(purchaseToken, developInfo, listener);
        }
    }

    public List<String> getSkuList() {
        return mPurchaseController != null ? mPurchaseController.getSkuList() : null;
    }

    private void handlePurchaseListUpdate(int resultCode, List<Purchase> list) {
        checkIfQueryHistoryRecord(resultCode, list);
    }

    /**
     * Acts only when all of these hold: a sku list exists, a restore listener is registered, a
     * restore is in progress, and the query succeeded (result code 0) with no purchases. Any other
     * combination returns without a callback and leaves mRestoreSubscription as it was.
     */
    private void checkIfQueryHistoryRecord(int resultCode, List<Purchase> list) {
        final List<String> skuList = getSkuList();
        if (BillingUtils.isNullOrEmpty(skuList)) {
            return;
        }

        SubscriptionRestoreListener restoreListener = null;
        if (mPurchaseController != null) {
            restoreListener = mPurchaseController.getRestoreListener();
        }
        if (restoreListener == null) {
            return;
        }
        if (!mRestoreSubscription) {
            return;
        }
        if (resultCode == 0 && BillingUtils.isNullOrEmpty(list)) {
            // Cleared before the asynchronous call, so a second purchase-list update cannot start
            // another history query for the same restore.
            mRestoreSubscription = false;
            final SubscriptionRestoreListener restoreListener1 = restoreListener;
            queryPurchaseHistoryAsync(new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (billingResult.getResponseCode() == 0 && !BillingUtils.isNullOrEmpty(list)) {
                        PurchaseHistoryRecord record = null;
                        long maxPurchaseTime = 0;
                        // Keeps the newest record whose sku belongs to this controller's sku list.
                        // For records with purchase times 100 (listed sku), 300 (unlisted) and 200
                        // (listed), the one at 200 is chosen. The comparison is strict and starts
                        // from 0, so a record with purchase time 0 is never picked, and on equal
                        // times the first one seen wins.
                        for (PurchaseHistoryRecord _record : list) {
                            String sku = _record.getSku();
                            if (skuList.contains(sku)) {
                                long purchaseTime = _record.getPurchaseTime();
                                if (purchaseTime > maxPurchaseTime) {
                                    maxPurchaseTime = purchaseTime;
                                    record = _record;
                                }
                            }
                        }
                        if (record == null) {
                            restoreListener1.onRestoreFailed(PurchaseError.getPurchaseError(1010));
                            return;
                        }
                        // The order id comes from the record's raw JSON, while the sku and token
                        // come from the record's accessors.
                        String recordJson = record.getOriginalJson();
                        try {
                            JSONObject jsonObject = new JSONObject(recordJson);
                            String sku = record.getSku();
                            String purchaseToken = record.getPurchaseToken();
                            String orderId = jsonObject.optString("orderId");
                            if (mRequestController != null) {
                                mRequestController.restorePurchaseStateByServer(sku, purchaseToken, orderId,
                                        mContext.getPackageName(), new SubscriptionRequestController.QueryStateListener() {
                                            @Override
                                            public void onQueryComplete(int requestStatus, boolean isValid) {
                                                // Success needs both a request status of 2 and a
                                                // valid subscription. Any other status, or an
                                                // invalid result, is reported as error 1010.
                                                if (requestStatus != 2 || !isValid) {
                                                    restoreListener1.onRestoreFailed(PurchaseError.getPurchaseError(1010));
                                                } else {
                                                    restoreListener1.onRestoreSuccess();
                                                }
                                                // Cleared after either outcome, so later
                                                // purchase-list updates stop at the null-listener
                                                // check.
                                                mPurchaseController.setRestoreListener(null);
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Reached when the history query fails or returns no records at all. Error
                        // 1010 covers the other case, where records exist but none matches.
                        restoreListener1.onRestoreFailed(PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_RECORD_LIST_EMPTY));
                    }
                }
            });
        }
    }

    /**
     * Every setting is optional, and unset fields reach the controller as null, false or 0. The
     * controller replaces a null purchase listener with DefaultPurchaseStateListener.
     */
    public static final class Builder {
        private final Context context;
        private String authenticateKey;
        private String requestUrl;
        private PurchaseStateListener purchaseListener;
        private List<String> subSkuList;
        private boolean querySkuDetailsOnServiceConnected = false;
        private long updateInterval;
        private Map<String, String> requestParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder authenticateKey(String val) {
            authenticateKey = val;
            return this;
        }

        public Builder setRequestUrl(String val) {
            requestUrl = val;
            return this;
        }

        public Builder setPurchaseStateListener(PurchaseStateListener val) {
            purchaseListener = val;
            return this;
        }

        public Builder setSubSkuList(List<String> val) {
            subSkuList = val;
            return this;
        }

        public Builder setQuerySkuDetailsOnServiceConnected(boolean val) {
            querySkuDetailsOnServiceConnected = val;
            return this;
        }

        public Builder setUpdateInterval(long val) {
            updateInterval = val;
            return this;
        }

        public Builder setRequestParams(Map<String, String> val) {
            requestParams = val;
            return this;
        }

        public SubscriptionPurchaseController build() {
            return new SubscriptionPurchaseController(this);
        }
    }
}
