/*
 * Drives in-app purchases and subscriptions through the channel under App. The app's manifest
 * meta-data is pointed at the test key and a local PurchaseServer. Every outcome reaches Unity as
 * a message, and result waits for a new message to a given method and parses its JSON.
 * BillingClient's queued and owned purchases and its consumed tokens set up and observe the
 * billing side, and the server's recorded requests show what was sent for verification. tearDown
 * destroys the activity before stopping the server.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.purchase;

import static com.minenia.preff.purchase.PurchaseTestSupport.await;
import static com.minenia.preff.purchase.PurchaseTestSupport.publicKey;
import static com.minenia.preff.purchase.PurchaseTestSupport.signedPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.minenia.preff.purchase.PurchaseTestSupport;
import com.minenia.preff.purchase.subscription.SubscriptionPurchaseManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.AndroidMethodChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import purchaseserver.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PurchaseMgrTest {

    private final AndroidMethodChannel mChannel = new AndroidMethodChannel();
    private App mApp;
    private PurchaseServer mServer;
    private ActivityController<UnityPlayerActivity> mController;
    private UnityPlayerActivity mActivity;

    /** The test's own key and purchase server take the place of the shipped settings. */
    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        PurchaseTestSupport.reset(mApp);
        mServer = PurchaseServer.start(0);
        // The meta-data is edited in place before the activity is built, so settings read at
        // start-up see the test key and URLs.
        Bundle settings = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData;
        settings.putString(PurchaseSettings.BILLING_PUBLIC_KEY, publicKey());
        settings.putString(PurchaseSettings.INAPP_VERIFY_URL, "http://127.0.0.1:" + mServer.getPort() + "/inapp");
        settings.putString(PurchaseSettings.SUBSCRIPTION_VERIFY_URL, "http://127.0.0.1:" + mServer.getPort() + "/subscription");
        UnityPlayer.messages().clear();
        mController = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        mActivity = mController.get();
        await(() -> true);
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mServer.stop();
    }

    /** Makes the call, waits for its message to that method and reads its JSON. */
    private static JSONObject result(String method, Runnable call) throws Exception {
        // Counting first means an older message to the same method is not taken as this call's
        // result.
        int seen = count(method);
        call.run();
        await(() -> count(method) > seen);
        // Keeps the latest matching message, which is the one this call produced.
        String[] last = null;
        for (String[] message : UnityPlayer.messages()) {
            if (message[1].equals(method)) {
                last = message;
            }
        }
        return new JSONObject(last[2]);
    }

    private static int count(String method) {
        int count = 0;
        for (String[] message : UnityPlayer.messages()) {
            count += message[1].equals(method) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void payEndsInOnBuyResult() throws Exception {
        // With no purchase queued, the flow ends USER_CANCELED and the result still names the
        // product.
        JSONObject unpaid = result("OnBuyResult", () -> mChannel.pay("ticket_1"));
        assertFalse(unpaid.getBoolean("isSuccess"));
        assertEquals("ticket_1", unpaid.getString("productId"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, unpaid.getInt("code"));

        mServer.setAnswer("{\"errno\":0,\"errmsg\":\"success\",\"data\":{\"purchaseState\":0,\"acknowledgementState\":0}}");
        // The next purchase flow returns this queued purchase, signed with the test key.
        BillingClient.queuePurchase(signedPurchase(mApp, "diamond_1", "token-d"));
        JSONObject paid = result("OnBuyResult", () -> mChannel.pay("diamond_1"));
        assertTrue(paid.getBoolean("isSuccess"));
        assertEquals("GPA.token-d", paid.getString("orderId"));
        // Consumption is awaited separately because it may finish after OnBuyResult is sent.
        await(() -> BillingClient.getConsumedTokens().contains("token-d"));
        // The channel value organic goes to the server with the verification request.
        assertEquals("organic", mServer.getRequests().get(0).get("channel"));
    }

    /** On resume an owned product is finished only once the server verifies it. */
    @Test
    public void resumeFinishesOwnedProductsAndQueriesTheSubscription() throws Exception {
        // An owned in-app purchase is verified on resume, but under the server's default answer it
        // is not consumed and sends no OnBuyResult.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, signedPurchase(mApp, "gems_900", "token-owned"));
        mController.pause().resume();
        await(() -> requests("token-owned") == 1);
        assertTrue(BillingClient.getConsumedTokens().isEmpty());

        BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, signedPurchase(mApp, "vip_month", "token-vip"));
        mServer.setAnswer("{\"errno\":0,\"errmsg\":\"success\",\"data\":{\"is_valid\":true,\"expire_time\":0,"
                + "\"extra\":{\"autoRenewing\":true}}}");
        // A second resume, with a valid answer set, finishes the purchase: one OnBuyResult, a
        // second request for the token, and a consume.
        JSONObject finished = result("OnBuyResult", () -> mController.pause().resume());
        assertTrue(finished.getBoolean("isSuccess"));
        assertEquals("token-owned", finished.getString("purchaseToken"));
        assertEquals(1, count("OnBuyResult"));
        assertEquals(2, requests("token-owned"));
        assertEquals("[token-owned]", BillingClient.getConsumedTokens().toString());
        // The subscription query from the same resume may end after the buy result, so VIP status
        // is awaited.
        await(() -> SubscriptionPurchaseManager.get().isSubscriptionVipUser());

        // Querying by orderId sends another request for token-vip, the second for that token.
        JSONObject state = result("OnSubscriptionResult", () -> mChannel.querySubscriptionState("GPA.token-vip"));
        assertEquals("query", state.getString("action"));
        assertTrue(state.getBoolean("isValid") && state.getBoolean("autoRenewing"));
        assertEquals(2, requests("token-vip"));
    }

    private long requests(String purchaseToken) {
        // Counts recorded requests whose purchaseToken field equals the given token.
        return mServer.getRequests().stream().filter(r -> purchaseToken.equals(r.get("purchaseToken"))).count();
    }

    @Test
    public void subscribeAndRestoreEndInOnSubscriptionResult() throws Exception {
        // subscriptionBuild is called before subscribe, and the await after it lets its set-up
        // finish.
        mChannel.subscriptionBuild("vip_month");
        await(() -> true);
        JSONObject canceled = result("OnSubscriptionResult", () -> mChannel.subscribe("vip_month"));
        assertEquals("subscribe", canceled.getString("action"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, canceled.getInt("code"));

        // A restore for orderId GPA.none ends with code 1009.
        JSONObject restore = result("OnSubscriptionResult", () -> mChannel.restoreSubscribe("GPA.none"));
        assertEquals("restore", restore.getString("action"));
        assertEquals(1009, restore.getInt("code"));
    }

    /** 1003 starts the Google sign-in; its answer (request code 2000) queries again. */
    @Test
    public void noPlayAccountStartsTheSignIn() throws Exception {
        // With billing setup failing, subscribe answers 1003 and starts the sign-in with request
        // code 2000.
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        mChannel.subscriptionBuild("vip_month");
        await(() -> true);
        assertEquals(1003, result("OnSubscriptionResult", () -> mChannel.subscribe("vip_month")).getInt("code"));
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(2000, signIn.requestCode);

        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        // Setup is made to succeed before the sign-in answer arrives, so the query it triggers
        // works. The next subscribe then reaches the purchase flow and ends USER_CANCELED.
        shadowOf(mActivity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("email", "a@b.c"));
        await(() -> true);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result("OnSubscriptionResult", () -> mChannel.subscribe("vip_month")).getInt("code"));
    }
}
