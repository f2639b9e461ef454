/*
 * Answer from a PurchaseStateUpdate; for subscriptions the state picks the restore outcome.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;

public interface PurchaseUpdateResponseListener {
    void onPurchaseUpdateResponse(Purchase purchase, int state);
}
