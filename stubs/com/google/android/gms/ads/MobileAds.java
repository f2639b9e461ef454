// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK 19.x: starting the
// SDK, which here has no mediation adapters to report.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    /**
     * The listener hears on the main thread that the start is done.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The adapter map is always empty; the SDK lists each adapter's state.
        final InitializationStatus status = Collections::emptyMap;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
