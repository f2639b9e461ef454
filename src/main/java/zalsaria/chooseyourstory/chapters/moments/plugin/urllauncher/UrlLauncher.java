/*
 * Starts ACTION_VIEW intents for links from a given context, each with FLAG_ACTIVITY_NEW_TASK so a
 * context that is not an Activity works; openWithStore tries the Google Play package first and
 * falls back to openUrl.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.urllauncher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links from Unity in other apps.
 */
public final class UrlLauncher {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    private UrlLauncher() {
    }

    /**
     * Opens a store link (such as https://play.google.com/store/apps/details?id=...) in the Google
     * Play app; without it, in the browser as openUrl does.
     */
    public static void openWithStore(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Pinning the package makes the store app the only candidate; resolveActivity below
        // returns null when that app is missing or cannot view this URI, and that null picks the
        // browser fallback.
        intent.setPackage(GOOGLE_PLAY_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            openUrl(context, url);
        }
    }

    /**
     * Opens the link in whatever app views it, usually the browser.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
