/*
 * Checks one purchase from the SDK alone and reports PURCHASED, PENDING or UNSPECIFIED_STATE to
 * the listener, acknowledging a purchased one that is not yet acknowledged. It stores nothing and
 * does no SKU filtering, and a PURCHASED purchase lacking a token or order id gets no callback.
 */
package com.minenia.preff.purchase.subscription;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateVerify;
import com.minenia.preff.purchase.PurchaseVerifyResponseListener;

class SubscriptionPurchaseStateVerifyLocal implements PurchaseStateVerify {

    @Override
    public void verifyPurchaseState(PaymentClient client, Purchase purchase, PurchaseVerifyResponseListener listener) {
        if (purchase == null || listener == null) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !TextUtils.isEmpty(purchase.getPurchaseToken()) && !TextUtils.isEmpty(purchase.getOrderId())) {
            listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PURCHASED);
            // With a null client the result is still reported but nothing is acknowledged.
            if (!purchase.isAcknowledged() && client != null) {
                String developPayload = PaymentClient.getClientDevelopPayload(purchase.getOrderId());
                client.acknowledgePurchaseAsync(purchase.getPurchaseToken(), developPayload, null);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            listener.onPurchaseVerifyResponse(Purchase.PurchaseState.PENDING);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            listener.onPurchaseVerifyResponse(Purchase.PurchaseState.UNSPECIFIED_STATE);
        }
    }
}
