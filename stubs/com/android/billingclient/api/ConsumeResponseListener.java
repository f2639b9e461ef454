// Stand-in for com.android.billingclient.api.ConsumeResponseListener of Google Play Billing
// Library 3.x.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
