// Stand-in for com.android.billingclient.api.BillingResult of Google Play Billing Library 3.x:
// the response code of one billing call.
package com.android.billingclient.api;

/**
 * Only the response code is carried, unlike the library's BillingResult, which also carries a
 * debug message.
 */
public final class BillingResult {

    private int mResponseCode;

    public int getResponseCode() {
        return mResponseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "BillingResult responseCode = " + mResponseCode;
    }

    public static final class Builder {
        private int responseCode;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            BillingResult result = new BillingResult();
            result.mResponseCode = responseCode;
            return result;
        }
    }
}
