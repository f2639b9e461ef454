/*
 * Callbacks for a purchase screen: changed product details, a purchase success or PurchaseError
 * failure, and the results of a purchase query.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface PurchaseStateListener {

    void notifySkuDetailsChanged(List<SkuDetails> skuDetailsList);

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFailed(PurchaseError error);

    void onQueryPurchaseListUpdate(int responseCode, String skuType, List<Purchase> purchases);
}
