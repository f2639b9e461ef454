/*
 * Sends a purchase's identifiers to the verification backend on a background task and turns every
 * outcome into an InAppServerInfo for a QueryStateListener. A successful reply is marked
 * updateFrom 2. A failure with code 5000 becomes a server-style CANCELED answer. Any other failure
 * becomes updateFrom 1, with fields copied from the local purchase, so the caller always gets a
 * result when the request finishes.
 */
package com.minenia.preff.purchase.inapp;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.minenia.global.android.network.HttpClient;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.task.GbTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

class InAppRequestController {

    private static final String TAG = "InAppRequestController";

    private String mRequestUrl;
    /**
     * Extra fields added to every request. They are merged in after the purchase fields.
     */
    private Map<String, String> mBaseParams = new HashMap<>();

    public InAppRequestController(String url) {
        mRequestUrl = url;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public void setBaseRequestParams(Map<String, String> params) {
        if (params != null && params.size() > 0) {
            mBaseParams.putAll(params);
        }
    }

    /**
     * A null purchase returns without a callback.
     */
    public void verifyInAppPurchaseStateByServer(final Purchase purchase, final QueryStateListener listener) {
        if (purchase == null) {
            return;
        }
        // 在后台线程发起请求
        GbTask.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // 网络请求
                Map<String, String> params = buildServerRequestParams(purchase.getSku(), purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getPackageName());
                InAppHttpRequest httpRequest = new InAppHttpRequest(mRequestUrl, new HttpResponse.Listener<InAppServerInfo>() {
                    @Override
                    protected void onSuccess(InAppServerInfo serverInfo) {
                        if (DebugLog.DEBUG) {
                            DebugLog.d(TAG, "verifyPurchaseStateByServer()...success requestUrl = " + mRequestUrl + " ,OrderId = " + purchase.getOrderId() + " ,serverInfo = " + serverInfo + " ,listener = " + listener);
                        }
                        // Copies the purchase identifiers into the parsed reply and marks it as
                        // the server's own answer.
                        serverInfo.setPurchaseInfo(purchase);
                        serverInfo.updateFrom = 2;
                        if (listener != null) {
                            listener.onQueryComplete(serverInfo);
                        }
                    }

                    @Override
                    protected void onFail(HttpError httpError) {
                        InAppServerInfo serverInfo = new InAppServerInfo();
                        serverInfo.setPurchaseInfo(purchase);
                        // Error code 5000 is turned into a server answer (updateFrom 2) with
                        // CANCELED state, not acknowledged, and time 0, instead of falling back to
                        // local data.
                        if (httpError.getCode() == 5000) {
                            serverInfo.updateFrom = 2;
                            serverInfo.purchaseState = InAppServerInfo.InAppServerPurchaseState.CANCELED;
                            serverInfo.consumptionState = -1;
                            serverInfo.acknowledgementState = InAppServerInfo.InAppServerAcknowledgementState.NON_ACKNOWLEDGE;
                            serverInfo.purchaseTimeMillis = 0;
                        } else {
                            // Any other failure mirrors the local purchase. For example, a
                            // PURCHASED, unacknowledged purchase gives PURCHASED (0) with
                            // NON_ACKNOWLEDGE (0).
                            serverInfo.updateFrom = 1;
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                serverInfo.purchaseState = InAppServerInfo.InAppServerPurchaseState.PURCHASED;
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                serverInfo.purchaseState = InAppServerInfo.InAppServerPurchaseState.PENDING;
                            } else {
                                serverInfo.purchaseState = InAppServerInfo.InAppServerPurchaseState.CANCELED;
                            }
                            serverInfo.purchaseTimeMillis = purchase.getPurchaseTime();
                            serverInfo.acknowledgementState = purchase.isAcknowledged()
                                    ? InAppServerInfo.InAppServerAcknowledgementState.ACKNOWLEDGED
                                    : InAppServerInfo.InAppServerAcknowledgementState.NON_ACKNOWLEDGE;
                        }
                        if (listener != null) {
                            listener.onQueryComplete(serverInfo);
                        }
                    }
                });
                // The parameters have to be set before sendRequest, because requestBody reads them
                // when the body is built.
                httpRequest.setPostRequestParams(params);
                HttpClient.getDefault().sendRequest(httpRequest);
                return null;
            }
        });
    }

    @NonNull
    private  Map<String, String> buildServerRequestParams(String productId, String purchaseToken, String orderId, String packageName) {
        Map<String, String> params = new HashMap<>();
        params.put("productId", productId);
        params.put("purchaseToken", purchaseToken);
        params.put("orderId", orderId);
        params.put("packageName", packageName);
        if (mBaseParams != null) {
            params.putAll(mBaseParams);
        }
        return params;
    }

    public interface QueryStateListener {
        void onQueryComplete(InAppServerInfo serverInfo);
    }

}
