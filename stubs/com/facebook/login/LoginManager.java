// Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK (facebook-login). The
// login Intent goes out under the SDK's login request code, 64206. The answer is read from the
// result Intent's extras: "id" (the user id) or "token" (the access token) makes a logged-in
// account; neither (or no Intent) is a canceled login. What it is given is logged under the tag
// "LoginManager".
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    /**
     * A CallbackManager of another class fails the cast with a ClassCastException here; the SDK
     * throws a FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String token = data != null ? data.getStringExtra("token") : null;
                        String userId = data != null ? data.getStringExtra("id") : null;
                        // The result code is ignored and only the extras decide; the SDK also
                        // counts RESULT_CANCELED without data as a cancel.
                        if (token == null && userId == null) {
                            Log.i(TAG, "login canceled");
                            callback.onCancel();
                        } else {
                            Log.i(TAG, "logged in, user id = " + userId);
                            callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
                        }
                        return true;
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions() permissions = " + permissions);
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }
}
