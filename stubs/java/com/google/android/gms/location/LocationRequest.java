/*
 * Stand-in for Play services' LocationRequest, which no registry serves: how often and how
 * precisely location updates are wanted. The stand-in client asks the platform for fixes at the
 * requested interval.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getPriority() {
        return priority;
    }
}
