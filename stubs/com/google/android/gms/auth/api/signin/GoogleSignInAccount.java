// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
// (play-services-auth): the signed-in account's email, id and id token.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

/**
 * Lacks the library's display name, photo and server auth code getters.
 */
public class GoogleSignInAccount {

    private final String mEmail;
    private final String mId;
    private final String mIdToken;

    GoogleSignInAccount(String email, String id, String idToken) {
        mEmail = email;
        mId = id;
        mIdToken = idToken;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @Nullable
    public String getIdToken() {
        return mIdToken;
    }
}
