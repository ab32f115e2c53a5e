/*
 * Stand-in for Play services' LocationSettingsStatusCodes, which no registry serves: status codes
 * carried by the ApiException of a failed settings check.
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** The settings can be fixed by the user; the exception is a ResolvableApiException. */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The settings cannot be fixed on this device. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
