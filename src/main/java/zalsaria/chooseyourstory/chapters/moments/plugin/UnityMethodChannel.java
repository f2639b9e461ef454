/*
 * Sends results and events from native code to the Unity scene. Each public method picks a fixed
 * Unity method name and passes a string payload through sendMessage, which always targets the game
 * object named "Main". Callers build the JSON payloads, except for login results: success
 * serializes the Account and failure builds {"type":n} here.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin;

import android.util.Log;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import zalsaria.chooseyourstory.chapters.moments.plugin.account.Account;

import org.json.JSONObject;

public final class UnityMethodChannel {
    private static final String TAG = "UnityMethodChannel";

    private static void sendMessage(String method, String msg) {
        Log.d(TAG, "sendMessage method: " + method + ", msg: " + msg);
        // The scene must hold an object named "Main" with a method of exactly this name that takes
        // one string argument.
        UnityPlayer.UnitySendMessage("Main", method, msg);
    }

    public static void onBuyResult(String msg) {
        sendMessage("OnBuyResult", msg);
    }

    public static void onRewardAdResult(String msg) {
        sendMessage("OnRewardAdResult", msg);
    }

    public static void onEarnedReward(String msg) {
        sendMessage("OnEarnedReward", msg);
    }

    public static void receivedDeviceToken(String msg) {
        sendMessage("ReceivedDeviceToken", msg);
    }

    public static void receivedPushMsg(String msg) {
        sendMessage("ReceivedPushMsg", msg);
    }

    public static void receivedAppsFlyerMsg(String msg) {
        sendMessage("ReceivedAppsFlyerMsg", msg);
    }

    public static void onLoginSuccess(@NonNull Account account) {
        // The caller must pass a non-null account, since toJsonString is called on it directly.
        sendMessage("OnLoginSuccess", account.toJsonString());
    }

    public static void onLoginFail(int accountType) {
        // A put failure is only printed and OnLoginFail is still sent; account type 2 gives
        // {"type":2}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", accountType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendMessage("OnLoginFail", jsonObject.toString());
    }

    public static void onSubscriptionResult(String msg) {
        sendMessage("OnSubscriptionResult", msg);
    }
}
