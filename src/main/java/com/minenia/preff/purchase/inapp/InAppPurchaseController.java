/*
 * Front end for one category of in-app products, consumable or not. It wires a
 * BasePurchaseController for the INAPP SKU type to a purchase state verifier and passes its public
 * calls through to that controller. The verifier is chosen once, at construction. It checks
 * locally when no request URL is set, and otherwise checks through the backend with consume or
 * acknowledge behaviour. After destroy the inner controller is null and every delegated call
 * quietly does nothing.
 */
package com.minenia.preff.purchase.inapp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.minenia.preff.purchase.BasePurchaseController;
import com.minenia.preff.purchase.DefaultPurchaseStateListener;
import com.minenia.preff.purchase.PaymentClient;
import com.minenia.preff.purchase.PurchaseAction;
import com.minenia.preff.purchase.PurchaseStateListener;
import com.minenia.preff.purchase.PurchaseStateVerify;
import com.minenia.preff.purchase.PurchaseVerifyResponseListener;

import java.util.List;
import java.util.Map;

/**
 * 适用于InApp类型
 */
public class InAppPurchaseController implements PurchaseAction {

    private static final String TAG = "InAppPurchaseController";
    private final Context mContext;
    private BasePurchaseController mPurchaseController;
    private PurchaseStateListener mPurchaseListener;
    private InAppRequestController mRequestController;
    /**
     * Always set by initPurchaseStateVerify in the constructor, so it is non-null for the whole
     * life of the object.
     */
    private PurchaseStateVerify mPurchaseStateVerify;
    /**
     * Fixed at construction. It decides both the server verifier type and the base controller's
     * consume behaviour.
     */
    private boolean mConsumable; // 是否是消耗性商品
    private final String mCategory;
    private boolean mRetryQuery = false;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The order here matters. The base controller and mConsumable have to exist before
     * initPurchaseStateVerify runs, because it branches on mConsumable and installs the verifier
     * on mPurchaseController.
     */
    private InAppPurchaseController(Builder builder) {
        mContext = builder.context;
        mCategory = builder.category;
        // The request URL may be null or empty. In that case verification stays local.
        mRequestController = new InAppRequestController(builder.requestUrl);
        mRequestController.setBaseRequestParams(builder.requestParams);
        mPurchaseListener = builder.purchaseListener;
        // Falls back to DefaultPurchaseStateListener so the base controller always gets a non-null
        // listener.
        if (mPurchaseListener == null) {
            mPurchaseListener = new DefaultPurchaseStateListener();
        }
        mPurchaseController = new BasePurchaseController(mContext, builder.authenticateKey, mPurchaseListener, BillingClient.SkuType.INAPP);
        mPurchaseController.setSkuList(builder.inappSkuList);
        mPurchaseController.setQuerySkuDetailsOnServiceConnected(builder.querySkuDetailsOnServiceConnected);
        mConsumable = builder.consumable;
        mPurchaseController.setConsumable(mConsumable);
        // 初始化验证方法
        initPurchaseStateVerify();
        // Connects to the billing service at construction only when the builder asked for SKU
        // details on connect. Otherwise connecting is left to the base controller.
        if (builder.querySkuDetailsOnServiceConnected) {
            if (mPurchaseController != null) {
                mPurchaseController.startConnect();
            }
        }
    }

    /**
     * Picks the verifier. With no URL it is InAppPurchaseVerifyLocal. With a URL and consumable
     * set it is the consumable server verifier, and with a URL and consumable false it is the
     * acknowledge-based server verifier.
     */
    private void initPurchaseStateVerify() {
        PurchaseStateVerify purchaseStateVerify;
        if (mRequestController == null || TextUtils.isEmpty(mRequestController.getRequestUrl())) {
            // 本地验证
            purchaseStateVerify = new InAppPurchaseVerifyLocal();

        } else {
            // 服务器验证
            if (mConsumable) {
                // 消耗型商品
                purchaseStateVerify = new InAppConsumablePurchaseStateVerifyServer(mRequestController);
            } else {
                // 非消耗型商品
                purchaseStateVerify = new InAppNonConsumablePurchaseStateVerifyServer(mRequestController);
            }
        }

        mPurchaseStateVerify = purchaseStateVerify;
        // The same verifier object is kept here for verifyPurchaseState and also handed to the
        // base controller.
        mPurchaseController.setPurchaseStateVerify(purchaseStateVerify);
    }

    @Override
    public void destroy() {
        if (mPurchaseController != null) {
            // 注销接口
            mPurchaseController.destroy();
            // Nulling the reference turns every later call into a no-op. isGoogleServiceConnected
            // then returns false and getPaymentClient returns null.
            mPurchaseController = null;
        }
    }

    @Override
    public void querySkuDetailsAsync(List<String> skuList) {
        if (mPurchaseController != null) {
            mPurchaseController.queryInAppSkuDetailsAsync(skuList);
        }
    }

    @Override
    public void queryPurchases() {
        if (mPurchaseController != null) {
            mPurchaseController.queryInAppPurchases();
        }
    }

    @Override
    public void queryPurchaseHistoryAsync(PurchaseHistoryResponseListener listener) {
        if (mPurchaseController != null) {
            mPurchaseController.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku) {
        if (mPurchaseController != null) {
            mPurchaseController.launchPurchaseFlow(activity, sku);
        }
    }

    @Override
    public boolean isGoogleServiceConnected() {
        if (mPurchaseController != null) {
            return mPurchaseController.isGoogleServiceConnected();
        }
        return false;
    }

    @Override
    public PaymentClient getPaymentClient() {
        if (mPurchaseController != null) {
            return mPurchaseController.getPaymentClient();
        }
        return null;
    }

    /**
     * Passes straight through to the base controller with the caller's token, payload and
     * listener.
     */
    public void consumeAsync(String purchaseToken, String developerPayload, ConsumeResponseListener listener) {
        if (mPurchaseController != null) {
            mPurchaseController.consumeAsync(purchaseToken, developerPayload, listener);
        }
    }

    /**
     * Runs a purchase that queryPurchases found through the verification that a bought one passes,
     * which also consumes or acknowledges it when it verifies.
     */
    public void verifyPurchaseState(Purchase purchase, PurchaseVerifyResponseListener listener) {
        // After destroy this does nothing, and the listener is never called.
        if (mPurchaseController != null) {
            mPurchaseStateVerify.verifyPurchaseState(mPurchaseController.getPaymentClient(), purchase, listener);
        }
    }

    /**
     * Defaults: no URL (local verification), not consumable, no SKU details query on connect, and
     * the default listener.
     */
    public static final class Builder {
        private final Context context;
        private String authenticateKey;
        private String requestUrl;

        private List<String> inappSkuList;

        private PurchaseStateListener purchaseListener;
        private boolean querySkuDetailsOnServiceConnected = false; // 设置是否在GoogleBillingClient初始化后, 查询商品详情. 默认为false, 不查询

        private Map<String, String> requestParams;

        private boolean consumable;
        private String category;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder authenticateKey(String key) {
            this.authenticateKey = key;
            return this;
        }

        public Builder setRequestUrl(String url) {
            this.requestUrl = url;
            return this;
        }

        public Builder setPurchaseStateListener(PurchaseStateListener listener) {
            this.purchaseListener = listener;
            return this;
        }

        public Builder setInAppSkuList(List<String> skuList) {
            this.inappSkuList = skuList;
            return this;
        }

        public Builder setQuerySkuDetailsOnServiceConnected(boolean on) {
            this.querySkuDetailsOnServiceConnected = on;
            return this;
        }

        public Builder setRequestParams(Map<String, String> params) {
            this.requestParams = params;
            return this;
        }

        public Builder setConsumable(boolean consumable) {
            this.consumable = consumable;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * Each build creates a new controller, and it may connect to billing right away if that
         * was requested.
         */
        public InAppPurchaseController build() {
            return new InAppPurchaseController(this);
        }
    }
}
