/*
 * Stand-in for Play services' LocationAvailability, which no registry serves: whether the provider
 * behind the updates can currently deliver fixes.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[" + available + "]";
    }
}
