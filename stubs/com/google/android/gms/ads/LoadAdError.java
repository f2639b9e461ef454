// Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK 19.x: why an ad
// failed to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
