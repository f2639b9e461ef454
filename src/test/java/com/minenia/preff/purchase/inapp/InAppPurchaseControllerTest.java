/*
 * Runs in-app purchases end to end. A controller connects, loads SKU details and launches a flow
 * that the store answers with a queued purchase, and the test then checks what was reported and
 * which tokens were consumed or acknowledged. Without a request URL, purchases are verified
 * locally with the test key. With one, they are posted to a local PurchaseServer whose answer
 * decides the result, and once that server is stopped the store's own purchase state decides.
 * tearDown stops any server still running.
 */
package com.minenia.preff.purchase.inapp;

import static com.minenia.preff.purchase.PurchaseTestSupport.await;
import static com.minenia.preff.purchase.PurchaseTestSupport.publicKey;
import static com.minenia.preff.purchase.PurchaseTestSupport.purchaseJson;
import static com.minenia.preff.purchase.PurchaseTestSupport.sign;
import static com.minenia.preff.purchase.PurchaseTestSupport.signedPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.minenia.preff.purchase.PurchaseTestSupport;
import com.minenia.preff.purchase.PurchaseTestSupport.Recorder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import purchaseserver.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseControllerTest {

    /**
     * errno 0 with purchaseState 0 in data is the answer under which the server test sees success
     * and consumption.
     */
    private static final String PAID = "{\"errno\":0,\"errmsg\":\"success\","
            + "\"data\":{\"purchaseState\":0,\"acknowledgementState\":0,\"consumptionState\":0}}";

    private Application mApp;
    private Activity mActivity;
    private final Recorder mRecorder = new Recorder();
    /**
     * Null unless a test started a server, so tearDown stops only a real one.
     */
    private PurchaseServer mServer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        PurchaseTestSupport.reset(mApp);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Connects, loads the SKU details on connect, and waits for them. */
    private InAppPurchaseController connect(boolean consumable, String requestUrl) throws Exception {
        // Cleared first so the wait below sees this controller's details, not those left from an
        // earlier connect in the same test.
        mRecorder.skus.clear();
        // Details are queried automatically once the service connects, so the test only waits. The
        // "channel" parameter is expected to reach the server, as the server test checks.
        InAppPurchaseController controller = InAppPurchaseController.newBuilder(mApp)
                .authenticateKey(publicKey()).setRequestUrl(requestUrl).setConsumable(consumable)
                .setInAppSkuList(Arrays.asList("ticket_1", "diamond_1"))
                .setRequestParams(Collections.singletonMap("channel", "organic"))
                .setQuerySkuDetailsOnServiceConnected(true).setPurchaseStateListener(mRecorder).build();
        await(() -> !mRecorder.skus.isEmpty());
        return controller;
    }

    /** Launches a flow that delivers the purchase. */
    private void buy(InAppPurchaseController controller, Purchase purchase) throws Exception {
        // The purchase is queued before the launch so that this flow delivers it. The count taken
        // before launching makes the wait end only on this flow's outcome.
        BillingClient.queuePurchase(purchase);
        int before = mRecorder.outcomes();
        // The launched SKU is always "ticket_1", whatever productId the queued purchase carries.
        controller.launchPurchaseFlow(mActivity, "ticket_1");
        await(() -> mRecorder.outcomes() > before);
    }

    @Test
    public void localVerificationConsumesAConsumableAndAcknowledgesTheRest() throws Exception {
        // Consumable with no request URL means local verification. Consumption follows the success
        // report, so it needs its own wait.
        buy(connect(true, null), signedPurchase(mApp, "ticket_1", "token-c"));
        await(() -> !BillingClient.getConsumedTokens().isEmpty());
        assertEquals("token-c", mRecorder.purchases.get(0).getPurchaseToken());
        assertEquals(Collections.singletonList("token-c"), BillingClient.getConsumedTokens());

        // The same flow on a non-consumable controller acknowledges instead, and the consumed list
        // is unchanged.
        buy(connect(false, null), signedPurchase(mApp, "ticket_1", "token-n"));
        await(() -> !BillingClient.getAcknowledgedTokens().isEmpty());
        assertEquals(2, mRecorder.purchases.size());
        assertEquals(Collections.singletonList("token-n"), BillingClient.getAcknowledgedTokens());
        assertEquals(Collections.singletonList("token-c"), BillingClient.getConsumedTokens());
    }

    @Test
    public void aBadSignatureIsDropped() throws Exception {
        String json = purchaseJson(mApp, "ticket_1", "token-bad");
        // The signature is over the JSON with a different token, so it does not match the JSON
        // delivered.
        buy(connect(true, null), new Purchase(json, sign(json.replace("token-bad", "token-other"))));
        // The store's answer holds no verified purchase: an unknown state, nothing consumed.
        assertEquals(Collections.singletonList(1007), mRecorder.errors);
        assertTrue(mRecorder.purchases.isEmpty());
        assertTrue(BillingClient.getConsumedTokens().isEmpty());
    }

    @Test
    public void serverVerificationAcceptsRejectsAndFallsBackWhenUnreachable() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getPort.
        mServer = PurchaseServer.start(0);
        InAppPurchaseController controller = connect(true, "http://127.0.0.1:" + mServer.getPort() + "/inapp");

        mServer.setAnswer(PAID);
        buy(controller, signedPurchase(mApp, "ticket_1", "token-paid"));
        assertEquals(1, mRecorder.purchases.size());
        await(() -> BillingClient.getConsumedTokens().contains("token-paid"));
        // The first request carries the purchase JSON's fields plus the builder's extra
        // parameters.
        Map<String, String> request = mServer.getRequests().get(0);
        assertEquals("ticket_1", request.get("productId"));
        assertEquals("token-paid", request.get("purchaseToken"));
        assertEquals("GPA.token-paid", request.get("orderId"));
        assertEquals(mApp.getPackageName(), request.get("packageName"));
        assertEquals("organic", request.get("channel"));

        // Unpaid (errno 5000): the server's word wins over Play's, and nothing is consumed.
        mServer.setAnswer(null);
        // This is the only failure, and the purchase count stays at 1.
        buy(controller, signedPurchase(mApp, "ticket_1", "token-unpaid"));
        assertEquals(Collections.singletonList(1007), mRecorder.errors);
        assertEquals(1, mRecorder.purchases.size());

        // No server: Play's own state decides.
        mServer.stop();
        // A new controller points at the stopped server's port, so its requests cannot connect.
        InAppPurchaseController offline = connect(true, "http://127.0.0.1:" + mServer.getPort() + "/inapp");
        // Cleared so that tearDown does not stop the server a second time.
        mServer = null;
        buy(offline, signedPurchase(mApp, "ticket_1", "token-offline"));
        assertEquals(2, mRecorder.purchases.size());
        await(() -> BillingClient.getConsumedTokens().contains("token-offline"));
        // Consumption order follows the purchases, and the unpaid token never appears.
        assertEquals(Arrays.asList("token-paid", "token-offline"), BillingClient.getConsumedTokens());
    }
}
