/*
 * Reads string values from the application's manifest <meta-data> by key. It gives "" when the
 * value, the bundle or the package lookup is missing, so callers can pass the result straight to
 * the controller builders without null checks. Both purchase managers call it on every controller
 * build, and the state query calls it for the verify URL.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.purchase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * The purchase settings of the manifest's application <meta-data>: the verification URLs of the
 * game's purchase server and the billing public key (base64, from the Play Console; it ships
 * empty, so no purchase verifies).
 */
final class PurchaseSettings {
    private static final String TAG = "PurchaseSettings";

    static final String INAPP_VERIFY_URL = "purchase.inapp_verify_url";
    static final String SUBSCRIPTION_VERIFY_URL = "purchase.subscription_verify_url";
    static final String BILLING_PUBLIC_KEY = "purchase.billing_public_key";

    private PurchaseSettings() {
    }

    /**
     * "" when the setting is missing.
     */
    @NonNull
    static String get(Context context, String name) {
        try {
            // Without GET_META_DATA, ApplicationInfo.metaData is null and every lookup would yield
            // "".
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // getString also returns null for a value stored as another type, such as a number,
            // which then also yields "".
            String value = metaData != null ? metaData.getString(name) : null;
            return value != null ? value : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get " + name + " has error. " + e.getMessage());
            return "";
        }
    }
}
