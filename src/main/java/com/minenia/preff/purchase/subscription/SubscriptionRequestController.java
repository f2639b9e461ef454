/*
 * Talks to the subscription backend and keeps the app-wide subscription state in step with its
 * answers. Each request posts the product id, token, order id and package name plus extra params
 * from a background task. On reply, the handlers fill a SubscriptionInfo, push it into
 * SubscriptionPurchaseManager, save it as JSON and only then call the listener.
 * queryPurchaseStateByServer adds a per-order rate limit over verifyPurchaseStateByServer, which
 * allows one request at a time. The static querySubscriptionStateByServer needs no instance and
 * can fall back to the saved record.
 */
package com.minenia.preff.purchase.subscription;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.minenia.global.android.cache.AppsCache;
import com.minenia.global.android.network.HttpClient;
import com.minenia.global.android.network.HttpResponse;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.global.lib.log.DebugLog;
import com.minenia.global.lib.task.GbTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class SubscriptionRequestController {

    private static final String TAG = "SubscriptionRequestController";

    /**
     * Extra parameters sent with every instance request; setBaseRequestParams only adds to it, so
     * earlier keys stay until replaced.
     */
    private Map<String, String> mBaseParams = new HashMap<>();

    private String mRequestUrl;
    private boolean mIsRequesting; //防止两次验证同一个Purchase.
    /**
     * Reloaded from stored data on every query, so it only mirrors the stored time rather than
     * being the source of truth.
     */
    private long mLastRequestTime;
    /**
     * One-shot flag: it bypasses the rate limit for the next queryPurchaseStateByServer call and
     * is cleared as soon as that call passes the check.
     */
    private boolean mForceQueryRequest;

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours.
     */
    public static long MINI_UPDATE_INTERVAL = 6 * 60 * 60 * 1000;

    public SubscriptionRequestController(String requestUrl) {
        this.mRequestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    /**
     * Stored through SubsSPUtils rather than in a field; queryPurchaseStateByServer reads it back
     * with getUpdateInterval on each call.
     */
    public void setUpdateInterval(long interval) {
        SubsSPUtils.putLong(AppsCache.sContext, "key_subscription_state_update_interval", interval);
    }

    /**
     * Null or empty maps are ignored.
     */
    public void setBaseRequestParams(Map<String, String> params) {
        if (params != null && params.size() > 0) {
            mBaseParams.putAll(params);
        }
    }

    public void setForceQueryRequest(boolean force) {
        mForceQueryRequest = force;
    }

    /**
     * 避免每次连接GooglePlayServer都去检测一次订阅的状态.
     * 每一次查询时记录下检测的时间和订单号, 同一订单在更新间隔以内不进行重复检测,
     * 除非设置了强制查询.
     */
    public void queryPurchaseStateByServer(Purchase subsPurchase, QueryStateListener listener) {
        if (subsPurchase == null) {
            return;
        }
        // The time and order id read here are written by verifyPurchaseStateByServer before its
        // request is sent, so even a failed request counts toward the interval.
        mLastRequestTime = SubsSPUtils.getLastRequestTime(AppsCache.sContext);
        String lastOrderId = SubsSPUtils.getLastOrderId(AppsCache.sContext);
        long updateInterval = SubsSPUtils.getUpdateInterval(AppsCache.sContext);
        if (!mForceQueryRequest) {
            // Skips only for the same order checked recently. With an interval of 21,600,000 ms, a
            // query 2 hours after the last one for the same order id returns with no listener
            // call. A different order id, or one 7 hours later, goes on.
            if (TextUtils.equals(lastOrderId, subsPurchase.getOrderId()) &&
                    System.currentTimeMillis() - mLastRequestTime < updateInterval) {
                return;
            }
        }
        // Cleared before the request, so a force covers a single query; if
        // verifyPurchaseStateByServer then drops the call because a request is in flight, the
        // force is still used up.
        mForceQueryRequest = false;
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "queryPurchaseStateByServer()..purchase = " + subsPurchase);
        }
        verifyPurchaseStateByServer(subsPurchase, listener);
    }

    /**
     * Restores state from ids the caller already holds, without a Purchase. Unlike
     * verifyPurchaseStateByServer, it neither checks nor sets mIsRequesting and does not record
     * the query time or order id.
     */
    public void restorePurchaseStateByServer(final String skuId, final String purchaseToken, final String orderId, final String packageName, final QueryStateListener listener) {
        GbTask.callInBackground(
                new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        final Map<String, String> requestParams = buildServerRequestParams(skuId, purchaseToken, orderId, packageName);
                        final SubscriptionInfo serverInfo = new SubscriptionInfo(skuId, orderId, packageName, purchaseToken);
                        SubscriptionHttpRequest request = new SubscriptionHttpRequest(mRequestUrl, new HttpResponse.Listener<SubscriptionResponse>() {
                            @Override
                            protected void onSuccess(SubscriptionResponse response) {
                                if (DebugLog.DEBUG) {
                                    DebugLog.d(TAG, "restorePurchaseStateByServer()...success requestUrl = "
                                            + mRequestUrl + " ,serverInfo = " + response + " ,listener = " + listener);
                                }
                                // Success goes through the same handler as verification, so the
                                // manager and the saved record are updated before the listener
                                // runs.
                                handleSuccessResult(response, serverInfo, listener);
                            }

                            @Override
                            protected void onFail(HttpError e) {
                                if (DebugLog.DEBUG) {
                                    DebugLog.d(TAG, "restorePurchaseStateByServer()...failed requestUrl = "
                                            + mRequestUrl + " ,errorCode  = " + e.getCode() + " ,errorMessage = " + e.getMessage());
                                }
                                if (listener != null) {
                                    // On failure nothing is stored. Error code 5000 is reported as
                                    // updateFrom 2 with valid false, and any other error as
                                    // updateFrom 1 with valid false.
                                    if (e.getCode() == 5000) {
                                        listener.onQueryComplete(2, false);
                                    } else {
                                        listener.onQueryComplete(1, false);
                                    }
                                }
                            }
                        });
                        request.setPostRequestParams(requestParams);
                        HttpClient.getDefault().sendRequest(request);
                        return null;
                    }
                });
    }

    public void verifyPurchaseStateByServer(final Purchase subsPurchase, final QueryStateListener listener) {
        // mIsRequesting blocks a second request until the first one answers; a call made meanwhile
        // returns with no callback, and the flag is reset only in onSuccess or onFail.
        if (subsPurchase != null && !mIsRequesting) {
            mIsRequesting = true;
            // Written before the request is sent; these are the values queryPurchaseStateByServer
            // compares against.
            SubsSPUtils.putLong(AppsCache.sContext, "key_subscription_query_last_time", System.currentTimeMillis());
            SubsSPUtils.putString(AppsCache.sContext, "key_subscription_query_last_order_id", subsPurchase.getOrderId());

            GbTask.callInBackground(
                    new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            final Map<String, String> requestParams = buildServerRequestParams(subsPurchase.getSku(), subsPurchase.getPurchaseToken()
                                    , subsPurchase.getOrderId(), subsPurchase.getPackageName());
                            // Seeded from the purchase so the saved record keeps its ids; the
                            // handlers only overwrite state fields.
                            final SubscriptionInfo serverInfo = new SubscriptionInfo(subsPurchase);
                            SubscriptionHttpRequest request = new SubscriptionHttpRequest(mRequestUrl, new HttpResponse.Listener<SubscriptionResponse>() {
                                @Override
                                protected void onSuccess(SubscriptionResponse response) {
                                    if (DebugLog.DEBUG) {
                                        DebugLog.d(TAG, "verifyPurchaseStateByServer()...success requestUrl = "
                                                + mRequestUrl + " ,OrderId = " + subsPurchase.getOrderId()
                                                + " ,serverInfo = " + response + " ,listener = " + listener);
                                    }
                                    handleSuccessResult(response, serverInfo, listener);
                                    // Reset after the handler has called the listener, so a
                                    // listener that starts a new verification from inside
                                    // onQueryComplete finds the flag still set and is ignored.
                                    mIsRequesting = false;
                                }

                                @Override
                                protected void onFail(HttpError e) {
                                    if (DebugLog.DEBUG) {
                                        DebugLog.d(TAG, "verifyPurchaseStateByServer()...failed requestUrl = "
                                                + mRequestUrl + " ,errorCode  = " + e.getCode() + " ,errorMessage = " + e.getMessage());
                                    }
                                    handleFailedResult(e, serverInfo, subsPurchase, listener);
                                    mIsRequesting = false;
                                }
                            });
                            request.setPostRequestParams(requestParams);
                            HttpClient.getDefault().sendRequest(request);
                            return null;
                        }
                    });
        }
    }

    private void handleFailedResult(HttpError e, SubscriptionInfo serverInfo, Purchase subsPurchase, QueryStateListener listener) {
        // Error code 5000 is taken as a backend verdict and recorded as invalid with updateFrom 2.
        // Any other failure falls back to the SDK's own state, so a PURCHASED purchase still
        // counts as valid, with updateFrom 1 and no expiry.
        if (e.getCode() == 5000) {
            serverInfo.updateFrom = 2;
            serverInfo.expireTime = -1;
            serverInfo.paymentState = -1;
            serverInfo.autoRenewing = false;
            serverInfo.isValid = false;
            serverInfo.gpState = -1;
        } else {
            serverInfo.updateFrom = 1;
            serverInfo.paymentState = subsPurchase.getPurchaseState();
            serverInfo.autoRenewing = subsPurchase.isAutoRenewing();
            if (subsPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                serverInfo.isValid = true;
                serverInfo.gpState = 2;
            } else {
                serverInfo.isValid = false;
                serverInfo.gpState = -1;
            }
            serverInfo.expireTime = -1;
        }
        // Both branches reach the manager and the saved record before the listener runs, so a
        // listener already sees the updated state.
        SubscriptionPurchaseManager.get().updateSubscriptionState(serverInfo.updateFrom, serverInfo.isValid
                , serverInfo.expireTime, serverInfo.autoRenewing, serverInfo.gpState);
        SubsSPUtils.putString(AppsCache.sContext, "key_subscription_purchase_server_info", new Gson().toJson(serverInfo));
        if (listener != null) {
            listener.onQueryComplete(serverInfo.updateFrom, serverInfo.isValid);
        }
    }

    private void handleSuccessResult(SubscriptionResponse serverResponse, SubscriptionInfo serverInfo, QueryStateListener listener) {
        // Every state field is replaced from the response; the ids set when serverInfo was built
        // are kept.
        serverInfo.updateFrom = 2;
        serverInfo.isValid = serverResponse.isValid;
        serverInfo.expireTime = serverResponse.expireTime;
        serverInfo.paymentState = serverResponse.paymentState;
        serverInfo.autoRenewing = serverResponse.autoRenewing;
        serverInfo.autoResumeTimeMillis = serverResponse.autoResumeTimeMillis;
        serverInfo.userCancellationTimeMillis = serverResponse.userCancellationTimeMillis;
        serverInfo.gpState = serverResponse.gpState;

        SubscriptionPurchaseManager.get().updateSubscriptionState(serverInfo.updateFrom, serverInfo.isValid
                , serverInfo.expireTime, serverInfo.autoRenewing, serverInfo.gpState);

        // serverInfo更新成功时, 做一次本地保存.
        SubsSPUtils.putString(AppsCache.sContext, "key_subscription_purchase_server_info", new Gson().toJson(serverInfo));
        if (listener != null) {
            listener.onQueryComplete(serverInfo.updateFrom, serverInfo.isValid);
        }
    }

    @NonNull
    private Map<String, String> buildServerRequestParams(String skuId, String purchaseToken, String orderId, String packageName) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("productId", skuId);
        requestParams.put("purchaseToken", purchaseToken);
        requestParams.put("orderId", orderId);
        requestParams.put("packageName", packageName);
        // Merged last, so a base param with a key such as orderId replaces the purchase's own
        // value.
        if (mBaseParams != null) {
            requestParams.putAll(mBaseParams);
        }
        return requestParams;
    }

    /**
     * Static path that needs no controller; URL and extra params come per call, and the listener
     * gets the raw response rather than a validity flag. Every failure, including a missing or
     * unreadable saved record, goes to onQueryFailed; only a null listener returns silently.
     */
    public static void querySubscriptionStateByServer(final String requestUrl, final Map<String, String> params, Purchase subsPurchase, final SubscriptionQueryStateListener listener) {
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(requestUrl)) {
            listener.onQueryFailed(new HttpError("requestUrl can not empty!"));
            return;
        }

        final SubscriptionInfo retInfo; // 没有Purchase时使用缓存的Server info.
        if (subsPurchase != null) {
            retInfo = new SubscriptionInfo(subsPurchase);
        } else {
            // The saved JSON is whichever record was written last, by the handlers here or by the
            // local update class.
            String serverInfoStr = SubsSPUtils.getSubServerInfo(AppsCache.sContext);
            if (TextUtils.isEmpty(serverInfoStr)) {
                listener.onQueryFailed(new HttpError("You have no subscription info!"));
                return;
            }
            Gson gson = new Gson();
            SubscriptionInfo tempInfo = null;
            // Malformed JSON is only printed; tempInfo stays null and the null check below reports
            // it.
            try {
                tempInfo = gson.fromJson(serverInfoStr, SubscriptionInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            retInfo = tempInfo;
        }

        if (retInfo == null) {
            listener.onQueryFailed(new HttpError("subscription info is invalid!"));
            return;
        }

        // Caller params come from the argument, not from mBaseParams, and are merged last, so they
        // can replace the four purchase fields.
        final Map<String, String> requestParams = new HashMap<>();
        requestParams.put("productId", retInfo.productId);
        requestParams.put("purchaseToken", retInfo.purchaseToken);
        requestParams.put("orderId", retInfo.orderId);
        requestParams.put("packageName", retInfo.packageName);
        if (params != null) {
            requestParams.putAll(params);
        }
        GbTask.callInBackground(
                new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {

                        SubscriptionHttpRequest request = new SubscriptionHttpRequest(requestUrl, new HttpResponse.Listener<SubscriptionResponse>() {
                            @Override
                            protected void onSuccess(SubscriptionResponse response) {
                                // Same field copy as handleSuccessResult; the manager and saved
                                // record are updated before onQuerySuccess is called.
                                retInfo.updateFrom = 2;
                                retInfo.isValid = response.isValid;
                                retInfo.expireTime = response.expireTime;
                                retInfo.paymentState = response.paymentState;
                                retInfo.autoRenewing = response.autoRenewing;
                                retInfo.autoResumeTimeMillis = response.autoResumeTimeMillis;
                                retInfo.userCancellationTimeMillis = response.userCancellationTimeMillis;
                                retInfo.gpState = response.gpState;

                                SubscriptionPurchaseManager.get().updateSubscriptionState(retInfo.updateFrom, retInfo.isValid
                                        , retInfo.expireTime, retInfo.autoRenewing, retInfo.gpState);

                                // serverInfo更新成功时, 做一次本地保存.
                                SubsSPUtils.putString(AppsCache.sContext, "key_subscription_purchase_server_info", new Gson().toJson(retInfo));
                                listener.onQuerySuccess(response);
                            }

                            @Override
                            protected void onFail(HttpError e) {
                                // A failed request changes no stored state and is passed straight
                                // to the listener.
                                listener.onQueryFailed(e);
                            }
                        });
                        request.setPostRequestParams(requestParams);
                        HttpClient.getDefault().sendRequest(request);
                        return null;
                    }
                });
    }

    public interface SubscriptionQueryStateListener {

        void onQuerySuccess(SubscriptionResponse serverResponse);

        void onQueryFailed(HttpError error);
    }

    public interface QueryStateListener {
        // updateFrom: 1 为GooglePlay SDK的订阅状态, 2 为后台返回的订阅状态.
        void onQueryComplete(int updateFrom, boolean valid);
    }
}
