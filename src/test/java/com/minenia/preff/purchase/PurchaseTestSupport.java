/*
 * Shared fixture for the purchase tests. One RSA key pair is created lazily and reused, so the
 * public key given to a controller always matches the signatures made by sign and signedPurchase
 * within a test run. reset must run before each test because the store, service availability and
 * subscription manager are static or singleton state shared by all tests. await is how tests cross
 * async boundaries: callbacks posted to the main looper run only when the loop idles it. Recorder
 * turns the listener callbacks into lists that tests can assert on.
 */
package com.minenia.preff.purchase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minenia.global.android.cache.AppsCache;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseManager;
import com.minenia.preff.purchase.subscription.SubscriptionRestoreListener;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The test's own key pair and signed purchases, a listener that records what the library reports,
 * and a bounded wait that runs the main looper.
 */
public final class PurchaseTestSupport {

    /**
     * Shared by every test in the JVM once created; reads and writes go only through the
     * synchronized keyPair().
     */
    private static KeyPair sKeyPair;

    private PurchaseTestSupport() {
    }

    /** The unpaid store and services, the caches, and no subscription. */
    public static void reset(Context context) {
        // Put back the state that BasePurchaseControllerTest's later checks treat as passing:
        // services available and the same subscription state it uses to clear its 1005 check.
        AppsCache.get().init(context, true);
        BillingClient.resetStore();
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        SubscriptionPurchaseManager.get().updateSubscriptionState(1, false, 0, false, -1);
    }

    /**
     * Generating a 2048-bit pair is slow, so it happens once. Synchronizing prevents two callers
     * from creating different pairs, which would make one caller's signatures fail against the
     * other's key.
     */
    public static synchronized KeyPair keyPair() throws Exception {
        if (sKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sKeyPair = generator.generateKeyPair();
        }
        return sKeyPair;
    }

    public static String publicKey() throws Exception {
        // The JDK encodes an RSA public key in X.509 form; its Base64 text is what the controllers
        // and BillingSecurity receive as the key.
        return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
    }

    public static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair().getPrivate());
        // The signature covers the UTF-8 bytes of data exactly, so any later edit to the string,
        // even whitespace, breaks verification.
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Play's purchase JSON for this app: purchaseState 0 purchased, 4 pending. */
    public static String purchaseJson(Context context, String sku, String token) throws Exception {
        // orderId is "GPA." plus the token, so server requests can be matched to a purchase by
        // token. purchaseState 0 and acknowledged false mean every purchase built here starts
        // purchased and unacknowledged.
        return new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", 1000).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false).toString();
    }

    public static Purchase signedPurchase(Context context, String sku, String token) throws Exception {
        String json = purchaseJson(context, sku, token);
        // The signature is made over the very string handed to Purchase, so the pair verifies
        // unless one side is changed.
        return new Purchase(json, sign(json));
    }

    /** Runs the main looper until done, for at most 10 seconds. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The deadline uses wall-clock time, giving 10000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task already queued on the main looper, so results posted by billing
            // or network threads reach the listener before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            // A short pause gives background threads time to post their next result without
            // spinning the CPU.
            Thread.sleep(5);
        }
    }

    /** Records every outcome the library reports. */
    public static class Recorder extends DefaultPurchaseStateListener implements SubscriptionRestoreListener {
        /**
         * Purchase failures and restore failures share this list in arrival order, so a test can
         * assert one combined sequence.
         */
        public final List<Integer> errors = new ArrayList<>();
        public final List<Purchase> purchases = new ArrayList<>();
        public final List<String> skus = new ArrayList<>();
        public int restored;

        @Override
        public void notifySkuDetailsChanged(List<SkuDetails> skuDetailsList) {
            // Only SKU names are kept, so a wait on a non-empty list ends once any detail arrives.
            for (SkuDetails details : skuDetailsList) {
                skus.add(details.getSku());
            }
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            purchases.add(purchase);
        }

        @Override
        public void onPurchaseFailed(PurchaseError error) {
            errors.add(error.getErrorCode());
        }

        @Override
        public void onRestoreSuccess() {
            restored++;
        }

        @Override
        public void onRestoreFailed(PurchaseError error) {
            errors.add(error.getErrorCode());
        }

        public int outcomes() {
            // Successes, failures and restores are all counted, so a wait on growth ends on
            // whichever comes first.
            return errors.size() + purchases.size() + restored;
        }

        public Integer lastError() {
            // Null when nothing has failed, so assertEquals against an Integer can tell "no error"
            // from a real code.
            return errors.isEmpty() ? null : errors.get(errors.size() - 1);
        }
    }
}
