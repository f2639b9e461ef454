/*
 * Verifies one purchase against the backend via SubscriptionRequestController and reports the
 * outcome to a verify listener. PURCHASED purchases go through verifyPurchaseStateByServer. That
 * call skips the per-order rate limit of queryPurchaseStateByServer, but still does nothing while
 * another request is running. Other states, or a missing controller, are reported straight from
 * the SDK.
 */
package com.minenia.preff.purchase.subscription;

import com.android.billingclient.api.Purchase;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateVerify;
import com.minenia.preff.purchase.PurchaseVerifyResponseListener;

class SubscriptionPurchaseStateVerifyServer implements PurchaseStateVerify {

    private static final String TAG = "SubscriptionPurchaseStateVerifyServer";
    private SubscriptionRequestController mRequestController;

    public SubscriptionPurchaseStateVerifyServer(SubscriptionRequestController requestController) {
        this.mRequestController = requestController;
    }

    @Override
    public void verifyPurchaseState(PaymentClient client, Purchase purchase, PurchaseVerifyResponseListener listener) {
        if (purchase == null || listener == null) {
            return;
        }

        // A null controller sends even a PURCHASED purchase to the else branch, so it is reported
        // as PURCHASED with no backend check and no acknowledgement.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && mRequestController != null) { //can't get subscription state if the purchase state is pending.
            mRequestController.verifyPurchaseStateByServer(purchase, new SubscriptionRequestController.QueryStateListener() {
                @Override
                public void onQueryComplete(int updateFrom, final boolean valid) {
                    if (DebugLog.DEBUG) {
                        DebugLog.d(TAG, "onQueryComplete() updateFrom = " + updateFrom + " ,valid = " + valid);
                    }
                    // Same mapping as the update path. The SDK fallback with valid true reports
                    // PURCHASED and acknowledges. A backend answer maps valid to PURCHASED or
                    // UNSPECIFIED_STATE. updateFrom 1 with valid false reports nothing.
                    if (updateFrom == 1 && valid) {
                        listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PURCHASED);
                        if (!purchase.isAcknowledged() && client != null) {
                            String developPayload = PaymentClient.getClientDevelopPayload(purchase.getOrderId());
                            client.acknowledgePurchaseAsync(purchase.getPurchaseToken(), developPayload, null);
                        }
                    } else if (updateFrom == 2) {
                        if (valid) {
                            listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PURCHASED);
                        } else {
                            listener.onPurchaseVerifyResponse(Purchase.PurchaseState.UNSPECIFIED_STATE);
                        }
                    }
                }
            });
        } else {
            //If the purchase state is pending, the correct state of the subscription needs to be restored after the pending payment is completed.
            int purchaseState = purchase.getPurchaseState();
            // Reached for non-purchased states or a null controller; the SDK state is reported as
            // is.
            listener.onPurchaseVerifyResponse(purchaseState);
        }
    }
}
