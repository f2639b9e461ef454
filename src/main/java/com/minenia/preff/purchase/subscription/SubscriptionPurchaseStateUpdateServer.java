/*
 * Resolves a subscription purchase update by asking the backend through
 * SubscriptionRequestController, and uses the raw SDK state when the purchase is not PURCHASED.
 * For a PURCHASED subscription it calls queryPurchaseStateByServer, and the answer arrives
 * asynchronously in onQueryComplete. The controller stores the resulting state itself, so this
 * class only maps the answer onto listener callbacks and acknowledgement.
 */
package com.minenia.preff.purchase.subscription;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.preff.purchase.BillingUtils;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateUpdate;
import com.minenia.preff.purchase.PurchaseUpdateResponseListener;

import java.util.List;

class SubscriptionPurchaseStateUpdateServer implements PurchaseStateUpdate {

    private static final String TAG = "SubscriptionPurchaseStateUpdateServer";
    /**
     * Shared controller; its rate limit and in-flight flag decide whether the backend query below
     * runs at all.
     */
    private SubscriptionRequestController mRequestController;

    public SubscriptionPurchaseStateUpdateServer(SubscriptionRequestController requestController) {
        mRequestController = requestController;
    }

    @Override
    public void updatePurchaseState(PaymentClient client, @BillingClient.SkuType String skuType, List<Purchase> purchases, PurchaseUpdateResponseListener listener) {
        if (skuType != BillingClient.SkuType.SUBS) {
            return;
        }
        // A null listener also stops the call here, since the listener is needed inside the
        // asynchronous callback.
        if (client == null || mRequestController == null || listener == null) {
            return;
        }

        List<String> subsSkuList = client.getSkuList();
        Purchase subsPurchase = BillingUtils.getSubscriptionPurchase(purchases, subsSkuList);
        if (subsPurchase == null) {
            return;
        }

        if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { //can't get subscription state if the purchase state is pending.
            // The controller may return without calling back, when the same order was queried
            // within the update interval or a request is already running, so the listener can hear
            // nothing for this update.
            mRequestController.queryPurchaseStateByServer(subsPurchase, new SubscriptionRequestController.QueryStateListener() {
                @Override
                public void onQueryComplete(int updateFrom, final boolean valid) {
                    if (DebugLog.DEBUG) {
                        DebugLog.d(TAG, "onQueryComplete() updateFrom = " + updateFrom + " ,valid = " + valid);
                    }
                    // updateFrom 1 with valid true comes from handleFailedResult when the request
                    // failed but the SDK says PURCHASED; it is reported and acknowledged if
                    // needed. updateFrom 1 with valid false produces no callback.
                    if (updateFrom == 1 && valid) {
                        listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.PURCHASED);
                        if (!subsPurchase.isAcknowledged() && client != null) {
                            String developPayload = PaymentClient.getClientDevelopPayload(subsPurchase.getOrderId());
                            client.acknowledgePurchaseAsync(subsPurchase.getPurchaseToken(), developPayload, null);
                        }
                    } else if (updateFrom == 2) {
                        // A backend answer maps valid to PURCHASED and invalid to
                        // UNSPECIFIED_STATE; no acknowledgement is started on this path.
                        if (valid) {
                            listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.PURCHASED);
                        } else {
                            listener.onPurchaseUpdateResponse(subsPurchase, Purchase.PurchaseState.UNSPECIFIED_STATE);
                        }
                    }
                }
            });
        } else {
            //If the purchase state is pending, the correct state of the subscription needs to be restored after the pending payment is completed.
            int subsState = subsPurchase.getPurchaseState();
            // Pending and other non-purchased states pass through unchanged, without contacting
            // the backend or storing anything.
            listener.onPurchaseUpdateResponse(subsPurchase, subsState);
        }
    }
}
