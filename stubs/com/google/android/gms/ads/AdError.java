// Stand-in for com.google.android.gms.ads.AdError of the Google Mobile Ads SDK 19.x: why an ad
// failed, as code, message and domain.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, it has no getters; only toString shows the fields.
 */
public class AdError {

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    @Override
    public String toString() {
        return "{ Code: " + mCode + ", Message: " + mMessage + ", Domain: " + mDomain + " }";
    }
}
