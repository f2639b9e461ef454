/*
 * Wraps the Play Billing client for the purchase package: it connects to the service, queries
 * purchases, history and SKU details, launches purchase flows, and consumes or acknowledges
 * tokens. Every public request is wrapped in a Runnable and passed to executeServiceRequest, which
 * runs it at once when connected or starts a connection and runs it on success. Purchases and
 * history records are signature-checked before being kept in the shared mPurchases and mRecords
 * lists, and those same lists are handed to listeners. Results reach callers through
 * BillingUpdateListener or the per-call listeners. After destroy, the client and update listener
 * are null until a later request rebuilds the client.
 */
package com.minenia.preff.purchase;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minenia.global.lib.log.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintain connection to it
 * through BillingClient and cache temporary states/data if needed
 */
class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Holds only the signature-verified purchases from the most recent queryPurchases or
     * onPurchasesUpdated, since both clear and refill it. launchPurchaseFlow looks up the old
     * purchase here, so a replace flow needs an earlier query or update.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Verified history records from the latest history query; the same list object is passed to
     * that query's listener, so its contents change when the next query arrives.
     */
    private final List<PurchaseHistoryRecord> mRecords = new ArrayList<>();
    private final Context mContext;
    /**
     * Key handed to BillingSecurity.verifyPurchase for every purchase and history record; a failed
     * check drops the item.
     */
    private final String mAuthenticateKey;

    private BillingClient mBillingClient;
    /**
     * Set only by a setup result of OK; cleared on disconnect or destroy. executeServiceRequest
     * uses it to decide between running a request now and connecting first.
     */
    private boolean mIsServiceConnected;
    /**
     * True while a startConnection call is pending, so that at most one connection attempt is in
     * flight.
     */
    private boolean mRequesting;
    /**
     * Stays -1 until the first setup result, then holds that result's code; a disconnect does not
     * reset it.
     */
    private int mBillingClientResponseCode = -1;
    private BillingUpdateListener mBillingUpdateListener;
    /**
     * Tokens with a consume request still in flight, created on first use, so a repeated consume
     * of the same token is skipped until its response arrives.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Same deduplication as mTokensToBeConsumed, for acknowledge requests, keyed by purchase
     * token.
     */
    private Set<String> mTokenToBeAcknowledged;

    public BillingManager(@NonNull Context context, String authenticateKey,
                          BillingUpdateListener billingUpdateListener) {
        mContext = context;
        mBillingUpdateListener = billingUpdateListener;
        mAuthenticateKey = authenticateKey;
        // Pending purchases are enabled here; the client also registers this object as its
        // PurchasesUpdatedListener.
        mBillingClient =
                BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connects the billing client and, only when setup returns OK, runs executeOnSuccess before
     * telling the update listener the response code.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // The client is null after destroy, so a later request rebuilds it here with this object
        // as listener.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
        }

        // A call made while an attempt is pending returns without starting another, and its
        // executeOnSuccess is not kept.
        if (mRequesting) {
            return;
        }
        mRequesting = true;

        mBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        mBillingClientResponseCode = billingResult.getResponseCode();
                        if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                            mIsServiceConnected = true;
                            // Runs inside the setup callback, so a queued request executes only
                            // after mIsServiceConnected is true and executeServiceRequest would
                            // now run requests directly.
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        }
                        if (mBillingUpdateListener != null) {
                            mBillingUpdateListener.onBillingServiceConnectStateChanged(
                                    mBillingClientResponseCode);
                        }
                        // Cleared last, after the runnable and listener, so a call made from
                        // within them while the attempt is pending still returns early.
                        mRequesting = false;
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mIsServiceConnected = false;
                        if (mBillingUpdateListener != null) {
                            // Disconnect is reported as -1 rather than a library response code,
                            // and mBillingClientResponseCode keeps its last setup value.
                            mBillingUpdateListener.onBillingServiceConnectStateChanged(-1);
                        }
                        mRequesting = false;
                    }
                });
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through a
     * listener
     */
    public void queryPurchases(final String skuType) {
        // Synchronous query wrapped in a Runnable so it can wait for a connection; its result
        // flows to onQueryPurchasesFinished.
        Runnable queryToExecute =
                new Runnable() {
                    @Override
                    public void run() {
                        if (mBillingClient == null) {
                            DebugLog.e(TAG, "queryAllPurchases()...Billing client was null!");
                            return;
                        }
                        long time = System.currentTimeMillis();
                        Purchase.PurchasesResult result = null;
                        // SUBS is queried only if the feature check passes; any other type, or
                        // unsupported subscriptions, leaves result null, and no listener callback
                        // follows.
                        if (BillingClient.SkuType.SUBS.equals(skuType) && areSubscriptionsSupported()) {
                            result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        } else if (BillingClient.SkuType.INAPP.equals(skuType)) {
                            result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        }
                        if (DebugLog.DEBUG) {
                            DebugLog.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                    + "ms");
                        }
                        onQueryPurchasesFinished(skuType, result);
                    }
                };

        executeServiceRequest(queryToExecute);
    }

    /**
     * History records pass the signature check into mRecords before the caller's listener sees
     * them; unsigned or invalid records are left out.
     */
    public void queryPurchaseHistoryAsync(
            final String skuType, final PurchaseHistoryResponseListener listener) {
        Runnable queryToExecute =
                new Runnable() {
                    @Override
                    public void run() {
                        if (mBillingClient != null) {
                            mBillingClient.queryPurchaseHistoryAsync(
                                    skuType,
                                    new PurchaseHistoryResponseListener() {
                                        @Override
                                        public void onPurchaseHistoryResponse(
                                                @NonNull BillingResult billingResult,
                                                List<PurchaseHistoryRecord> list) {
                                            int responseCode = billingResult.getResponseCode();
                                            if (DebugLog.DEBUG) {
                                                DebugLog.d(TAG, "onPurchaseHistoryResponse()...responseCode = " + responseCode);
                                            }
                                            // Cleared even on an error response, so the listener
                                            // then receives an empty list with the failing
                                            // BillingResult.
                                            mRecords.clear();

                                            if (responseCode == BillingClient.BillingResponseCode.OK
                                                    && list != null
                                                    && list.size() > 0) {
                                                for (PurchaseHistoryRecord record : list) {
                                                    handlePurchaseHistoryRecord(record);
                                                }
                                            }

                                            if (listener != null) {
                                                listener.onPurchaseHistoryResponse(billingResult, mRecords);
                                            }
                                        }
                                    });
                        }
                    }
                };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Turns a purchases query result into verified entries in mPurchases and reports them with the
     * requested skuType. A null result ends here without notifying anyone.
     */
    private void onQueryPurchasesFinished(String skuType, Purchase.PurchasesResult result) {
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "onQueryPurchasesFinished()...result = " + result);
        }
        // No result (unsupported or unknown SKU type), nothing to report
        if (result == null) {
            return;
        }
        int responseCode = result.getResponseCode();
        List<Purchase> purchasesList = result.getPurchasesList();
        // Cleared before refilling, so purchases that fail verification, or an empty result, leave
        // an empty list for the listener.
        mPurchases.clear();
        // Update purchases inventory with new list of purchases
        if (!BillingUtils.isNullOrEmpty(purchasesList)) {
            for (Purchase purchase : purchasesList) {
                handlePurchase(purchase);
            }
        }
        if (mBillingUpdateListener != null) {
            // The listener receives mPurchases itself, so it must copy the list if it needs the
            // contents after the next query or update.
            mBillingUpdateListener.onQueryPurchaseFinished(responseCode, skuType, mPurchases);
        }
    }

    /**
     * Shared retry path for every request: with no connection, the runnable is passed to
     * startServiceConnection and runs only if setup returns OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, reconnect first and run the request on success.
            startServiceConnection(runnable);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported() {
        // After destroy the client is null and subscriptions count as unsupported, which makes a
        // SUBS query produce no result.
        if (mBillingClient == null) {
            return false;
        }
        BillingResult billingResult =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            DebugLog.e(TAG,
                    "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Handle updated purchases and report an updated list to the listener
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Cleared before the branches, so a cancel or error also empties the cached purchases that
        // launchPurchaseFlow relies on.
        mPurchases.clear();
        // OK with no purchases falls to the last branch, so the listener gets OK with a null list
        // rather than an empty one.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && !BillingUtils.isNullOrEmpty(purchases)) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            if (mBillingUpdateListener != null) {
                mBillingUpdateListener.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, mPurchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (mBillingUpdateListener != null) {
                mBillingUpdateListener.onPurchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, null);
            }
        } else {
            if (mBillingUpdateListener != null) {
                mBillingUpdateListener.onPurchasesUpdated(billingResult.getResponseCode(), null);
            }
        }
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchPurchaseFlow(final Activity activity,
                                   final SkuDetails skuDetails,
                                   final String oldSku) {

        Runnable purchaseFlowRequest =
                new Runnable() {
                    @Override
                    public void run() {
                        if (DebugLog.DEBUG) {
                            DebugLog.d(
                                    TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
                        }
                        BillingFlowParams.Builder purchaseParams =
                                BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

                        // Example: buying "gold" with oldSku "silver" adds silver's token as the
                        // old SKU only if silver is in mPurchases; an oldSku equal to the new SKU,
                        // or one not found, launches a plain purchase.
                        if (oldSku != null && !oldSku.equals(skuDetails.getSku())) {
                            Purchase oldPurchase = getPurchaseForSku(mPurchases, oldSku);
                            if (oldPurchase != null) {
                                purchaseParams.setOldSku(oldSku, oldPurchase.getPurchaseToken());
                            }
                        }
                        BillingFlowParams params = purchaseParams.build();
                        // If the client is not ready, nothing is launched and no callback reports
                        // it.
                        if (mBillingClient != null && mBillingClient.isReady()) {
                            mBillingClient.launchBillingFlow(activity, params);
                        }
                    }
                };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Ends the connection only if the client is ready, then drops the client and update listener
     * whether it was ready or not.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG, "Destroying the manager.");
            }
            mIsServiceConnected = false;
            mBillingClient.endConnection();
        }
        // Later requests still work: executeServiceRequest sees no connection and
        // startServiceConnection builds a new client.
        mBillingClient = null;
        mBillingUpdateListener = null;
    }

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    public void querySkuDetailsAsync(
            final String itemType,
            final List<String> skuList,
            final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest =
                new Runnable() {
                    @Override
                    public void run() {
                        // Query the SKU details async
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(itemType);
                        // Nothing is queried and the listener is not called if the client was
                        // destroyed before this runnable ran.
                        if (mBillingClient != null) {
                            mBillingClient.querySkuDetailsAsync(
                                    params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(
                                                BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            if (listener != null) {
                                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                                            }
                                        }
                                    });
                        }
                    }
                };

        executeServiceRequest(queryRequest);
    }

    /**
     * Same as the three-argument form with a null payload; the payload is not used in building
     * ConsumeParams.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        consumeAsync(purchaseToken, null, listener);
    }

    public void consumeAsync(final String purchaseToken, String payload,
                             final ConsumeResponseListener listener) {
        // Returning here means the caller's listener is never called for the duplicate request;
        // only the first request's listener gets the response.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG, "Token was already scheduled to be consumed - skipping...");
            }
            return;
        }
        // Added before connecting, so the token stays marked if the connection fails and later
        // consumes of it are skipped.
        mTokensToBeConsumed.add(purchaseToken);

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest =
                new Runnable() {
                    @Override
                    public void run() {
                        // Consume the purchase async
                        if (mBillingClient == null) {
                            return;
                        }
                        ConsumeParams params =
                                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult,
                                                          @NonNull String consumedToken) {
                                // The token is removed after the listener runs, whatever the
                                // response code, so a failed consume can be retried.
                                if (listener != null) {
                                    listener.onConsumeResponse(billingResult, consumedToken);
                                }
                                // Remove purchase token from pending purchases cache.
                                mTokensToBeConsumed.remove(consumedToken);
                            }
                        });
                    }
                };

        executeServiceRequest(consumeRequest);
    }


    /**
     * Mirrors consumeAsync: one in-flight acknowledge per token, removed from the set after the
     * response whatever its code; the payload is not used.
     */
    public void acknowledgePurchaseAsync(String purchaseToken, String payload,
                                         AcknowledgePurchaseResponseListener listener) {
        if (mTokenToBeAcknowledged == null) {
            mTokenToBeAcknowledged = new HashSet<>();
        } else if (mTokenToBeAcknowledged.contains(purchaseToken)) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG, "Token was already scheduled to be consumed - skipping...");
            }
            return;
        }
        mTokenToBeAcknowledged.add(purchaseToken);

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable acknowledgeRequest =
                new Runnable() {
                    @Override
                    public void run() {
                        // Acknowledge the purchase async
                        if (mBillingClient == null) {
                            return;
                        }
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken).build();
                        mBillingClient.acknowledgePurchase(params,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(
                                            @NonNull BillingResult billingResult) {
                                        if (listener != null) {
                                            listener.onAcknowledgePurchaseResponse(billingResult);
                                        }
                                        // Remove purchase token from pending purchases cache.
                                        mTokenToBeAcknowledged.remove(purchaseToken);
                                    }
                                }
                        );
                    }
                };

        executeServiceRequest(acknowledgeRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Keeps the purchase in mPurchases only if its JSON and signature verify against
     * mAuthenticateKey.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            }
            return;
        }
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "Got a verified purchase: " + purchase);
        }
        mPurchases.add(purchase);

    }

    private void handlePurchaseHistoryRecord(PurchaseHistoryRecord record) {
        if (!verifyValidSignature(record.getOriginalJson(), record.getSignature())) {
            if (DebugLog.DEBUG) {
                DebugLog.d(TAG,
                        "Got a purchase history record: " + record + "; but signature is bad. Skipping...");
            }
            return;
        }
        if (DebugLog.DEBUG) {
            DebugLog.d(TAG, "Got a verified history purchase record: " + record);
        }
        mRecords.add(record);
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // An IOException from the verifier counts as an invalid signature, so the item is dropped
        // instead of the query failing.
        try {
            return BillingSecurity.verifyPurchase(mAuthenticateKey, signedData, signature);
        } catch (IOException e) {
            DebugLog.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Receives connection state (-1 on disconnect), purchase query results per SKU type, and
     * purchase flow updates; the purchase lists are the manager's own shared list or null.
     */
    public interface BillingUpdateListener {
        void onBillingServiceConnectStateChanged(int responseCode);

        void onQueryPurchaseFinished(int responseCode, String skuType, List<Purchase> purchases);

        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /**
     * Returns the first purchase whose SKU equals sku, or null for a null list or no match; sku
     * must not be null.
     */
    public static Purchase getPurchaseForSku(@Nullable List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (sku.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
