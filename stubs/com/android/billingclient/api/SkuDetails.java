// Stand-in for com.android.billingclient.api.SkuDetails of Google Play Billing Library 3.x: one
// product's details, read from its JSON ("productId", "type").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    /**
     * This is package-private in the stub, unlike the library, where getType() is public.
     */
    String getType() {
        return mParsedJson.optString("type");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
