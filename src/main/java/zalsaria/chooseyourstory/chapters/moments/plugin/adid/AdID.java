/*
 * Returns an advertising ID from a two-level cache. It checks a static field for the current
 * process first, then the "gaid" key in SPKit storage, and only when both are empty queries
 * AdvertisingIdClient. A fetched ID is written back to SPKit, so later launches skip the query.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.adid;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.sp.SPKit;

public final class AdID {

    @Nullable
    private static String adId = null;

    private AdID() {
    }

    /**
     * Never returns null. If the lookup fails, the method returns an empty string; because nothing
     * was stored, the next call tries again.
     */
    @NonNull
    public static String get() {
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }
        adId = SPKit.getString("gaid", null);
        if (TextUtils.isEmpty(adId)) {
            adId = generateId(App.getInstance());
            if (!TextUtils.isEmpty(adId)) {
                SPKit.setString("gaid", adId);
            }
        }
        return adId == null ? "" : adId;
    }

    @Nullable
    private static String generateId(Context context) {
        try {
            // Any exception from the advertising ID lookup is caught and turned into null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
