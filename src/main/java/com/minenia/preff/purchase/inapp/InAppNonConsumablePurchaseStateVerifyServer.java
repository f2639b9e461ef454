/*
 * Checks the state of a non-consumable in-app purchase, asking a server to confirm a locally
 * purchased item and acknowledging it through the payment client when it is still unacknowledged.
 * verifyPurchaseState copies the purchase's local state into a shared field. Only a PURCHASED
 * purchase with a request controller goes to the server, and its result is reported from the
 * asynchronous callback. Any other non-null purchase gets its local state reported at once. Each
 * call and each callback overwrites the same field, so overlapping calls share it.
 */
package com.minenia.preff.purchase.inapp;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseStateVerify;
import com.minenia.preff.purchase.PurchaseVerifyResponseListener;

class InAppNonConsumablePurchaseStateVerifyServer implements PurchaseStateVerify {

    private static final String TAG = "InAppNonConsumablePurchaseStateVerifyServer";
    private InAppRequestController mRequestController;
    /**
     * Holds the latest state, whether read from the purchase or mapped from the server reply, and
     * is the value passed to the listener.
     */
    private int mPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    public InAppNonConsumablePurchaseStateVerifyServer(InAppRequestController requestController) {
        mRequestController = requestController;
    }

    @Override
    public void verifyPurchaseState(PaymentClient paymentClient, final Purchase purchase, final PurchaseVerifyResponseListener listener) {
        // A null purchase returns without calling the listener, so a caller waiting on it never
        // gets a reply.
        if (purchase == null) {
            return;
        }
        mPurchaseState = purchase.getPurchaseState();
        if (mPurchaseState == Purchase.PurchaseState.PURCHASED) {
            // 本地验证已购买, 则请求服务器验证状态
            if (mRequestController != null) {
                // The server query is asynchronous, so the listener is called from its callback
                // rather than from this method.
                mRequestController.verifyInAppPurchaseStateByServer(purchase, new InAppRequestController.QueryStateListener() {
                    @Override
                    public void onQueryComplete(InAppServerInfo serverInfo) {
                        // A null server reply is dropped, and the listener is never called for
                        // this purchase.
                        if (serverInfo == null) {
                            return;
                        } else {
                            if (DebugLog.DEBUG) {
                                DebugLog.d(TAG, "onQueryComplete() updateFrom = " + serverInfo.updateFrom + " ,purchaseState = " + serverInfo.purchaseState);
                            }
                            // 服务器请求失败, 使用本地购买状态
                            if (serverInfo.updateFrom == 1) {
                                // Only a PURCHASED purchase reaches this point, so this fallback
                                // reports PURCHASED unless the purchase object has changed since.
                                mPurchaseState = purchase.getPurchaseState();
                                // 进行确认
                                if (!purchase.isAcknowledged()) {
                                    if (paymentClient != null) {
                                        // The acknowledgement is not awaited. Its result is only
                                        // logged, and the listener is called before it completes.
                                        paymentClient.acknowledgePurchaseAsync(purchase.getPurchaseToken(), PaymentClient.getClientDevelopPayload(purchase.getOrderId()), new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                if (DebugLog.DEBUG) {
                                                    DebugLog.d(TAG, "onAcknowledgePurchaseResponse()...responseCode = " + billingResult.getResponseCode());
                                                }
                                            }
                                        });

                                    }
                                }
                            }

                            // 服务器返回的Google Play状态
                            else if (serverInfo.updateFrom == 2) {

                                // Maps the server's state to billing-library constants: PURCHASED
                                // and PENDING carry over, and anything else becomes
                                // UNSPECIFIED_STATE. Here the server's acknowledgementState, not
                                // purchase.isAcknowledged(), decides whether to acknowledge.
                                if (serverInfo.purchaseState == InAppServerInfo.InAppServerPurchaseState.PURCHASED) {
                                    mPurchaseState = Purchase.PurchaseState.PURCHASED;
                                    // 商品已经购买
                                    if (serverInfo.acknowledgementState == InAppServerInfo.InAppServerAcknowledgementState.NON_ACKNOWLEDGE) {
                                        if (paymentClient != null) {
                                            paymentClient.acknowledgePurchaseAsync(purchase.getPurchaseToken(), PaymentClient.getClientDevelopPayload(purchase.getOrderId()), new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    if (DebugLog.DEBUG) {
                                                        DebugLog.d(TAG, "onAcknowledgePurchaseResponse()...responseCode = " + billingResult.getResponseCode());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else if (serverInfo.purchaseState == InAppServerInfo.InAppServerPurchaseState.PENDING) {
                                    mPurchaseState = Purchase.PurchaseState.PENDING;
                                } else {
                                    mPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
                                }
                            }
                            // For an updateFrom other than 1 or 2, the field keeps the PURCHASED
                            // value read before the query, so that value is reported.
                            if (listener != null) {
                                listener.onPurchaseVerifyResponse(mPurchaseState);
                            }
                        }
                    }
                });
                // Without this return, the local state would also be reported below, and the
                // listener would fire twice.
                return;
            }
        }
        // Reached when the local state is not PURCHASED, which is reported as is, or when there is
        // no controller, in which case PURCHASED is reported without server confirmation.
        if (listener != null) {
            listener.onPurchaseVerifyResponse(mPurchaseState);
        }
    }
}
