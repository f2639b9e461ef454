// Stand-in for com.google.firebase.FirebaseApp of the Firebase core SDK: the app's context, for the
// Firebase stand-ins that keep data per install.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // A second call replaces the app here; the SDK keeps and returns the existing default app.
        sInstance = new FirebaseApp(context);
        return sInstance;
    }

    /**
     * Throws until initializeApp has run, as the SDK does.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
