// Stand-in for com.facebook.AccessToken of the Facebook Android SDK: the logged-in user's id and
// access token.
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;

    /**
     * This takes only a token and a user id, unlike the SDK's constructor, which also needs an
     * application id and permissions.
     */
    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
