/*
 * Stand-in for Play services' ResolvableApiException: a failure that a screen the user acts on
 * can resolve; the screen's result comes back to the activity under the given request code.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (activity == null)
            throw new IntentSender.SendIntentException("no activity");
        // Starts an Intent; Play services sends a PendingIntent.
        activity.startActivityForResult(resolution, requestCode);
    }
}
