// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics of Firebase Crashlytics: prints
// and records the exceptions it is given, instead of sending them to Firebase.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();
    private static final List<String> sRecorded = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * A null throwable is recorded as the text null; the SDK ignores it with a warning.
     */
    public void recordException(Throwable throwable) {
        record("recordException " + throwable);
    }

    private static void record(String line) {
        System.out.println("[Crashlytics] " + line);
        sRecorded.add(line);
    }

    /**
     * What the app gave this stand-in, one line a call, oldest first.
     */
    public static List<String> recorded() {
        return sRecorded;
    }
}
