/*
 * Singleton that wraps the Facebook LoginManager. init stores the activity and registers a
 * callback that turns the SDK's success, cancel and error into UnityMethodChannel calls. login
 * asks for the public_profile and email permissions on the UI thread. onActivityResult hands the
 * login screen's result back to the SDK so that the callback fires. init must run before login, or
 * login fails at once.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.account;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

import java.util.Arrays;

/**
 * Facebook login through the SDK's LoginManager. The SDK picks the request code of its login
 * screen; every activity result the other managers do not take is passed to the SDK here.
 */
public class FacebookAccountManager {
    private static final String TAG = "FacebookAccountManager";

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static FacebookAccountManager instance = null;

    public static FacebookAccountManager getInstance() {
        if (instance == null) {
            instance = new FacebookAccountManager();
        }
        return instance;
    }

    private Activity activity;
    private CallbackManager callbackManager;

    private FacebookAccountManager() {
    }

    /**
     * Each call registers the login callback with a new CallbackManager.
     */
    public void init(Activity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // The email slot is null, so it drops out of the JSON. The id is the Facebook user
                // id and the token is the access token string.
                UnityMethodChannel.onLoginSuccess(new Account(Account.TYPE_FACEBOOK, accessToken.getUserId(),
                        null, accessToken.getToken()));
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook login canceled");
                UnityMethodChannel.onLoginFail(Account.TYPE_FACEBOOK);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login failed: " + error.getMessage());
                UnityMethodChannel.onLoginFail(Account.TYPE_FACEBOOK);
            }
        });
    }

    public void login() {
        if (activity == null) {
            Log.e(TAG, "login failed, activity=null");
            UnityMethodChannel.onLoginFail(Account.TYPE_FACEBOOK);
            return;
        }
        // runOnUiThread runs the lambda at once when already on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread(() ->
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email")));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before init there is no CallbackManager, so results are dropped.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
