/*
 * Drives a subscription controller through every precondition of launchPurchaseFlow, starting with
 * all of them failing and clearing them one at a time while recording the error each launch
 * reports. Setup resets the shared store, service availability and subscription state through
 * PurchaseTestSupport so earlier tests leave nothing behind, and it builds a live activity to
 * launch from. The Recorder keeps every outcome in order, and a final assertion checks that whole
 * sequence.
 */
package com.minenia.preff.purchase;

import static com.minenia.preff.purchase.PurchaseTestSupport.await;
import static com.minenia.preff.purchase.PurchaseTestSupport.publicKey;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minenia.preff.purchase.PurchaseTestSupport.Recorder;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseController;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasePurchaseControllerTest {

    private Application mApp;
    private Activity mActivity;
    /**
     * JUnit makes a new instance for each test, so the recorder's lists always start empty.
     */
    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        PurchaseTestSupport.reset(mApp);
        // setup() takes the activity through create, start and resume, so the launch gets a
        // running activity.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Each check holds back the later ones: clearing them one by one shows 1002 to 1006 in order. */
    @Test
    public void launchPurchaseFlowChecksRunInOrder() throws Exception {
        // Every gate starts closed: services missing, billing setup refused, and a subscription
        // state different from the one reset() sets. The launch sequence below shows that this
        // state is what yields 1005.
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        SubscriptionPurchaseManager.get().updateSubscriptionState(2, true, 0, true, 2);
        SubscriptionPurchaseController controller = SubscriptionPurchaseController.newBuilder(mApp)
                .authenticateKey(publicKey()).setSubSkuList(Collections.singletonList("vip_month"))
                .setPurchaseStateListener(mRecorder).build();
        controller.getPaymentClient().startConnect();
        // A failed connect with no Play account already reports 1003.
        await(() -> mRecorder.outcomes() == 1);
        assertEquals(Integer.valueOf(1003), mRecorder.lastError());

        // With services missing, the launch stops at 1002 even though later checks would also
        // fail.
        controller.launchPurchaseFlow(mActivity, "vip_month");
        assertEquals(Integer.valueOf(1002), mRecorder.lastError());

        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);
        // Services are back, but billing never connected, so the next check in line reports 1003.
        controller.launchPurchaseFlow(mActivity, "vip_month");
        assertEquals(Integer.valueOf(1003), mRecorder.lastError());

        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        controller.getPaymentClient().startConnect();
        // The connection result arrives through the main looper, so the test waits for it instead
        // of asserting at once.
        await(controller::isGoogleServiceConnected);
        controller.launchPurchaseFlow(mActivity, "vip_month");
        // Connected, but no SKU details are loaded yet, which gives 1004.
        assertEquals(Integer.valueOf(1004), mRecorder.lastError());

        controller.querySkuDetailsAsync(Collections.singletonList("vip_month"));
        // Details reach the recorder through notifySkuDetailsChanged once the query's callback
        // runs on the main looper.
        await(() -> !mRecorder.skus.isEmpty());
        controller.launchPurchaseFlow(mActivity, "vip_month");
        assertEquals(Integer.valueOf(1005), mRecorder.lastError());

        // Restoring the state that reset() uses clears the 1005 check. "vip_year" is neither in
        // the SKU list nor among the loaded details, so the launch stops at 1006.
        SubscriptionPurchaseManager.get().updateSubscriptionState(1, false, 0, false, -1);
        controller.launchPurchaseFlow(mActivity, "vip_year");
        assertEquals(Integer.valueOf(1006), mRecorder.lastError());

        // All checks pass: the flow launches and the stand-in store cancels it (unpaid).
        int before = mRecorder.outcomes();
        // The count taken just before means the wait ends only on a new outcome, not one already
        // recorded.
        controller.launchPurchaseFlow(mActivity, "vip_month");
        await(() -> mRecorder.outcomes() > before);
        assertEquals(Integer.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), mRecorder.lastError());
        // The full history: the connect callback's 1003, each launch's error in order, then 1 from
        // the cancelled flow, which the line above shows is USER_CANCELED.
        assertEquals(Arrays.asList(1003, 1002, 1003, 1004, 1005, 1006, 1), mRecorder.errors);

        // A separate one-time-product controller. After destroy, launch reports 1000, not the 1003
        // an unconnected controller would otherwise give, so this check comes before the
        // connection check.
        BasePurchaseController destroyed = new BasePurchaseController(mApp, publicKey(), mRecorder,
                BillingClient.SkuType.INAPP);
        destroyed.destroy();
        destroyed.launchPurchaseFlow(mActivity, "ticket_1");
        assertEquals(Integer.valueOf(1000), mRecorder.lastError());
    }
}
