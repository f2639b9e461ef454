// Stand-in for com.google.android.gms.common.GoogleApiAvailability of Google Play services:
// services are available (SUCCESS) unless a test's own call says otherwise. The error dialog is
// logged under the tag "GoogleApiAvailability", not shown.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();
    private static volatile int sAvailability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return sAvailability;
    }

    /**
     * Any code but SUCCESS counts as resolvable here; the library counts only some codes, such as
     * SERVICE_MISSING.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * Always true, even for SUCCESS.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        Log.i(TAG, "showErrorDialogFragment() errorCode = " + errorCode + " ,requestCode = " + requestCode);
        return true;
    }

    /**
     * Test hook, not in the real library: the code that isGooglePlayServicesAvailable answers.
     */
    public static void setAvailability(int connectionResult) {
        sAvailability = connectionResult;
    }
}
