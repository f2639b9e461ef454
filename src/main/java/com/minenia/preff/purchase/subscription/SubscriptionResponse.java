/*
 * Holds the backend's reply to a subscription query, mapped by Gson from the SerializedName field
 * names. The controller's success handlers copy its state fields one to one into SubscriptionInfo,
 * and toString feeds their debug logs.
 */
package com.minenia.preff.purchase.subscription;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResponse {

    /**
     * Only the first two fields use snake_case JSON names; the others match the Java names.
     */
    @SerializedName("is_valid")
    public boolean isValid;
    @SerializedName("expire_time")
    public long expireTime;

    @SerializedName("paymentState")
    public int paymentState;
    @SerializedName("autoRenewing")
    public boolean autoRenewing;
    @SerializedName("autoResumeTimeMillis")
    public long autoResumeTimeMillis;
    @SerializedName("userCancellationTimeMillis")
    public long userCancellationTimeMillis;

    //后台返回的订阅状态.
    @SerializedName("gpState")
    public int gpState;

    @Override
    public String toString() {
        return "subscription response is_valid = " + isValid
                + " ,expire_time = " + expireTime
                + " ,paymentState = " + paymentState
                + " ,autoRenewing = " + autoRenewing
                + " ,autoResumeTimeMillis = " + autoResumeTimeMillis
                + " ,userCancellationTimeMillis = " + userCancellationTimeMillis
                + " ,gpState = " + gpState;
    }
}
