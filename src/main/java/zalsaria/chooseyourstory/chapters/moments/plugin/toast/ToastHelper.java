/*
 * show may be called from any thread: it posts a short toast to the main looper, where the context
 * from App.getInstance() builds and shows it.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import zalsaria.chooseyourstory.chapters.moments.App;

/**
 * Short toasts for Unity, which calls from its own thread: the toast is posted to the UI thread.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show());
    }
}
