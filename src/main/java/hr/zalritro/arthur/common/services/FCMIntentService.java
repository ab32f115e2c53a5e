package hr.zalritro.arthur.common.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import hr.zalritro.arthur.api.RequestManager;
import hr.zalritro.arthur.common.ApiRequest;
import hr.zalritro.arthur.common.AppLoop;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push messaging: registers the device token with the engine and forwards message data that
 * arrives in the app's launch intent (a tapped notification) to the engine as an API request.
 */
public class FCMIntentService {
    /** Token type given to the engine for a Firebase Cloud Messaging token. */
    static final int TOKEN_TYPE_FCM = 1;

    /**
     * An intent carries a message when its extras have the sender key "from", which messaging
     * adds to every message it delivers.
     */
    public static boolean hasMessageData(Intent intent) {
        // A null intent or one without extras carries no message.
        if (intent == null)
            return false;
        Bundle extras = intent.getExtras();
        return extras != null && extras.containsKey("from");
    }

    /**
     * Sends the message's data extras, as a JSON object string, to the engine at the API URI.
     * The messaging keys ("from", "collapse_key", "google.*", "gcm.*") are left out.
     */
    public static void processIntent(Intent intent) {
        if (!hasMessageData(intent))
            return;
        Bundle extras = intent.getExtras();
        JSONObject data = new JSONObject();
        for (String key : extras.keySet()) {
            if (key.equals("from") || key.equals("collapse_key")
                    || key.startsWith("google.") || key.startsWith("gcm."))
                continue;
            try {
                // wrap turns the extra into a JSON value; a null extra becomes JSONObject.NULL.
                data.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException e) {
                // A bad extra skips only its own key, and the rest are still sent.
                Logger.warn("FCMIntentService: skipping extra " + key + ": " + e.getMessage());
            }
        }
        ApiRequest request = new ApiRequest();
        // Same URI as intent requests, so it needs RequestManager.setAppGroup to have run.
        request.uri = RequestManager.apiUrl;
        // For example, extras from="x", google.sent_time and type="chat" give the data string
        // {"type":"chat"}.
        request.data = data.toString();
        AppLoop.enqueueRequest(request);
    }

    /**
     * Fetches the messaging token and hands it to the engine. Does nothing without Play services.
     */
    public static void registerToMessaging(Context context) {
        // FirebaseMessaging needs Play services. Any status other than SUCCESS ends here,
        // including ones the user could fix.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            Logger.warn("FCMIntentService: Play services unavailable (" + status + ")");
            return;
        }
        // The listener runs later, on the main thread by default, and the engine gets the token
        // only then.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                // Type 1 tells the engine that this is an FCM token.
                Natives.setMessagingDeviceToken(TOKEN_TYPE_FCM, task.getResult());
            } else {
                Exception e = task.getException();
                Logger.warn("FCMIntentService: no messaging token: " + (e != null ? e.getMessage() : "empty"));
            }
        });
    }
}
