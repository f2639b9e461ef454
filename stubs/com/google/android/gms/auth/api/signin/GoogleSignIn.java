// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Play services
// (play-services-auth). The sign-in answer is read from the result Intent's extras "email", "id"
// and "token": any of them makes a signed-in account; none (or no Intent) is a canceled sign-in,
// an ApiException with status 12501.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Unlike the library, there is no getLastSignedInAccount, so a sign-in is not kept for later
 * calls.
 */
public final class GoogleSignIn {

    private static final String TAG = "GoogleSignIn";

    /**
     * The status code of a sign-in the user canceled.
     */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * activity is not used.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        String id = data != null ? data.getStringExtra("id") : null;
        String token = data != null ? data.getStringExtra("token") : null;
        if (email == null && id == null && token == null) {
            Log.i(TAG, "getSignedInAccountFromIntent() sign-in canceled");
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "sign-in canceled"));
        }
        Log.i(TAG, "getSignedInAccountFromIntent() email = " + email + " ,id = " + id);
        return Task.forResult(new GoogleSignInAccount(email, id, token));
    }
}
