/*
 * Turns a purchase list from the billing library into a subscription state without asking the
 * backend. It picks the purchase that matches the client's SKU list and builds a SubscriptionInfo
 * marked as SDK-sourced (updateFrom 1). It pushes that into SubscriptionPurchaseManager and saves
 * it as JSON under the same key that SubscriptionRequestController writes. Only then does it tell
 * the listener the purchase state, starting acknowledgement for a complete purchase.
 */
package com.minenia.preff.purchase.subscription;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.minenia.global.android.cache.AppsCache;
import com.minenia.preff.purchase.BillingUtils;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateUpdate;
import com.minenia.preff.purchase.PurchaseUpdateResponseListener;
import com.google.gson.Gson;

import java.util.List;

/**
 * Local counterpart of SubscriptionPurchaseStateUpdateServer: same inputs and listener contract,
 * but the state comes straight from the Purchase.
 */
class SubscriptionPurchaseStateUpdateLocal implements PurchaseStateUpdate {

    @Override
    public void updatePurchaseState(PaymentClient client, @BillingClient.SkuType String skuType, List<Purchase> purchases, PurchaseUpdateResponseListener listener) {
        // Only subscription updates are handled; any other SKU type returns without calling the
        // listener.
        if (skuType != BillingClient.SkuType.SUBS) {
            return;
        }
        if (client == null) {
            return;
        }

        List<String> subsSkuList = client.getSkuList();
        // A null result, meaning no purchase matches the subscription SKUs, ends the call with no
        // listener callback and nothing stored.
        Purchase subsPurchase = BillingUtils.getSubscriptionPurchase(purchases, subsSkuList);
        if (subsPurchase == null) {
            return;
        }

        SubscriptionInfo serverInfo = new SubscriptionInfo(subsPurchase);
        //Check the purchase state. if state is PurchaseState.PENDING
        //pending payment process is in ride.
        serverInfo.updateFrom = 1;
        serverInfo.paymentState = subsPurchase.getPurchaseState();
        serverInfo.autoRenewing = subsPurchase.isAutoRenewing();
        // With no backend answer, validity is simply whether the SDK reports PURCHASED; expireTime
        // stays -1 because no expiry is known locally.
        if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            serverInfo.isValid = true;
            serverInfo.gpState = 2;
        } else {
            serverInfo.isValid = false;
            serverInfo.gpState = -1;
        }
        serverInfo.expireTime = -1;
        SubscriptionPurchaseManager.get().updateSubscriptionState(serverInfo.updateFrom, serverInfo.isValid
                , serverInfo.expireTime, serverInfo.autoRenewing, serverInfo.gpState);
        // Stored under the same key as the controller's server handlers, so a later
        // querySubscriptionStateByServer call with no Purchase can reload this record.
        SubsSPUtils.putString(AppsCache.sContext, "key_subscription_purchase_server_info", new Gson().toJson(serverInfo));
        // PURCHASED counts only with both a token and an order id; a PURCHASED purchase missing
        // either matches no branch, so the listener is not called even though the state above was
        // already stored.
        if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                !TextUtils.isEmpty(subsPurchase.getPurchaseToken()) && !TextUtils.isEmpty(subsPurchase.getOrderId())) {
            listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.PURCHASED);
            // Acknowledgement starts after the listener is told, and only when isAcknowledged is
            // false; the null callback means its result is not observed here.
            if (!subsPurchase.isAcknowledged() && client != null) {
                String developPayload = PaymentClient.getClientDevelopPayload(subsPurchase.getOrderId());
                client.acknowledgePurchaseAsync(subsPurchase.getPurchaseToken(), developPayload, null);
            }
        } else if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.PENDING);
        } else if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.UNSPECIFIED_STATE);
        }
    }
}
