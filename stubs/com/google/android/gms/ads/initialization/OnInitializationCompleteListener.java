// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of the
// Google Mobile Ads SDK 19.x: hears that MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
