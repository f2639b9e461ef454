// Stand-in for com.android.billingclient.api.BillingFlowParams of Google Play Billing Library 3.x:
// the product of a purchase flow and, for a replace flow, the old SKU and its purchase token.
package com.android.billingclient.api;

public final class BillingFlowParams {

    final SkuDetails skuDetails;
    final String oldSku;
    final String oldSkuPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku, String oldSkuPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.oldSkuPurchaseToken = oldSkuPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String oldSkuPurchaseToken;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku, oldSkuPurchaseToken);
        }
    }
}
