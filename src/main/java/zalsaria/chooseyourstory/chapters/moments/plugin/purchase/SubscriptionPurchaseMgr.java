/*
 * Manages one subscription product for Unity over SubscriptionPurchaseController. init and
 * subscriptionBuild rebuild the controller for the latest product id, and subscribe and
 * restoreSubscribe start Play flows on the UI thread. The shared stateListener reports results and
 * keeps the list of owned subscriptions. querySubscriptionStateByServer takes a matching purchase
 * from that list and asks the server through SubscriptionRequestController, without the
 * controller. A not-signed-in failure may start Google sign-in, and setSignIn records its outcome.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.preff.purchase.DefaultPurchaseStateListener;
import com.minenia.preff.purchase.GooglePlayServiceUtils;
import com.minenia.preff.purchase.PurchaseError;
import com.minenia.preff.purchase.PurchaseStateListener;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseController;
import com.minenia.preff.purchase.subscription.SubscriptionRequestController;
import com.minenia.preff.purchase.subscription.SubscriptionResponse;
import com.minenia.preff.purchase.subscription.SubscriptionRestoreListener;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;
import zalsaria.chooseyourstory.chapters.moments.plugin.params.CommonParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The subscription for Unity: build for a product, subscribe, restore and the state query. Every
 * outcome goes to UnityMethodChannel.onSubscriptionResult as JSON whose "action" names the call
 * it answers: "subscribe", "restore" or "query".
 */
public class SubscriptionPurchaseMgr {
    private static final String TAG = "SubscriptionPurchaseMgr";

    /**
     * The request code of the Google sign-in that MyUnityPlayerActivityCallback answers.
     */
    public static final int RC_SIGN_IN = 2000;

    private static SubscriptionPurchaseMgr instance = null;

    public static SubscriptionPurchaseMgr getInstance() {
        if (instance == null) {
            instance = new SubscriptionPurchaseMgr();
        }
        return instance;
    }

    /**
     * Set by init and cleared by destroy. While it is null, subscriptionBuild, subscribe and
     * restoreSubscribe fail at once and queryPurchases does nothing.
     */
    private Activity activity;
    /**
     * Rebuilt by init and by subscriptionBuild, each time destroying the previous controller; it
     * is null after destroy.
     */
    private SubscriptionPurchaseController controller;
    /**
     * The product the controller is built for; null until subscriptionBuild.
     */
    private String productId;
    /**
     * The product of the subscribe call waiting for its result.
     */
    private String subscribingProductId;
    /**
     * Set after the Google sign-in this manager started succeeded, so it is not started again.
     */
    private boolean signIn;
    /**
     * The subscriptions owned at the latest query, for the state query by order id.
     */
    private final List<Purchase> ownedPurchases = new ArrayList<>();

    private SubscriptionPurchaseMgr() {
    }

    /**
     * A destroyed controller cannot be used again, so each call builds a new one, for the product
     * of the latest subscriptionBuild.
     */
    public void init(Activity activity) {
        // The activity must be stored before buildController, which reads its application context.
        this.activity = activity;
        // Before any subscriptionBuild, productId is null, so the controller gets no SKU list and
        // loads no details on connect.
        buildController();
    }

    /**
     * Builds the controller for this product; its SKU details load once Play is connected.
     */
    public void subscriptionBuild(String productId) {
        Log.d(TAG, "subscriptionBuild: " + productId);
        if (activity == null) {
            onFailed("subscribe", productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
            return;
        }
        activity.runOnUiThread(() -> {
            // Set before the null check, so a build that finds the manager destroyed still keeps
            // the product for the next init.
            this.productId = productId;
            // destroy() may have run in between.
            if (activity != null) {
                buildController();
            }
        });
    }

    public void subscribe(String productId) {
        Log.d(TAG, "subscribe: " + productId);
        if (activity == null) {
            onFailed("subscribe", productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
            return;
        }
        activity.runOnUiThread(() -> {
            if (controller == null) {
                onFailed("subscribe", productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
                return;
            }
            // Recorded before launching so that onPurchaseFailed can name the product and decide
            // whether to start sign-in.
            subscribingProductId = productId;
            controller.launchPurchaseFlow(activity, productId);
        });
    }

    /**
     * Restores the subscription of the built product; orderId is named in the result.
     */
    public void restoreSubscribe(String orderId) {
        Log.d(TAG, "restoreSubscribe: " + orderId);
        if (activity == null) {
            // Restore results carry no productId. orderId is only echoed back; the controller
            // restores without it.
            onFailed("restore", null, orderId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
            return;
        }
        activity.runOnUiThread(() -> {
            if (controller == null) {
                onFailed("restore", null, orderId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
                return;
            }
            // A new listener per call, so each restore's result names its own orderId even when
            // calls overlap.
            controller.startRestoreSubscription(activity, new SubscriptionRestoreListener() {
                @Override
                public void onRestoreSuccess() {
                    JSONObject json = result("restore", true, null, orderId);
                    UnityMethodChannel.onSubscriptionResult(json.toString());
                }

                @Override
                public void onRestoreFailed(PurchaseError error) {
                    onFailed("restore", null, orderId, error);
                    // The failure is reported first, then sign-in may start; nothing here retries
                    // the restore after a sign-in.
                    signInIfNeeded(error);
                }
            });
        });
    }

    /**
     * Asks the purchase server for the state of the owned subscription with this order id, or,
     * when none is owned, of the one the last answer was stored for.
     */
    public void querySubscriptionStateByServer(String orderId) {
        Log.d(TAG, "querySubscriptionStateByServer: " + orderId);
        // The lookup takes the list's lock because the listener replaces its contents. purchase
        // stays null when no owned subscription matches, for example before any successful
        // queryPurchases.
        Purchase purchase = null;
        synchronized (ownedPurchases) {
            for (Purchase owned : ownedPurchases) {
                // TextUtils.equals treats two nulls as equal, so a null orderId matches an owned
                // purchase whose order id is null.
                if (TextUtils.equals(owned.getOrderId(), orderId)) {
                    purchase = owned;
                    break;
                }
            }
        }
        Context context = App.getInstance();
        // Runs on the caller's thread and needs neither activity nor controller, so it also works
        // before init and after destroy.
        SubscriptionRequestController.querySubscriptionStateByServer(
                PurchaseSettings.get(context, PurchaseSettings.SUBSCRIPTION_VERIFY_URL),
                CommonParams.getInstance().getParams(), purchase,
                new SubscriptionRequestController.SubscriptionQueryStateListener() {
                    @Override
                    public void onQuerySuccess(SubscriptionResponse response) {
                        JSONObject json = result("query", true, null, orderId);
                        try {
                            json.put("isValid", response.isValid);
                            json.put("expireTime", response.expireTime);
                            json.put("autoRenewing", response.autoRenewing);
                            json.put("paymentState", response.paymentState);
                            json.put("gpState", response.gpState);
                        } catch (Exception e) {
                            Log.e(TAG, "onSubscriptionResult has error. " + e.getMessage());
                        }
                        UnityMethodChannel.onSubscriptionResult(json.toString());
                    }

                    @Override
                    public void onQueryFailed(HttpError error) {
                        JSONObject json = result("query", false, null, orderId);
                        try {
                            // The HTTP error code goes into the same code field that subscribe and
                            // restore use for PurchaseError codes, so Unity can tell them apart
                            // only by the action "query".
                            json.put("code", error.getCode());
                            json.put("message", error.getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, "onSubscriptionResult has error. " + e.getMessage());
                        }
                        UnityMethodChannel.onSubscriptionResult(json.toString());
                    }
                });
    }

    /**
     * Once true, signInIfNeeded starts no further sign-in until it is set false again; destroy
     * does not reset it.
     */
    public void setSignIn(boolean signIn) {
        this.signIn = signIn;
    }

    /**
     * Refreshes ownedPurchases through onQueryPurchaseListUpdate; the state query sees only the
     * last successful refresh.
     */
    public void queryPurchases() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (controller != null) {
                controller.queryPurchases();
            }
        });
    }

    /**
     * productId, signIn and ownedPurchases survive. A later init therefore rebuilds for the same
     * product, and the state query still finds the last owned list.
     */
    public void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        activity = null;
        subscribingProductId = null;
    }

    private void buildController() {
        if (controller != null) {
            controller.destroy();
        }
        Context context = activity.getApplicationContext();
        controller = SubscriptionPurchaseController.newBuilder(context)
                .authenticateKey(PurchaseSettings.get(context, PurchaseSettings.BILLING_PUBLIC_KEY))
                .setRequestUrl(PurchaseSettings.get(context, PurchaseSettings.SUBSCRIPTION_VERIFY_URL))
                .setRequestParams(CommonParams.getInstance().getParams())
                .setSubSkuList(productId != null ? Collections.singletonList(productId) : null)
                .setQuerySkuDetailsOnServiceConnected(productId != null)
                .setPurchaseStateListener(stateListener)
                .build();
    }

    /**
     * 1003: no Google account is signed in to Play. The sign-in is started once, for a subscribe
     * or restore; a later result with request code 2000 sets signIn and queries again.
     */
    private void signInIfNeeded(PurchaseError error) {
        // All three must hold: the not-signed-in code, no recorded sign-in, and an activity to
        // start from. Each such failure starts sign-in again while signIn stays false.
        if (error.getErrorCode() == PurchaseError.PurchaseErrorCode.GOOGLE_PLAY_ACCOUNT_NOT_SIGN_IN
                && !signIn && activity != null) {
            GooglePlayServiceUtils.startGoogleSignIn(activity, RC_SIGN_IN);
        }
    }

    private final PurchaseStateListener stateListener = new DefaultPurchaseStateListener() {
        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            // Cleared so that a later failure event, such as a connect failure, is not attributed
            // to this subscribe.
            subscribingProductId = null;
            JSONObject json = result("subscribe", true, purchase.getSku(), purchase.getOrderId());
            try {
                json.put("purchaseToken", purchase.getPurchaseToken());
            } catch (Exception e) {
                Log.e(TAG, "onSubscriptionResult has error. " + e.getMessage());
            }
            UnityMethodChannel.onSubscriptionResult(json.toString());
        }

        /**
         * Also hears a failed connect to Play (1003 without a Play account).
         */
        @Override
        public void onPurchaseFailed(PurchaseError error) {
            // The id is taken and cleared before reporting. A failure with no pending subscribe is
            // still sent as "subscribe" without productId, but only one tied to a subscribe may
            // start sign-in. Example: a 1003 connect failure at init is reported with no sign-in,
            // while a 1003 after subscribe also starts sign-in.
            String productId = subscribingProductId;
            subscribingProductId = null;
            onFailed("subscribe", productId, error);
            if (productId != null) {
                signInIfNeeded(error);
            }
        }

        @Override
        public void onQueryPurchaseListUpdate(int responseCode, String skuType, List<Purchase> purchases) {
            // A failed query keeps the previous list rather than clearing it.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                return;
            }
            // Uses the same lock as the state query, so that query never sees a half-replaced
            // list; a null list empties it.
            synchronized (ownedPurchases) {
                ownedPurchases.clear();
                if (purchases != null) {
                    ownedPurchases.addAll(purchases);
                }
            }
        }
    };

    private static void onFailed(String action, @Nullable String productId, PurchaseError error) {
        onFailed(action, productId, null, error);
    }

    /**
     * {"action":"...","isSuccess":false,"productId":"...","orderId":"...","code":1009,"message":"..."}:
     * code is a BillingClient response code or a PurchaseError code (1000 and up).
     */
    private static void onFailed(String action, @Nullable String productId, @Nullable String orderId, PurchaseError error) {
        JSONObject json = result(action, false, productId, orderId);
        try {
            json.put("code", error.getErrorCode());
            json.put("message", error.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "onSubscriptionResult has error. " + e.getMessage());
        }
        UnityMethodChannel.onSubscriptionResult(json.toString());
    }

    /**
     * {"action":"...","isSuccess":...,"productId":"...","orderId":"..."}; a missing value is left
     * out.
     */
    private static JSONObject result(String action, boolean isSuccess, @Nullable String productId, @Nullable String orderId) {
        // put with a null value removes the key, which is how a missing productId or orderId is
        // left out.
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("isSuccess", isSuccess);
            json.put("productId", productId);
            json.put("orderId", orderId);
        } catch (Exception e) {
            Log.e(TAG, "onSubscriptionResult has error. " + e.getMessage());
        }
        return json;
    }
}
