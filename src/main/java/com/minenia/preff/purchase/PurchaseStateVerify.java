/*
 * Hook that decides, through the listener, the reported state of a newly bought PURCHASED
 * purchase.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;

public interface PurchaseStateVerify {
    void verifyPurchaseState(PaymentClient paymentClient, Purchase purchase, PurchaseVerifyResponseListener listener);
}
