// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of Google Play
// Billing Library 3.x.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
