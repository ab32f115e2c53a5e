/*
 * Stand-in for Play services' FusedLocationProviderClient, which no registry serves: passes
 * location updates through from the platform LocationManager. A request registers a platform
 * LocationListener on the GPS provider (or, without one, on the best provider the platform has)
 * and hands each fix to the callback as a LocationResult; the provider being disabled or enabled
 * is reported as a LocationAvailability. Registrations are kept per callback for the whole
 * process, so any client instance can remove them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Forwarder> registered = new IdentityHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String chooseProvider(LocationManager manager) {
        List<String> all = manager.getAllProviders();
        if (all.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String best = manager.getBestProvider(criteria, false);
        if (best != null)
            return best;
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Starts updates for the callback, replacing an earlier registration of the same callback.
     * The callback runs on the given looper (the calling thread's looper, or the main looper, when
     * null). The task fails when the platform has no provider or refuses the request (for example
     * without the location permission).
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager manager = manager();
        if (manager == null)
            return Tasks.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                    "no location service"));
        String provider = chooseProvider(manager);
        if (provider == null)
            return Tasks.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                    "no location provider"));
        if (looper == null)
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();

        Forwarder forwarder = new Forwarder(provider, callback);
        synchronized (registered) {
            Forwarder old = registered.remove(callback);
            try {
                if (old != null)
                    manager.removeUpdates(old);
                manager.requestLocationUpdates(provider, Math.max(0, request.getInterval()), 0f, forwarder, looper);
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
            registered.put(callback, forwarder);
        }
        return Tasks.forResult(null);
    }

    /** Stops the updates of the callback; the task succeeds also when none were registered. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Forwarder forwarder;
        synchronized (registered) {
            forwarder = registered.remove(callback);
        }
        LocationManager manager = manager();
        if (forwarder != null && manager != null) {
            try {
                manager.removeUpdates(forwarder);
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    /** The platform listener behind one callback. */
    private static final class Forwarder implements LocationListener {
        private final String provider;
        private final LocationCallback callback;

        Forwarder(String provider, LocationCallback callback) {
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            callback.onLocationResult(LocationResult.create(locations));
        }

        @Override
        public void onProviderEnabled(String name) {
            if (provider.equals(name))
                callback.onLocationAvailability(new LocationAvailability(true));
        }

        @Override
        public void onProviderDisabled(String name) {
            if (provider.equals(name))
                callback.onLocationAvailability(new LocationAvailability(false));
        }
    }
}
