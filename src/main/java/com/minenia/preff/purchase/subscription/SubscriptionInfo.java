/*
 * Holds one subscription's identifying purchase fields, inherited from BaseServerInfo, together
 * with the verification results the server reports for it. It can be built from a Play Billing
 * Purchase or from the four identifiers given separately.
 */
package com.minenia.preff.purchase.subscription;

import com.android.billingclient.api.Purchase;
import com.minenia.preff.purchase.BaseServerInfo;

class SubscriptionInfo extends BaseServerInfo {
    /**
     * SubscriptionPurchaseManager fills these through Gson from stored JSON, so the stored keys
     * must match these field names.
     */
    public boolean isValid;
    public long expireTime;
    public int paymentState;
    public boolean autoRenewing;
    public long autoResumeTimeMillis;
    public long userCancellationTimeMillis;
    public int gpState;

    public SubscriptionInfo(Purchase purchase) {
        productId = purchase.getSku();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        purchaseToken = purchase.getPurchaseToken();
    }

    public SubscriptionInfo(String productId, String orderId, String packageName, String purchaseToken) {
        this.productId = productId;
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseToken = purchaseToken;
    }
}
