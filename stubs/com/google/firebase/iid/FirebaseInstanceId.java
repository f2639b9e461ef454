// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Cloud Messaging (firebase-iid
// 20.x): the messaging token, made once per install and kept in the app's private storage.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here; the SDK's getToken can return null while a token is still being fetched.
     */
    public synchronized String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase-iid-stand-in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
