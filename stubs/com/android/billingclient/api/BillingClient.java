// Stand-in for com.android.billingclient.api.BillingClient of Google Play Billing Library 3.x.
// It plays the Play store in process and answers unpaid: setup answers OK, queries answer the
// owned purchases and history that a test's own call gave it (none by default), each SKU asked
// gets a SkuDetails, a launched flow ends in USER_CANCELED unless a test queued a purchase for it,
// consume and acknowledge answer OK (a consumed purchase is no longer owned). Answers come on the
// main thread, and what it is given is logged under the tag "BillingClient".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    private static final String TAG = "BillingClient";

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // The store's side, shared by every client in the process. Only the test hooks below fill it.
    private static final Object sStoreLock = new Object();
    private static int sSetupResponseCode = BillingResponseCode.OK;
    private static final Map<String, List<Purchase>> sOwnedPurchases = new HashMap<>();
    private static final Map<String, List<PurchaseHistoryRecord>> sHistoryRecords = new HashMap<>();
    private static final LinkedList<Purchase> sQueuedPurchases = new LinkedList<>();
    private static final List<String> sConsumedTokens = new ArrayList<>();
    private static final List<String> sAcknowledgedTokens = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, unlike the library, whose builder keeps it and whose build()
     * throws without one.
     */
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * This stub never calls onBillingServiceDisconnected, unlike the library, which calls it when
     * the connection to the Play service drops.
     */
    public void startConnection(@NonNull final BillingClientStateListener listener) {
        final int responseCode;
        synchronized (sStoreLock) {
            responseCode = sSetupResponseCode;
        }
        Log.i(TAG, "startConnection() answers " + responseCode);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = responseCode == BillingResponseCode.OK;
                listener.onBillingSetupFinished(result(responseCode));
            }
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection()");
        mReady = false;
    }

    /**
     * The feature is ignored, so a connected client answers OK for every feature, unlike the
     * library, which answers FEATURE_NOT_SUPPORTED for a feature the device's Play store lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases;
        synchronized (sStoreLock) {
            purchases = new ArrayList<>(listOf(sOwnedPurchases, skuType));
        }
        Log.i(TAG, "queryPurchases(" + skuType + ") answers " + purchases.size() + " purchase(s)");
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, @NonNull final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records;
        synchronized (sStoreLock) {
            records = new ArrayList<>(listOf(sHistoryRecords, skuType));
        }
        Log.i(TAG, "queryPurchaseHistoryAsync(" + skuType + ") answers " + records.size() + " record(s)");
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, @NonNull final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            // Every SKU asked gets details holding only productId and type, with no price or
            // title, whether or not such a product exists, unlike the library, which answers only
            // products set up in Play.
            for (String sku : params.skus) {
                details.add(new SkuDetails("{\"productId\":" + JSONObject.quote(sku)
                        + ",\"type\":" + JSONObject.quote(params.skuType) + "}"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "querySkuDetailsAsync(" + params.skuType + ", " + params.skus + ")");
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            }
        });
    }

    /**
     * Ends in USER_CANCELED (unpaid) unless a test queued a purchase; that purchase is then
     * delivered and owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored, unlike the library, which opens
        // the Play purchase UI over it.
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final Purchase purchase;
        synchronized (sStoreLock) {
            purchase = sQueuedPurchases.poll();
            if (purchase != null) {
                listOf(sOwnedPurchases, params.skuDetails.getType()).add(purchase);
            }
        }
        Log.i(TAG, "launchBillingFlow() sku = " + params.skuDetails.getSku()
                + (params.oldSku != null ? " ,replacing " + params.oldSku : "")
                + (purchase == null ? " ,ends USER_CANCELED" : " ,delivers " + purchase));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPurchasesUpdatedListener == null) {
                    return;
                }
                if (purchase == null) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                } else {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                            Collections.singletonList(purchase));
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, @NonNull final ConsumeResponseListener listener) {
        Log.i(TAG, "consumeAsync() purchaseToken = " + params.purchaseToken);
        answer(new Runnable() {
            @Override
            public void run() {
                // Any token is answered OK here, even one that was never owned, unlike Play, which
                // checks the token against the user's purchases.
                synchronized (sStoreLock) {
                    sConsumedTokens.add(params.purchaseToken);
                    for (List<Purchase> purchases : sOwnedPurchases.values()) {
                        Iterator<Purchase> iterator = purchases.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getPurchaseToken().equals(params.purchaseToken)) {
                                iterator.remove();
                            }
                        }
                    }
                }
                listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    @NonNull final AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledgePurchase() purchaseToken = " + params.purchaseToken);
        answer(new Runnable() {
            @Override
            public void run() {
                synchronized (sStoreLock) {
                    // Only the token is recorded, and the owned Purchase keeps its JSON, so later
                    // queryPurchases answers still report it as not acknowledged if it was, unlike
                    // Play, which then reports it acknowledged.
                    sAcknowledgedTokens.add(params.purchaseToken);
                }
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
            }
        });
    }

    /**
     * Posts the answer to the main thread; a client that is not connected answers
     * SERVICE_DISCONNECTED.
     */
    private void answer(final Runnable whenReady, final Runnable whenDisconnected) {
        final boolean ready = mReady;
        mMainHandler.post(ready ? whenReady : whenDisconnected);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String skuType) {
        List<T> list = map.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            map.put(skuType, list);
        }
        return list;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, unlike the library, where build() throws unless pending
         * purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted here, unlike the library, whose build() throws without
         * one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Test hooks, not in the real library: only a test's own call gives the store anything.

    /**
     * The code that the next startConnection answers, e.g. BILLING_UNAVAILABLE when no Google
     * account is signed in to Play.
     */
    public static void setSetupResponseCode(int responseCode) {
        synchronized (sStoreLock) {
            sSetupResponseCode = responseCode;
        }
    }

    /**
     * Makes the purchase owned, so queryPurchases of that type answers it.
     */
    public static void addOwnedPurchase(String skuType, Purchase purchase) {
        synchronized (sStoreLock) {
            listOf(sOwnedPurchases, skuType).add(purchase);
        }
    }

    public static void addPurchaseHistoryRecord(String skuType, PurchaseHistoryRecord record) {
        synchronized (sStoreLock) {
            listOf(sHistoryRecords, skuType).add(record);
        }
    }

    /**
     * The next launched flow delivers this purchase (OK) instead of USER_CANCELED.
     */
    public static void queuePurchase(Purchase purchase) {
        synchronized (sStoreLock) {
            sQueuedPurchases.add(purchase);
        }
    }

    public static List<String> getConsumedTokens() {
        synchronized (sStoreLock) {
            return new ArrayList<>(sConsumedTokens);
        }
    }

    public static List<String> getAcknowledgedTokens() {
        synchronized (sStoreLock) {
            return new ArrayList<>(sAcknowledgedTokens);
        }
    }

    /**
     * Back to the unpaid store: setup OK, nothing owned, no history, nothing queued or recorded.
     */
    public static void resetStore() {
        synchronized (sStoreLock) {
            sSetupResponseCode = BillingResponseCode.OK;
            sOwnedPurchases.clear();
            sHistoryRecords.clear();
            sQueuedPurchases.clear();
            sConsumedTokens.clear();
            sAcknowledgedTokens.clear();
        }
    }
}
