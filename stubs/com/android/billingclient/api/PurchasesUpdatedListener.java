// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of Google Play Billing
// Library 3.x: hears the end of a launched purchase flow.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases);
}
