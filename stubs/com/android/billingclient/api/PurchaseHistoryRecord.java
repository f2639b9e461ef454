// Stand-in for com.android.billingclient.api.PurchaseHistoryRecord of Google Play Billing Library
// 3.x: the latest purchase of one SKU, read from the JSON that Play signs ("productId",
// "purchaseTime", "purchaseToken", and "orderId", which callers read from the JSON themselves) and
// the signature of that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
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

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + mOriginalJson;
    }
}
