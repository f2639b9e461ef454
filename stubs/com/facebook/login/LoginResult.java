// Stand-in for com.facebook.login.LoginResult of the Facebook Android SDK: a successful login.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Only the token, no permission sets.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
