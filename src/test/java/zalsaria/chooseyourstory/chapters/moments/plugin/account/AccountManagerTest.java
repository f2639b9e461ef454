/*
 * Runs the channel's login for Google, Facebook and an unknown type on a started
 * UnityPlayerActivity under the App application. Each login answers its login screen with a result
 * intent, then checks the OnLoginSuccess or OnLoginFail message sent to Unity. The expected
 * request codes are 1000 for Google and 64206 for Facebook.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import zalsaria.chooseyourstory.chapters.moments.App;
import zalsaria.chooseyourstory.chapters.moments.plugin.AndroidMethodChannel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AccountManagerTest {

    private final AndroidMethodChannel mChannel = new AndroidMethodChannel();
    private UnityPlayerActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages().clear();
    }

    /** Logs in with that type; the login screen answers with these extras. Returns "method json". */
    private String login(int type, int requestCode, Intent answer) {
        mChannel.login(type);
        // The login screen is started from the main looper, so it is run before the started screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // The test fails here if the screen was started with a different request code.
        assertEquals(requestCode, started.requestCode);
        // The result is always RESULT_OK. Failure comes only from the answer lacking the account
        // extras, whether it is an empty intent or null.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        List<String[]> messages = UnityPlayer.messages();
        // setUp cleared earlier messages, so the last message is this login's outcome.
        String[] last = messages.get(messages.size() - 1);
        return last[1] + " " + last[2];
    }

    @Test
    public void googleLoginEndsWithTheAccountOrFails() {
        Intent account = new Intent().putExtra("email", "a@b.c").putExtra("id", "g-1").putExtra("token", "t-1");
        assertEquals("OnLoginSuccess {\"type\":1,\"id\":\"g-1\",\"email\":\"a@b.c\",\"token\":\"t-1\"}",
                login(Account.TYPE_GOOGLE, 1000, account));
        // An OK result with no extras fails, and the fail message carries only the type.
        assertEquals("OnLoginFail {\"type\":1}", login(Account.TYPE_GOOGLE, 1000, new Intent()));
    }

    /** Facebook's login screen has the SDK's request code, which MyUnityPlayerActivityCallback passes on. */
    @Test
    public void facebookLoginEndsWithTheAccountOrFails() {
        Intent account = new Intent().putExtra("id", "f-1").putExtra("token", "t-2");
        assertEquals("OnLoginSuccess {\"type\":2,\"id\":\"f-1\",\"token\":\"t-2\"}",
                login(Account.TYPE_FACEBOOK, 64206, account));
        assertEquals("OnLoginFail {\"type\":2}", login(Account.TYPE_FACEBOOK, 64206, null));
    }

    @Test
    public void anUnknownTypeFails() {
        // Type 9 fails before anything is posted or started, so its message is already the first
        // one.
        mChannel.login(9);
        String[] last = UnityPlayer.messages().get(0);
        assertEquals("OnLoginFail {\"type\":9}", last[1] + " " + last[2]);
    }
}
