package zalsaria.chooseyourstory.chapters.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minenia.global.android.cache.AppsCache;
import com.minenia.preff.purchase.PurchaseError;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import zalsaria.chooseyourstory.chapters.moments.plugin.ad.RewardAdManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.InAppPurchaseMgr;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.SubscriptionPurchaseMgr;

/**
 * The hosted app's start and lifecycle (jobs 1 to 4 of PLAN.md): App from the manifest, then
 * UnityPlayerActivity as Unity's player runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;
    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages().clear();
        Intent launch = new Intent(app, UnityPlayerActivity.class)
                .putExtra("novel_id", "12").putExtra("ticket_cnt", "").putExtra("diamond_cnt", "50");
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        idle();
    }

    @After
    public void tearDown() {
        // The manager outlives the test's app; a sign-in answered here must not carry over.
        SubscriptionPurchaseMgr.getInstance().setSignIn(false);
    }

    @Test
    public void startInitialisesAppAndSendsThePushExtras() {
        assertSame(app, App.getInstance());
        assertSame(app, AppsCache.sContext);
        // An empty extra is left out.
        assertEquals("{\"novel_id\":\"12\",\"diamond_cnt\":\"50\"}", lastMessage("ReceivedPushMsg"));
        assertEquals("{\"af_status\":\"Organic\",\"is_first_launch\":true}", lastMessage("ReceivedAppsFlyerMsg"));
        // The reward ads are initialised: a slot without an ad reports failure.
        RewardAdManager.getInstance().showRewardAd(1);
        idle();
        assertEquals("{\"type\":1,\"isSuccess\":false,\"isClickClose\":false,\"platform\":1}", lastMessage("OnRewardAdResult"));
    }

    @Test
    public void newIntentSendsItsPushExtras() {
        controller.newIntent(new Intent().putExtra("novel_id", "7").putExtra("ticket_cnt", "1"));
        assertEquals("{\"novel_id\":\"7\",\"ticket_cnt\":\"1\"}", lastMessage("ReceivedPushMsg"));
        controller.newIntent(new Intent());
        assertEquals("{}", lastMessage("ReceivedPushMsg"));
    }

    @Test
    public void resumeQueriesBothManagersAndDestroyEndsThem() throws Exception {
        int queries = billingLogs("queryPurchases(");
        controller.pause().resume();
        idle();
        assertEquals(queries + 2, billingLogs("queryPurchases("));

        int ends = billingLogs("endConnection()");
        controller.pause().stop().destroy();
        assertEquals(ends + 2, billingLogs("endConnection()"));
        // A destroyed manager refuses at once.
        InAppPurchaseMgr.getInstance().buy("gems_100");
        JSONObject result = new JSONObject(lastMessage("OnBuyResult"));
        assertEquals(false, result.getBoolean("isSuccess"));
        assertEquals(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR, result.getInt("code"));
    }

    @Test
    public void activityResultsGoToTheSignInTheyAnswer() {
        Activity activity = controller.get();
        // 2000: the subscriptions' Google sign-in; an account queries the subscriptions again.
        int queries = billingLogs("queryPurchases(subs)");
        shadowOf(activity).callOnActivityResult(2000, Activity.RESULT_CANCELED, new Intent());
        idle();
        assertEquals(queries, billingLogs("queryPurchases(subs)"));
        shadowOf(activity).callOnActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra("email", "a@example.com"));
        idle();
        assertEquals(queries + 1, billingLogs("queryPurchases(subs)"));

        // 1000: the Google login; any other code: the Facebook login.
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("id", "1").putExtra("email", "a@example.com"));
        assertEquals("{\"type\":1,\"id\":\"1\",\"email\":\"a@example.com\"}", lastMessage("OnLoginSuccess"));
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("token", "t"));
        assertEquals("{\"type\":2,\"id\":\"2\",\"token\":\"t\"}", lastMessage("OnLoginSuccess"));
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_CANCELED, null);
        assertEquals("{\"type\":2}", lastMessage("OnLoginFail"));
    }

    private static int billingLogs(String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    private static String lastMessage(String method) {
        String message = null;
        for (String[] sent : UnityPlayer.messages()) {
            if (sent[1].equals(method)) {
                message = sent[2];
            }
        }
        return message;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
