// Stand-in for com.facebook.FacebookException of the Facebook Android SDK: a failed SDK call.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
