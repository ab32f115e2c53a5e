/*
 * Stand-in for Play services' LocationCallback, which no registry serves: receives the fixes and
 * availability changes of FusedLocationProviderClient.requestLocationUpdates. Both methods do
 * nothing unless overridden.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
