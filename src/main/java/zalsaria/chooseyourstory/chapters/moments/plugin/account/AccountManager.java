/*
 * Static dispatcher from Unity's numeric account type to the matching login singleton; it does no
 * login work itself.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.account;

import android.util.Log;

import zalsaria.chooseyourstory.chapters.moments.plugin.UnityMethodChannel;

/**
 * Starts the login of the account type Unity asks for. The result reaches Unity through
 * UnityMethodChannel.onLoginSuccess or onLoginFail.
 */
public final class AccountManager {
    private static final String TAG = "AccountManager";

    private AccountManager() {
    }

    public static void loginWithAccountType(int accountType) {
        Log.d(TAG, "loginWithAccountType: " + accountType);
        switch (accountType) {
            case Account.TYPE_GOOGLE:
                GoogleAccountManager.getInstance().login();
                break;
            case Account.TYPE_FACEBOOK:
                FacebookAccountManager.getInstance().login();
                break;
            default:
                // An unknown type, such as 3, fails at once with that same number passed back, so
                // Unity still gets an answer for it.
                UnityMethodChannel.onLoginFail(accountType);
                break;
        }
    }
}
