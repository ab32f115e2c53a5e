/*
 * Stand-in for Play services' LocationSettingsResponse, which no registry serves: the answer of a
 * settings check that passed (the app reads nothing from it).
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
