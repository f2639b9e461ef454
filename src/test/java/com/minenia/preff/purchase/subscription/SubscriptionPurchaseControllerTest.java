/*
 * Tests the subscription path against a local PurchaseServer: restoring from purchase history,
 * querying state through SubscriptionRequestController, and the rule SubscriptionPurchaseManager
 * uses to decide VIP status. Each test starts from a reset PurchaseTestSupport state and an
 * emptied stored server answer, so nothing from an earlier test feeds a query. The server records
 * every request it receives, and setAnswer chooses its reply. Results that arrive on other threads
 * are polled for with await.
 */
package com.minenia.preff.purchase.subscription;

import static com.minenia.preff.purchase.PurchaseTestSupport.await;
import static com.minenia.preff.purchase.PurchaseTestSupport.publicKey;
import static com.minenia.preff.purchase.PurchaseTestSupport.sign;
import static com.minenia.preff.purchase.PurchaseTestSupport.signedPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.minenia.global.android.network.error.HttpError;
import com.minenia.preff.purchase.PurchaseTestSupport;
import com.minenia.preff.purchase.PurchaseTestSupport.Recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import purchaseserver.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseControllerTest {

    /**
     * A success reply with is_valid true, expire_time 0, autoRenewing true and gpState 2 under
     * "sensors". Because autoRenewing is true, the VIP rule counts it whatever the expiry.
     */
    private static final String VALID = "{\"errno\":0,\"errmsg\":\"success\",\"data\":{\"is_valid\":true,"
            + "\"expire_time\":0,\"extra\":{\"paymentState\":1,\"autoRenewing\":true},\"sensors\":{\"gpState\":2}}}";

    private Application mApp;
    private PurchaseServer mServer;
    private String mUrl;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        PurchaseTestSupport.reset(mApp);
        // Empties the stored server answer, so a query with no purchase has no orderId to fall
        // back on and is refused at once.
        SubsSPUtils.putString(mApp, "key_subscription_purchase_server_info", "");
        // Port 0 lets the server take any free port, so the URL can only be built after start,
        // from getPort.
        mServer = PurchaseServer.start(0);
        mUrl = "http://127.0.0.1:" + mServer.getPort() + "/subscription";
    }

    @After
    public void tearDown() {
        // Stops the server after every test, so each test's server and its recorded requests stand
        // alone.
        mServer.stop();
    }

    /**
     * Builds a controller for the single SKU vip_month that verifies with the test key, starts a
     * restore, and returns once the recorder holds at least one outcome. The caller then reads the
     * recorder's errors and restored count.
     */
    private Recorder restore() throws Exception {
        Recorder recorder = new Recorder();
        SubscriptionPurchaseController controller = SubscriptionPurchaseController.newBuilder(mApp)
                .authenticateKey(publicKey()).setRequestUrl(mUrl)
                .setSubSkuList(Collections.singletonList("vip_month")).build();
        controller.startRestoreSubscription(mApp, recorder);
        await(() -> recorder.outcomes() > 0);
        return recorder;
    }

    /**
     * Signs the record with the test key so the controller's signature check accepts it, then
     * files it as a SUBS history record. The orderId is "GPA." plus the token, so token-month
     * gives GPA.token-month, the value the restore test later finds in a server request.
     */
    private static void addHistory(String sku, String token) throws Exception {
        String json = new JSONObject().put("productId", sku).put("purchaseTime", 1000)
                .put("purchaseToken", token).put("orderId", "GPA." + token).toString();
        BillingClient.addPurchaseHistoryRecord(BillingClient.SkuType.SUBS, new PurchaseHistoryRecord(json, sign(json)));
    }

    @Test
    public void restoreEndsInSuccessOrInWhyNot() throws Exception {
        // History of another product only.
        addHistory("vip_week", "token-week");
        // The only history record is for vip_week, which the vip_month controller does not match,
        // so the one outcome is error 1010.
        assertEquals(Collections.singletonList(1010), restore().errors);

        // The server says the latest record of this product is unpaid, then valid.
        addHistory("vip_month", "token-month");
        // A vip_month record now exists, but the server has no answer set yet, and the restore
        // again ends in 1010.
        assertEquals(Collections.singletonList(1010), restore().errors);
        mServer.setAnswer(VALID);
        Recorder restored = restore();
        assertEquals(1, restored.restored);
        assertTrue(restored.errors.isEmpty());
        // The second recorded request carries the orderId that addHistory built from token-month.
        assertEquals("GPA.token-month", mServer.getRequests().get(1).get("orderId"));
        // The valid answer also updates the shared manager, so VIP status holds after the restore.
        assertTrue(SubscriptionPurchaseManager.get().isSubscriptionVipUser());
    }

    @Test
    public void stateQueryByServer() throws Exception {
        // Successes and HttpErrors go into one list in arrival order, so each index identifies the
        // call that produced it.
        final List<Object> answers = new ArrayList<>();
        SubscriptionRequestController.SubscriptionQueryStateListener listener =
                new SubscriptionRequestController.SubscriptionQueryStateListener() {
                    @Override
                    public void onQuerySuccess(SubscriptionResponse serverResponse) {
                        answers.add(serverResponse);
                    }

                    @Override
                    public void onQueryFailed(HttpError error) {
                        answers.add(error);
                    }
                };
        // No URL, and no purchase with nothing stored: refused at once.
        SubscriptionRequestController.querySubscriptionStateByServer("", null, null, listener);
        // Both refused calls answer before returning, which is why the size check below needs no
        // await.
        SubscriptionRequestController.querySubscriptionStateByServer(mUrl, null, null, listener);
        assertEquals(2, answers.size());
        assertTrue(answers.get(1) instanceof HttpError);

        // A success (reported as PurchaseMgrTest checks) sends the caller's params, reads gpState
        // from "sensors", makes a VIP and stores the answer.
        mServer.setAnswer(VALID);
        // Sends UUID as a caller parameter with a signed purchase. The checks then show the server
        // received UUID and that gpState 2 came back from "sensors".
        SubscriptionRequestController.querySubscriptionStateByServer(mUrl,
                Collections.singletonMap("UUID", "u-1"), signedPurchase(mApp, "vip_month", "token-1"), listener);
        await(() -> answers.size() == 3);
        assertEquals(2, ((SubscriptionResponse) answers.get(2)).gpState);
        assertEquals("u-1", mServer.getRequests().get(0).get("UUID"));
        assertTrue(SubscriptionPurchaseManager.get().isSubscriptionVipUser());

        // Without a purchase the stored answer names the order; the server now says unpaid.
        mServer.setAnswer(null);
        // This call has no purchase, so the orderId is taken from the answer stored by the success
        // above. With the server's answer cleared, the result is an HttpError with code 5000.
        SubscriptionRequestController.querySubscriptionStateByServer(mUrl, null, null, listener);
        await(() -> answers.size() == 4);
        assertEquals(5000, ((HttpError) answers.get(3)).getCode());
        // GPA.token-1 in this request proves that the success at the earlier call stored its
        // answer.
        assertEquals("GPA.token-1", mServer.getRequests().get(1).get("orderId"));
    }

    @Test
    public void vipRule() {
        SubscriptionPurchaseManager manager = SubscriptionPurchaseManager.get();
        // Expiry is passed in seconds, so the current time in milliseconds is divided by 1000.
        long nowSeconds = System.currentTimeMillis() / 1000;
        // With the second argument false the user is not VIP, even though the expiry is an hour
        // away and the fourth argument is true.
        manager.updateSubscriptionState(2, false, nowSeconds + 3600, true, 2);
        assertFalse(manager.isSubscriptionVipUser());
        // Auto-renewing, or known only from Play (local), counts whatever the expiry.
        manager.updateSubscriptionState(2, true, 0, true, 2);
        assertTrue(manager.isSubscriptionVipUser());
        // A first argument of 1 gives VIP even with an expiry of -1 and the fourth argument false.
        manager.updateSubscriptionState(1, true, -1, false, 2);
        assertTrue(manager.isSubscriptionVipUser());
        // Otherwise the server's expiry (seconds) decides.
        manager.updateSubscriptionState(2, true, nowSeconds + 3600, false, 2);
        assertTrue(manager.isSubscriptionVipUser());
        // With every other argument as in the case above, an expiry an hour in the past turns VIP
        // off.
        manager.updateSubscriptionState(2, true, nowSeconds - 3600, false, 2);
        assertFalse(manager.isSubscriptionVipUser());
    }
}
