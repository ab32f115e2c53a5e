/*
 * Stand-in for Play services' LocationRequest, which no registry serves: how often and how
 * precisely location updates are wanted. The stand-in client asks the platform for fixes at the
 * requested interval; the fastest interval and the priority are not kept.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int value) {
        return this;
    }

    /**
     * Package-private here, unlike Play services, where getInterval is public.
     */
    long getInterval() {
        return interval;
    }
}
