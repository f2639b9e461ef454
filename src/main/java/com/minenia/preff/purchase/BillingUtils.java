/*
 * Null-safe collection check plus a helper that picks one entitlement purchase from a list. The
 * rules used for the pick depend on whether a SKU filter is given.
 */
package com.minenia.preff.purchase;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.Collection;
import java.util.List;

public class BillingUtils {
    /**
     * Raw Collection, so it accepts the purchase lists and SKU lists used here alike.
     */
    public static boolean isNullOrEmpty(@Nullable Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Returns the first matching purchase, or null when purchases is null or empty or nothing
     * matches.
     */
    public static Purchase getSubscriptionPurchase(List<Purchase> purchases,
                                                   List<String> filterSkuList) {
        Purchase entitlement = null;
        if (!isNullOrEmpty(purchases)) {
            // With no filter, the first purchase in PURCHASED state with a non-empty token and
            // order id wins; pending ones are skipped.
            if (isNullOrEmpty(filterSkuList)) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            !TextUtils.isEmpty(purchase.getPurchaseToken()) &&
                            !TextUtils.isEmpty(purchase.getOrderId())) {
                        entitlement = purchase;
                        break;
                    }
                }
            } else {
                // With a filter, the first purchase whose SKU is listed wins regardless of state,
                // e.g. filter ["a"] picks a pending "a" purchase.
                for (Purchase purchase : purchases) {
                    if(filterSkuList.contains(purchase.getSku())) {
                        entitlement = purchase;
                        break;
                    }

                }
            }

        }

        return entitlement;
    }

}
