/*
 * Answer from a PurchaseStateVerify; the state it passes is reported instead of Play's.
 */
package com.minenia.preff.purchase;

public interface PurchaseVerifyResponseListener {
    void onPurchaseVerifyResponse(int state);
}
