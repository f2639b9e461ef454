// Stand-in for com.android.billingclient.api.Purchase of Google Play Billing Library 3.x: a
// purchase read from the JSON that Play signs ("orderId", "packageName", "productId",
// "purchaseTime", "purchaseState": 0 purchased and 4 pending as Play writes it, "purchaseToken",
// "acknowledged", "autoRenewing") and the signature of that JSON.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    public String getPackageName() {
        return mParsedJson.optString("packageName");
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mParsedJson.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    /**
     * Play writes 0 for a purchased order and 4 for one waiting for payment; anything else has no
     * known state.
     */
    public int getPurchaseState() {
        switch (mParsedJson.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return mParsedJson.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return mParsedJson.optBoolean("autoRenewing");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * The answer of BillingClient.queryPurchases.
     */
    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        @Nullable
        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }

        @Override
        public String toString() {
            return "PurchasesResult responseCode = " + getResponseCode() + " ,purchases = " + mPurchaseList;
        }
    }
}
