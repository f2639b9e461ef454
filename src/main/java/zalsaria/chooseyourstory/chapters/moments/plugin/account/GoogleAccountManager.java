/*
 * Singleton that drives Google sign-in. init keeps the activity, and login starts the sign-in
 * screen on the UI thread through GooglePlayServiceUtils. onActivityResult, which the activity
 * must forward, reads the signed-in account from the result Intent and reports it to Unity. A
 * failure at any step becomes onLoginFail with the Google type.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.account;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.minenia.preff.purchase.GooglePlayServiceUtils;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

/**
 * Google login: the sign-in screen is started for request code 1000, and its answer, passed in by
 * onActivityResult, goes to Unity as an Account or as a failed login.
 */
public class GoogleAccountManager {
    private static final String TAG = "GoogleAccountManager";

    /**
     * onActivityResult ignores every other request code, so this value must not clash with the
     * codes other screens use.
     */
    public static final int RC_SIGN_IN = 1000;

    private static GoogleAccountManager instance = null;

    public static GoogleAccountManager getInstance() {
        if (instance == null) {
            instance = new GoogleAccountManager();
        }
        return instance;
    }

    private Activity activity;

    private GoogleAccountManager() {
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fails at once when there is no activity or the sign-in screen cannot be started.
     */
    public void login() {
        if (activity == null) {
            Log.e(TAG, "login failed, activity=null");
            UnityMethodChannel.onLoginFail(Account.TYPE_GOOGLE);
            return;
        }
        activity.runOnUiThread(() -> {
            // A false result means the screen was not started, so no activity result will come
            // back and the failure has to be reported here.
            if (!GooglePlayServiceUtils.startGoogleSignIn(activity, RC_SIGN_IN)) {
                UnityMethodChannel.onLoginFail(Account.TYPE_GOOGLE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException for a cancelled or failed sign-in. On success, the id,
            // email and ID token may each be null, and a null value is left out of the JSON.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            UnityMethodChannel.onLoginSuccess(new Account(Account.TYPE_GOOGLE, account.getId(),
                    account.getEmail(), account.getIdToken()));
        } catch (ApiException e) {
            Log.e(TAG, "Google login failed, statusCode=" + e.getStatusCode());
            UnityMethodChannel.onLoginFail(Account.TYPE_GOOGLE);
        }
    }
}
