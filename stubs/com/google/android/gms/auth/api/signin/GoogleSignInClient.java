// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Play services
// (play-services-auth): gives the sign-in Intent, which the caller starts with its own request
// code; the answer comes back to the caller's onActivityResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

/**
 * Unlike the library, there is no signOut, revokeAccess or silentSignIn.
 */
public class GoogleSignInClient {

    private static final String TAG = "GoogleSignInClient";

    /**
     * The action of the sign-in Intent.
     */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Log.i(TAG, "getSignInIntent() requestEmail = " + mOptions.requestEmail);
        return new Intent(ACTION_SIGN_IN).putExtra("requestEmail", mOptions.requestEmail);
    }
}
