/*
 * Hooks the game activity's lifecycle to native services. On create it forwards any
 * push-notification extras to Unity, then initializes the account, push, purchase and reward-ad
 * singletons; a new intent repeats only the push forwarding. Resume re-queries both purchase
 * managers and destroy tears them down, so these calls rely on the init done in onCreate, which
 * Android runs before onResume. Activity results are routed by request code to the subscription
 * sign-in flow, the Google account manager, or for any other code the Facebook account manager.
 */
package zalsaria.chooseyourstory.chapters.moments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerActivityCallback;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;
import zalsaria.chooseyourstory.chapters.moments.plugin.account.FacebookAccountManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.account.GoogleAccountManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.ad.RewardAdManager;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.InAppPurchaseMgr;
import zalsaria.chooseyourstory.chapters.moments.plugin.purchase.SubscriptionPurchaseMgr;
import zalsaria.chooseyourstory.chapters.moments.plugin.push.PushHandler;

import org.json.JSONObject;

public class MyUnityPlayerActivityCallback extends UnityPlayerActivityCallback {

    private static final String TAG = "UnityPlayerActivity";

    @Override
    public void onCreate(UnityPlayerActivity ac, Bundle savedInstanceState) {
        super.onCreate(ac, savedInstanceState);

        // Each extra is null when absent; onReceivedPushMsg drops null and empty values.
        String novel_id = ac.getIntent().getStringExtra("novel_id");
        String ticket_cnt = ac.getIntent().getStringExtra("ticket_cnt");
        String diamond_cnt = ac.getIntent().getStringExtra("diamond_cnt");
        Log.d(TAG, "onCreate: push novel id: " + novel_id);
        Log.d(TAG, "onCreate: push ticket cnt: " + ticket_cnt);
        Log.d(TAG, "onCreate: push diamond cnt: " + diamond_cnt);

        // Sent unconditionally, so a normal launch with no extras still sends "{}" to Unity.
        onReceivedPushMsg(novel_id, ticket_cnt, diamond_cnt);

        FacebookAccountManager.getInstance().init(ac);
        GoogleAccountManager.getInstance().init(ac);

        // The push handler gets the application object from App rather than the activity.
        PushHandler.getInstance().init(App.getInstance());

        SubscriptionPurchaseMgr.getInstance().init(ac);
        InAppPurchaseMgr.getInstance().init(ac);
        RewardAdManager.getInstance().init(ac);

    }

    @Override
    public void onNewIntent(UnityPlayerActivity ac, Intent intent) {
        super.onNewIntent(ac, intent);

        // Reads the new intent passed in, not ac.getIntent(), which this method leaves unchanged.
        String novel_id = intent.getStringExtra("novel_id");
        String ticket_cnt = intent.getStringExtra("ticket_cnt");
        String diamond_cnt = intent.getStringExtra("diamond_cnt");
        Log.d(TAG, "onNewIntent: push novel id: " + novel_id);
        Log.d(TAG, "onNewIntent: push ticket cnt: " + ticket_cnt);
        Log.d(TAG, "onNewIntent: push diamond cnt: " + diamond_cnt);

        onReceivedPushMsg(novel_id, ticket_cnt, diamond_cnt);
    }

    @Override
    public void onActivityResult(UnityPlayerActivity ac, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(ac, requestCode, resultCode, data);

        // The subscription code is checked first, so if it ever equals
        // GoogleAccountManager.RC_SIGN_IN the account-manager branch is never reached.
        if (requestCode == SubscriptionPurchaseMgr.RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the catch
                // below only prints it, leaving the signed-in flag untouched.
                GoogleSignInAccount account =
                        task.getResult(ApiException.class);
                // Only an account with a non-empty email marks the subscription manager signed in
                // and triggers a purchase query.
                if (!TextUtils.isEmpty(account.getEmail())) {
                    SubscriptionPurchaseMgr.getInstance().setSignIn(true);
                    SubscriptionPurchaseMgr.getInstance().queryPurchases();
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else if (requestCode == GoogleAccountManager.RC_SIGN_IN) {
            GoogleAccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else {
            // Every other request code, including ones unrelated to login, goes to the Facebook
            // manager.
            FacebookAccountManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onResume(UnityPlayerActivity ac) {
        super.onResume(ac);

        // Runs on every resume, including the first one right after onCreate, so purchase state is
        // fetched again each time the activity returns to the foreground.
        SubscriptionPurchaseMgr.getInstance().queryPurchases();
        InAppPurchaseMgr.getInstance().queryPurchases();
    }

    @Override
    public void onDestroy(UnityPlayerActivity ac) {
        super.onDestroy(ac);

        // Only the two purchase managers are torn down; the account, push and ad managers set up
        // in onCreate are left as they are.
        SubscriptionPurchaseMgr.getInstance().destroy();
        InAppPurchaseMgr.getInstance().destroy();
    }

    /**
     * Builds a JSON object with only the non-null, non-empty extras, all as strings, and sends it
     * to Unity; e.g. novel_id "12" with no counts gives {"novel_id":"12"}.
     */
    private void onReceivedPushMsg(String novel_id, String ticket_cnt, String diamond_cnt) {
        try {
            JSONObject msg = new JSONObject();
            if (novel_id != null && !novel_id.isEmpty()) {
                msg.put("novel_id", novel_id);
            }

            if (ticket_cnt != null && !ticket_cnt.isEmpty()) {
                msg.put("ticket_cnt", ticket_cnt);
            }

            if (diamond_cnt != null && !diamond_cnt.isEmpty()) {
                msg.put("diamond_cnt", diamond_cnt);
            }

            UnityMethodChannel.receivedPushMsg(msg.toString());
        } catch (Exception e) {
            // Any failure, including one from the Unity send, is only logged, and that push
            // payload is not retried.
            Log.e(TAG, "onReceivedPushMsg has error. " + e.getMessage());
        }
    }

}
