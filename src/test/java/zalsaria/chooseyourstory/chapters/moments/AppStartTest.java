/*
 * Starts UnityPlayerActivity from a launch intent and checks what it sends to Unity, and what it
 * does on later intents, on destruction and on an activity result. UnityPlayer.messages() holds
 * each sent message as an array whose entries 1 and 2 are the method name and its JSON payload.
 * Billing activity is counted from log lines under the BillingClient tag. setUp clears old
 * messages and runs the main looper, so start-up work posted there is done before each test.
 */
package zalsaria.chooseyourstory.chapters.moments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minenia.preff.purchase.PurchaseError;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.InAppPurchaseMgr;

/**
 * The hosted app's start and lifecycle: App from the manifest, then UnityPlayerActivity as Unity's
 * player runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages().clear();
        // ticket_cnt is empty on purpose, so the first test can show that an empty extra is left
        // out of the push message.
        Intent launch = new Intent(app, UnityPlayerActivity.class)
                .putExtra("novel_id", "12").putExtra("ticket_cnt", "").putExtra("diamond_cnt", "50");
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        idle();
    }

    @Test
    public void startInitialisesAppAndSendsThePushExtras() {
        // An empty extra is left out.
        assertEquals("{\"novel_id\":\"12\",\"diamond_cnt\":\"50\"}", lastMessage("ReceivedPushMsg"));
        // The AppsFlyer message reports an organic, first launch.
        assertEquals("{\"af_status\":\"Organic\",\"is_first_launch\":true}", lastMessage("ReceivedAppsFlyerMsg"));
    }

    @Test
    public void newIntentSendsItsPushExtras() {
        controller.newIntent(new Intent().putExtra("novel_id", "7").putExtra("ticket_cnt", "1"));
        assertEquals("{\"novel_id\":\"7\",\"ticket_cnt\":\"1\"}", lastMessage("ReceivedPushMsg"));
        controller.newIntent(new Intent());
        // An intent with no extras still sends a message, an empty object, rather than sending
        // nothing.
        assertEquals("{}", lastMessage("ReceivedPushMsg"));
    }

    @Test
    public void destroyEndsBothManagers() throws Exception {
        // Counts endConnection lines before destroying, because set-up may already have logged
        // some. Destroy must add exactly two, one for each manager.
        int ends = billingLogs("endConnection()");
        controller.pause().stop().destroy();
        assertEquals(ends + 2, billingLogs("endConnection()"));
        // A destroyed manager refuses at once.
        InAppPurchaseMgr.getInstance().buy("gems_100");
        JSONObject result = new JSONObject(lastMessage("OnBuyResult"));
        assertEquals(false, result.getBoolean("isSuccess"));
        assertEquals(PurchaseError.PurchaseErrorCode.PURCHASE_ERROR, result.getInt("code"));
    }

    /** Request code 2000 is the subscriptions' Google sign-in: a cancelled one queries nothing again. */
    @Test
    public void aCancelledSubscriptionSignInQueriesNothing() {
        int queries = billingLogs("queryPurchases(subs)");
        // Delivers a cancelled result for request code 2000 straight to the activity.
        shadowOf(controller.get()).callOnActivityResult(2000, Activity.RESULT_CANCELED, new Intent());
        // Runs the main looper so that any query posted there would have logged before the second
        // count.
        idle();
        assertEquals(queries, billingLogs("queryPurchases(subs)"));
    }

    /**
     * Counts log items under the BillingClient tag whose message starts with the prefix. Tests
     * compare the count before and after an action.
     */
    private static int billingLogs(String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingClient")) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the payload of the latest message sent to that method, or null if there is none.
     * Later matches overwrite earlier ones.
     */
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
