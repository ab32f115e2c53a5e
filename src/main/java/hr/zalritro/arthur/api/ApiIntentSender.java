package hr.zalritro.arthur.api;

import android.content.Context;
import android.content.Intent;

import hr.zalritro.arthur.common.Logger;

/**
 * Broadcasts API answers back to the calling app. The request id and the answer travel in the
 * same extras the request used: {@link #EXTRA_ID} (long) and {@link #EXTRA_TEXT} (String).
 * A response answers a request; a callback is a later message for the same request id.
 */
public class ApiIntentSender {
    /** Action of the broadcast carrying the answer to a request. */
    public static final String ACTION_RESPONSE = "hr.zalritro.arthur.api.RESPONSE";

    /** Action of the broadcast carrying a callback for a request. */
    public static final String ACTION_CALLBACK = "hr.zalritro.arthur.api.CALLBACK";

    public static final String EXTRA_ID = "gmid";
    public static final String EXTRA_TEXT = "gmaps";

    /**
     * Sends even when the text is null; the text extra is then present with a null value.
     */
    public static void sendResponse(Context context, long id, String text) {
        send(context, ACTION_RESPONSE, id, text);
    }

    public static void sendCallback(Context context, long id, String text) {
        send(context, ACTION_CALLBACK, id, text);
    }

    /**
     * Without a context the message is only logged and dropped; nothing is kept for a later try.
     */
    private static void send(Context context, String action, long id, String text) {
        if (context == null) {
            Logger.warn("ApiIntentSender: no context for " + action + " " + id);
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TEXT, text);
        context.sendBroadcast(intent);
    }
}
