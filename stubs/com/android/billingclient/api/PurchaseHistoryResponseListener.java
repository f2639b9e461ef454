// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener of Google Play
// Billing Library 3.x.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> list);
}
