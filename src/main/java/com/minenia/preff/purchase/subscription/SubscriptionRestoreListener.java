/*
 * Callback pair for a restore attempt, reporting success or a PurchaseError.
 */
package com.minenia.preff.purchase.subscription;

import com.minenia.preff.purchase.PurchaseError;

public interface SubscriptionRestoreListener {

    void onRestoreSuccess();

    void onRestoreFailed(PurchaseError error);
}
