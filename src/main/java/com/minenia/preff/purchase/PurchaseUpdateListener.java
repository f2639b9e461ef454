/*
 * Receives PaymentClient's results: filtered query lists, purchase flow outcomes with a state and
 * a possibly null purchase, and connection result codes.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onQueryPurchaseListUpdate(int responseCode, String skuType, List<Purchase> purchases);

    void onPurchaseStateUpdate(int responseCode, int purchaseState, Purchase purchase);

    void onBillingServiceConnectedStateChanged(int responseCode);
}
