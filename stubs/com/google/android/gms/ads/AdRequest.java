// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK 19.x: the
// targeting of one ad request, of which the app sets nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * The Builder has no targeting setters.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
