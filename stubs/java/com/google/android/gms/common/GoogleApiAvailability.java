/*
 * Stand-in for Play services' GoogleApiAvailability. Play services are taken as present
 * (SUCCESS); a test may set another status to follow the app's paths without them.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** For tests: the status that isGooglePlayServicesAvailable answers from now on. */
    public static void setStatus(int value) {
        status = value;
    }

    /**
     * Ignores context; Play services checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
