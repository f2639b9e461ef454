/*
 * Verifies an in-app purchase from its local fields alone, for use when no backend URL is
 * configured. A bought purchase is reported and then consumed or acknowledged, depending on the
 * payment client's consumable setting.
 */
package com.minenia.preff.purchase.inapp;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateVerify;
import com.minenia.preff.purchase.PurchaseVerifyResponseListener;

class InAppPurchaseVerifyLocal implements PurchaseStateVerify {

    @Override
    public void verifyPurchaseState(PaymentClient paymentClient, Purchase purchase, PurchaseVerifyResponseListener listener) {
        // All three arguments are required. If any is null, nothing is reported.
        if (purchase != null && listener != null && paymentClient != null) {
            // A PURCHASED purchase with an empty order id or token matches none of the branches,
            // so no response is sent.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !TextUtils.isEmpty(purchase.getOrderId())&& !TextUtils.isEmpty(purchase.getPurchaseToken())) {
                // The listener is told before consume or acknowledge starts. Those calls pass a
                // null listener, so their outcome is not reported.
                listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PURCHASED);
                if (!purchase.isAcknowledged()) {
                    if (paymentClient.isConsumable()) {
                        paymentClient.consumeAsync(purchase.getPurchaseToken(), PaymentClient.getClientDevelopPayload(purchase.getOrderId()), null);
                    } else {
                        paymentClient.acknowledgePurchaseAsync(purchase.getPurchaseToken(), PaymentClient.getClientDevelopPayload(purchase.getOrderId()), null);
                    }
                }

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PENDING);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                listener.onPurchaseVerifyResponse(Purchase.PurchaseState.UNSPECIFIED_STATE);
            }
        }
    }
}
