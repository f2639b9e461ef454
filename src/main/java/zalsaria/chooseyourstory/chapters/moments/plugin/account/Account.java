/*
 * Immutable value holder for one login result; its only behaviour is serialising itself to a JSON
 * string.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.account;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A logged-in account, sent to Unity as JSON by UnityMethodChannel.onLoginSuccess.
 */
public class Account {
    private static final String TAG = "Account";

    /**
     * Account types, as Unity passes them to AndroidMethodChannel.login.
     */
    public static final int TYPE_GOOGLE = 1;
    /**
     * Any other type that reaches AccountManager.loginWithAccountType is answered with a failed
     * login.
     */
    public static final int TYPE_FACEBOOK = 2;

    private final int type;
    @Nullable
    private final String id;
    @Nullable
    private final String email;
    @Nullable
    private final String token;

    public Account(int type, @Nullable String id, @Nullable String email, @Nullable String token) {
        this.type = type;
        this.id = id;
        this.email = email;
        this.token = token;
    }

    /**
     * {"type":1,"id":"...","email":"...","token":"..."}; a missing value is left out.
     */
    @NonNull
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing null. That is
            // how an absent id, email or token drops out of the output.
            json.put("type", type);
            json.put("id", id);
            json.put("email", email);
            json.put("token", token);
        } catch (Exception e) {
            Log.e(TAG, "toJsonString has error. " + e.getMessage());
        }
        return json.toString();
    }
}
