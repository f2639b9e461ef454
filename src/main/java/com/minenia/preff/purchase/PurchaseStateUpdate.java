/*
 * Hook PaymentClient calls with filtered PURCHASED query results; the listener is null for in-app
 * queries.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseStateUpdate {
    void updatePurchaseState(PaymentClient paymentClient, String skuType, List<Purchase> purchaseList, PurchaseUpdateResponseListener listener);
}
