/*
 * Forwards non-fatal errors to FirebaseCrashlytics through a lazily created singleton. A plain
 * message from Unity is first wrapped in a new Exception, so the recorded stack trace is that of
 * this Java call and not of the Unity-side error.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.crashlytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports non-fatal errors, from Unity or from the plug-in, to Firebase Crashlytics.
 */
public final class Crashlytics {

    private static Crashlytics instance = null;

    public static Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    private Crashlytics() {
    }

    /**
     * Unity sends only the text of its error, which is reported as an Exception with that message.
     */
    public void reportException(String msg) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
    }

    public void reportException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
