/*
 * Turns a JSON string into a plain-text share: share parses it, builds an ACTION_SEND intent and
 * wraps it in a system chooser that is started from App.getInstance().
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.share;

import android.content.Intent;

import zalsaria.chooseyourstory.chapters.moments.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares text through the apps that take ACTION_SEND, chosen by the user.
 */
public final class ShareKit {

    public static final ShareKit INSTANCE = new ShareKit();

    private ShareKit() {
    }

    /**
     * params is {"title": ..., "text": ...}: the title heads the chooser and is the subject, the
     * text is what is shared. JSON that does not parse shares nothing.
     */
    public void share(String params) {
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // org.json's optString gives an empty string for a missing key, so an absent title or text
        // shares as blank instead of failing.
        String title = json.optString("title");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, json.optString("text"));
        Intent chooser = Intent.createChooser(send, title);
        // An activity started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK,
        // so the chooser can start from whatever context App.getInstance() returns.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(chooser);
    }
}
