/*
 * PurchaseStateListener whose four callbacks all do nothing, so users can override just the ones
 * they need.
 */
package com.minenia.preff.purchase;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class DefaultPurchaseStateListener implements PurchaseStateListener {

    @Override
    public void onPurchaseSuccess(Purchase purchase) {

    }

    @Override
    public void onPurchaseFailed(PurchaseError purchaseError) {

    }

    @Override
    public void onQueryPurchaseListUpdate(int code, String skuType,List<Purchase> purchases) {

    }

    @Override
    public void notifySkuDetailsChanged(List<SkuDetails> skuDetails) {

    }
}
