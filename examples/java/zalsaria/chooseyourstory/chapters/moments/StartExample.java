package zalsaria.chooseyourstory.chapters.moments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zalsaria.chooseyourstory.chapters.moments.plugin.AndroidMethodChannel;
import zalsaria.chooseyourstory.chapters.moments.plugin.cocos.CocosDBOpenHelper;

import purchaseserver.PurchaseServer;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The start: does Unity's part under Robolectric. It starts UnityPlayerActivity (so App and its
 * callback run as on a phone), then reads Unity's calls from the file named by -Dcalls, one a line,
 * and prints what each line causes. Not part of `mvn test`; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    // The stand-ins that log (under their class name) what they are given, instead of printing it.
    private static final List<String> STAND_IN_LOG_TAGS = Arrays.asList("BillingClient", "GoogleSignIn", "LoginManager");

    private final AndroidMethodChannel channel = new AndroidMethodChannel();
    // Unity calls the plug-in from its own thread, never from the UI thread.
    private final ExecutorService unityThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "UnityMain"));
    private ActivityController<UnityPlayerActivity> controller;
    private boolean resumed;
    private int toasts;
    private long vibrated;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")));
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric writes each log line as "I/Tag: message"; the stand-ins' lines are printed.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                int colon = line.indexOf(": ");
                if (colon > 2 && STAND_IN_LOG_TAGS.contains(line.substring(2, colon))) {
                    super.println("[" + line.substring(2, colon) + "] " + line.substring(colon + 2));
                }
            }

            @Override
            public void println(Object stackTraceLine) {
            }
        };
        seedPhone(app);
        PurchaseServer purchaseServer = PurchaseServer.start(18765);
        settle();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, UnityPlayerActivity.class);
        int first = 0;
        while (first < lines.size() && isComment(lines.get(first))) {
            first++;
        }
        if (first < lines.size() && lines.get(first).trim().startsWith("@start")) {
            System.out.println("> " + lines.get(first).trim());
            putExtras(launch, lines.get(first).trim().split("\\s+"), 1);
            first++;
        } else {
            System.out.println("> (start)");
        }
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        resumed = true;
        settle();

        for (String line : lines.subList(first, lines.size())) {
            if (isComment(line)) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                runLine(line.trim());
            } catch (Exception e) {
                Throwable cause = e;
                while ((cause instanceof ExecutionException || cause instanceof InvocationTargetException)
                        && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("! " + cause);
            }
            settle();
        }
        unityThread.shutdownNow();
        purchaseServer.stop();
    }

    private void runLine(String line) throws Exception {
        String[] words = line.split("\\s+");
        Activity activity = controller.get();
        switch (words[0]) {
            case "@start":
                throw new IllegalArgumentException("@start is allowed on the first line only");
            case "@intent":
                controller.newIntent(putExtras(new Intent(activity, UnityPlayerActivity.class), words, 1));
                return;
            case "@pause":
                controller.pause();
                resumed = false;
                return;
            case "@resume":
                controller.resume();
                resumed = true;
                return;
            case "@destroy":
                if (resumed) {
                    controller.pause();
                }
                controller.stop().destroy();
                resumed = false;
                return;
            case "@result":
                Intent data = putExtras(new Intent(), words, 3);
                shadowOf(activity).callOnActivityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), data);
                return;
            default:
                callChannel(words[0], line.substring(words[0].length()).trim());
        }
    }

    /**
     * Calls the AndroidMethodChannel method of that name on Unity's thread. A method with one
     * String parameter takes the rest of the line; others take one word per parameter.
     */
    private void callChannel(String name, String rest) throws Exception {
        Method method = null;
        for (Method m : AndroidMethodChannel.class.getMethods()) {
            if (m.getName().equals(name) && m.getDeclaringClass() == AndroidMethodChannel.class) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) {
                args[i] = types.length == 1 ? rest : (i < words.length ? words[i] : "");
            } else if (types[i] == int.class) {
                args[i] = Integer.parseInt(words[i]);
            } else {
                args[i] = Long.parseLong(words[i]);
            }
        }
        final Method call = method;
        Future<Object> result = unityThread.submit(() -> call.invoke(channel, args));
        long end = System.currentTimeMillis() + 10_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Object value = result.get(1, TimeUnit.MILLISECONDS);
        if (method.getReturnType() != void.class) {
            System.out.println("= " + value);
        }
    }

    /**
     * Lets 6 seconds of the app's clock pass (the preference store commits after 5 quiet seconds),
     * then waits, at most 10 seconds, until the main looper and the background work have been
     * quiet for 300 ms; then prints the toasts, vibration and Intents that came up.
     */
    private void settle() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(6));
        long end = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            if (looper.isIdle()) {
                quiet++;
            } else {
                looper.idle();
                quiet = 0;
            }
        }
        while (toasts < ShadowToast.shownToastCount()) {
            toasts++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        long milliseconds = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
        if (milliseconds != vibrated) {
            vibrated = milliseconds;
            System.out.println("vibrated: " + milliseconds + " ms");
        }
        // Robolectric gives the latest first.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while (controller != null && (forResult = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
            forResults.add(forResult);
        }
        for (Intent each : started) {
            String requestCode = "";
            for (ShadowActivity.IntentForResult r : forResults) {
                if (r.requestCode >= 0 && r.intent.filterEquals(each)) {
                    requestCode = " for result " + r.requestCode;
                }
            }
            System.out.println("started" + requestCode + ": " + describe(each));
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("Intent{");
        out.append(intent.getAction());
        if (intent.getData() != null) {
            out.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(" type=").append(intent.getType());
        }
        if (intent.getPackage() != null) {
            out.append(" package=").append(intent.getPackage());
        }
        if (intent.getComponent() != null) {
            out.append(" component=").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                if (value instanceof Intent) {
                    value = describe((Intent) value);
                } else if (value instanceof Object[]) {
                    value = Arrays.toString((Object[]) value);
                }
                out.append(' ').append(key).append('=').append(value);
            }
        }
        return out.append('}').toString();
    }

    private static Intent putExtras(Intent intent, String[] words, int from) {
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return intent;
    }

    private static boolean isComment(String line) {
        return line.trim().isEmpty() || line.trim().startsWith("#");
    }

    /**
     * What the phone brings: its memory (the host's, from /proc/meminfo), the Google Play app, and
     * the key/value store that the game's old Cocos version left behind.
     */
    private static void seedPhone(Context app) throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        File meminfo = new File("/proc/meminfo");
        if (meminfo.exists()) {
            for (String line : Files.readAllLines(meminfo.toPath())) {
                String[] parts = line.split("\\s+");
                if (parts[0].equals("MemTotal:")) {
                    memoryInfo.totalMem = Long.parseLong(parts[1]) * 1024;
                } else if (parts[0].equals("MemAvailable:")) {
                    memoryInfo.availMem = Long.parseLong(parts[1]) * 1024;
                }
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("play.google.com", null);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        SQLiteDatabase db = new CocosDBOpenHelper(app).getWritableDatabase();
        String[][] rows = {
                {"user_id", "10086"},
                {"push_device_token", "old-cocos-token"},
                {"meta_novel_12", "{\"title\":\"The Heir\"}"},
                {"novel_12_md5", "9e107d9d372bb6826bd81d3542a419d6"},
                {"TicketsPayCheckHistory", "[{\"novelId\":12,\"cnt\":1}]"},
                {"DiamondsPayCheckHistory", "[{\"novelId\":7,\"cnt\":30}]"},
        };
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("key", row[0]);
            values.put("value", row[1]);
            db.insert("data", null, values);
        }
        db.close();
    }
}
