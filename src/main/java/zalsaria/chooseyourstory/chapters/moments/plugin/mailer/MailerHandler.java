/*
 * Builds an ACTION_SENDTO intent with a bare mailto: URI from Unity's JSON and starts it from the
 * given context, so only apps that handle mailto are offered.
 */
package zalsaria.chooseyourstory.chapters.moments.plugin.mailer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the user's mail app with a message filled in from Unity's JSON.
 */
public final class MailerHandler {

    private MailerHandler() {
    }

    /**
     * params is {"address": ..., "subject": ..., "body": ...}; a missing field is left empty. JSON
     * that does not parse opens nothing.
     */
    public static void sendEmail(Context context, String params) {
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL takes a String array, so the single address is wrapped in a one-element
        // array; the mailto: URI itself carries no recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{json.optString("address")});
        intent.putExtra(Intent.EXTRA_SUBJECT, json.optString("subject"));
        intent.putExtra(Intent.EXTRA_TEXT, json.optString("body"));
        // Starting an activity from a non-Activity context, such as the application, requires
        // NEW_TASK, so this flag lets callers pass any context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
