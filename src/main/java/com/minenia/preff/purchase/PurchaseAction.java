/*
 * Operations a purchase front end offers over a PaymentClient: connection state, cleanup, querying
 * purchases, product details and history, and starting a purchase by product id.
 */
package com.minenia.preff.purchase;

import android.app.Activity;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

public interface PurchaseAction {

    boolean isGoogleServiceConnected();

    PaymentClient getPaymentClient();

    void destroy();

    void queryPurchases();

    void querySkuDetailsAsync(List<String> skuList);

    void queryPurchaseHistoryAsync(final PurchaseHistoryResponseListener listener);

    void launchPurchaseFlow(final Activity activity, String pid);

}
