/*
 * Holds the backend's view of one in-app purchase, filled by Gson from the reply data or built by
 * hand on failure. It defines the backend's own integer codes for purchase and acknowledgement
 * state.
 */
package com.minenia.preff.purchase.inapp;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.minenia.preff.purchase.BaseServerInfo;

class InAppServerInfo extends BaseServerInfo {

    public int consumptionState; // 消耗状态
    public int purchaseState; // 支付状态
    public long purchaseTimeMillis; // 支付时间
    public int purchaseType; // 支付类型
    public String developerPayload; // 开发者信息负载
    public int acknowledgementState; // 确认状态

    /**
     * Only the identifier fields are copied. The state fields are left for the caller to set.
     */
    public void setPurchaseInfo(Purchase purchase) {
        productId = purchase.getSku();
        orderId = purchase.getOrderId();
        packageName = purchase.getPackageName();
        purchaseToken = purchase.getPurchaseToken();
    }

    @NonNull
    @Override
    public String toString() {
        return "InAppServerInfo consumptionState = " + consumptionState + " ,purchaseState = " + purchaseState
                + " ,purchaseType = " + purchaseType + " ,developerPayload = " + developerPayload
                + " ,acknowledgementState = " + acknowledgementState + " ,purchaseTimeMillis = " + purchaseTimeMillis;
    }

    /**
     * These codes differ from Purchase.PurchaseState, so the verifiers translate them and do not
     * compare them directly. For example, the server's PURCHASED is 0.
     */
    public class InAppServerPurchaseState {
        // 支付完成状态
        public static final int PURCHASED = 0;
        // 支付取消状态
        public static final int CANCELED = 1;
        // 支付中状态
        public static final int PENDING = 2;
    }

    /**
     * An acknowledgementState of 0 (NON_ACKNOWLEDGE) is what makes a server verifier consume or
     * acknowledge the purchase.
     */
    public class InAppServerAcknowledgementState {
        // 已经确认
        public static final int ACKNOWLEDGED = 1;
        // 未确认状态
        public static final int NON_ACKNOWLEDGE = 0;
    }


}
