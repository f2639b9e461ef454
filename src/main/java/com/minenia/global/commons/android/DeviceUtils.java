/*
 * Static readers of locale, model and time zone, each computed fresh from the current defaults on
 * every call.
 */
package com.minenia.global.commons.android;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts sent with every request of the HTTP client's common params.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The system language in lower case, such as "en".
     */
    public static String getFormattedSystemLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The model name, trimmed, with spaces as underscores.
     */
    public static String getFormattedModel() {
        // A model of " Model X 2 " becomes Model_X_2, and a null model becomes the empty string.
        return Build.MODEL == null ? "" : Build.MODEL.trim().replace(' ', '_');
    }

    /**
     * The current offset from UTC in whole hours.
     */
    public static int getTimeZoneInt() {
        // The offset includes daylight saving at the current moment, and integer division
        // truncates: UTC+5:30 gives 5 and UTC-3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }
}
