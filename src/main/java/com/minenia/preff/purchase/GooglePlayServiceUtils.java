/*
 * Static helpers that check Google Play services availability, optionally showing the resolution
 * dialog, start Google sign-in with the email scope, and detect whether the Play Store app can be
 * opened. Each method returns false for a null context or activity.
 */
package com.minenia.preff.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class GooglePlayServiceUtils {

    /**
     * True only when the availability check returns SUCCESS; any other status, including updates
     * needed, is false.
     */
    public static boolean isGooglePlayServicesAvailable(@NonNull Context context) {
        if (context == null) {
            return false;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * requestCode is the error dialog's request code. The dialog appears only for
     * user-resolvable errors, and false is returned either way.
     */
    public static boolean isGooglePlayServicesAvailable(@NonNull Activity activity, int requestCode) {
        if (activity == null) {
            return false;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int code = googleAPI.isGooglePlayServicesAvailable(activity);

        // Any non-SUCCESS code returns false; the dialog only adds a chance for the user to fix
        // it, and the result comes back later through the activity.
        if (code != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(code)) {
                googleAPI.showErrorDialogFragment(activity, code, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Requests the email scope. The result comes back to the activity's onActivityResult under
     * requestCode. Any exception is printed and reported as false.
     */
    public static boolean startGoogleSignIn(@NonNull Activity activity, int requestCode) {
        if (activity == null) {
            return false;
        }

        try {

            // DEFAULT_SIGN_IN plus requestEmail means the returned account carries the email
            // address.
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
            Intent signInIntent = googleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, requestCode);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 本地验证 Google Play是否存在(within别的app)
     */

    public static boolean isGooglePlayExist(Context context) {
        if (context == null) {
            return false;
        }
        // Two Play Store activity components, each written as package/class.
        String[] marketIds = new String[]{
                "com.android.vending/com.google.android.finsky.FinskyApp",
                "com.android.vending/com.android.vending.AssetBrowserActivity",
        };
        boolean canOpen = false;
        for (String componentName : marketIds) {
            // Entries with no slash or nothing after it are skipped.
            int slash = componentName.indexOf('/');
            if (slash >= 0 && slash + 1 < componentName.length()) {
                String pkg = componentName.substring(0, slash);
                String cls = componentName.substring(slash + 1);
                // Supports the short form where the class starts with '.', e.g. "pkg/.Main"
                // becomes class "pkg.Main".
                if (cls.length() > 0 && cls.charAt(0) == '.') {
                    cls = pkg + cls;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(pkg, cls);
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
                // Any one component that resolves is enough; the loop still checks the rest
                // without changing the result.
                if (!ris.isEmpty()) {
                    canOpen = true;
                }
            }
        }
        return canOpen;
    }

}
