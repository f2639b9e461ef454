/*
 * Runs one-time product purchases for Unity on top of InAppPurchaseController. init builds the
 * controller, and buy records the product and asks for its SKU details. The shared stateListener
 * then launches the flow when the details arrive and turns success or failure into JSON for
 * onBuyResult. queryPurchases lets the listener finish owned purchases that were left unconsumed.
 * init must run before buy, and destroy drops the controller and the pending request.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.purchase;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.minenia.preff.purchase.DefaultPurchaseStateListener;
import com.minenia.preff.purchase.PurchaseError;
import com.minenia.preff.purchase.PurchaseStateListener;
import com.minenia.preff.purchase.inapp.InAppPurchaseController;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;
import zalsaria.chooseyourstory.chapters.moments.plugin.params.CommonParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * In-app products for Unity. The products are tickets and diamonds, so every purchase is
 * consumed and can be bought again. Every outcome goes to UnityMethodChannel.onBuyResult.
 */
public class InAppPurchaseMgr {
    private static final String TAG = "InAppPurchaseMgr";

    private static InAppPurchaseMgr instance = null;

    public static InAppPurchaseMgr getInstance() {
        if (instance == null) {
            instance = new InAppPurchaseMgr();
        }
        return instance;
    }

    /**
     * Set by init and cleared by destroy. It is used to post work to the UI thread and to launch
     * the flow; while it is null, buy fails at once.
     */
    private Activity activity;
    private InAppPurchaseController controller;
    /**
     * The product whose SKU details are awaited: the flow is launched when they arrive, as the
     * controller refuses it before (1004, 1006).
     */
    private String pendingProductId;
    /**
     * The product of the latest launched flow, named in its result.
     */
    private String buyingProductId;

    private InAppPurchaseMgr() {
    }

    /**
     * A destroyed controller cannot be used again, so each call builds a new one.
     */
    public void init(Activity activity) {
        this.activity = activity;
        if (controller != null) {
            controller.destroy();
        }
        // The builder gets the application context, so the controller holds no reference to the
        // Activity; the Activity is passed only to launchPurchaseFlow.
        Context context = activity.getApplicationContext();
        // The request params are read once here, so an advertising ID stored after init is sent
        // only once the next init runs.
        controller = InAppPurchaseController.newBuilder(context)
                .authenticateKey(PurchaseSettings.get(context, PurchaseSettings.BILLING_PUBLIC_KEY))
                .setRequestUrl(PurchaseSettings.get(context, PurchaseSettings.INAPP_VERIFY_URL))
                .setRequestParams(CommonParams.getInstance().getParams())
                .setConsumable(true)
                .setPurchaseStateListener(stateListener)
                .build();
    }

    /**
     * Asks for the product's SKU details; the flow is launched when they arrive.
     */
    public void buy(String productId) {
        Log.d(TAG, "buy: " + productId);
        // Without init there is nothing to post to, so the failure is reported straight from the
        // calling thread.
        if (activity == null) {
            onBuyFailed(productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
            return;
        }
        // controller is read inside the posted task, so a destroy that ran before the task
        // executes shows up as a null controller.
        activity.runOnUiThread(() -> {
            if (controller == null) {
                onBuyFailed(productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR));
            } else if (TextUtils.isEmpty(productId)) {
                onBuyFailed(productId, PurchaseError.getPurchaseError(PurchaseError.PurchaseErrorCode.PURCHASE_SKU_NOT_EXIST));
            } else {
                // A second buy made before the first one's details arrive replaces this id. The
                // flow then launches only for the latest id.
                pendingProductId = productId;
                controller.querySkuDetailsAsync(Collections.singletonList(productId));
            }
        });
    }

    /**
     * The owned purchases it finds are finished in onQueryPurchaseListUpdate.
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
     * buyingProductId is kept. Only the pending request is dropped, so SKU details that still
     * arrive launch nothing.
     */
    public void destroy() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        activity = null;
        pendingProductId = null;
    }

    private final PurchaseStateListener stateListener = new DefaultPurchaseStateListener() {
        @Override
        public void notifySkuDetailsChanged(List<SkuDetails> skuDetails) {
            // The SKU list itself is not examined: any details update while a product is pending
            // launches the flow for it. Clearing pendingProductId first keeps a later update from
            // launching it twice.
            if (pendingProductId != null && controller != null) {
                buyingProductId = pendingProductId;
                pendingProductId = null;
                controller.launchPurchaseFlow(activity, buyingProductId);
            }
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            onBuySuccess(purchase);
        }

        @Override
        public void onPurchaseFailed(PurchaseError error) {
            // A failure while details are awaited names the pending product; after launch it names
            // the launched one. Example: buy("gem"), then a failure before the details arrive,
            // reports "gem" and clears the pending id.
            String productId = pendingProductId != null ? pendingProductId : buyingProductId;
            pendingProductId = null;
            onBuyFailed(productId, error);
        }

        /**
         * An owned purchase was paid but not finished (the app stopped before consuming it, a
         * pending payment completed later, or its verification refused it). It goes through the
         * verification that a bought one passes, which consumes it, and is reported once it
         * verifies; an acknowledged one was already reported when it was bought.
         */
        @Override
        public void onQueryPurchaseListUpdate(int responseCode, String skuType, List<Purchase> purchases) {
            // A failed query, a destroyed manager or a missing list leaves owned purchases
            // untouched until the next queryPurchases.
            if (responseCode != BillingClient.BillingResponseCode.OK || controller == null || purchases == null) {
                return;
            }
            // The library refills this list on its next query.
            for (Purchase purchase : new ArrayList<>(purchases)) {
                if (TextUtils.isEmpty(purchase.getOrderId()) || TextUtils.isEmpty(purchase.getPurchaseToken())) {
                    continue;
                }
                // Read before verifyPurchaseState runs. An acknowledged purchase is still
                // verified, but it sends nothing to Unity.
                final boolean reported = purchase.isAcknowledged();
                controller.verifyPurchaseState(purchase, state -> {
                    Log.d(TAG, "verify owned purchase: " + state + ", " + purchase.getPurchaseToken());
                    // Only a PURCHASED outcome is reported; any other state sends no failure
                    // either, so Unity hears nothing for it.
                    if (state == Purchase.PurchaseState.PURCHASED && !reported) {
                        onBuySuccess(purchase);
                    }
                });
            }
        }
    };

    /**
     * {"isSuccess":true,"productId":"...","orderId":"...","purchaseToken":"..."}
     */
    private static void onBuySuccess(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess", true);
            // The id comes from the purchase itself, not from buyingProductId, so an owned
            // purchase finished by the query is named correctly.
            json.put("productId", purchase.getSku());
            json.put("orderId", purchase.getOrderId());
            json.put("purchaseToken", purchase.getPurchaseToken());
        } catch (Exception e) {
            Log.e(TAG, "onBuyResult has error. " + e.getMessage());
        }
        UnityMethodChannel.onBuyResult(json.toString());
    }

    /**
     * {"isSuccess":false,"productId":"...","code":1,"message":"..."}: code is a BillingClient
     * response code or a PurchaseError code (1000 and up).
     */
    private static void onBuyFailed(@Nullable String productId, PurchaseError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("isSuccess", false);
            // JSONObject.put with a null value removes the key, so a null productId leaves the
            // field out.
            json.put("productId", productId);
            json.put("code", error.getErrorCode());
            json.put("message", error.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "onBuyResult has error. " + e.getMessage());
        }
        UnityMethodChannel.onBuyResult(json.toString());
    }
}
