/*
 * Runs the LocationManager path used instead of the fused provider. It registers one
 * LastLocationListener for GPS updates every 500 ms and one for network updates every 1000 ms, and
 * below Android S a GpsStatus listener that reports status. Each listener is seeded with the
 * provider's last known fix. getBestLocation then chooses between the two stored fixes by age, and
 * stop removes the same listener objects that start registered.
 */
package hr.zalritro.arthur.common.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import hr.zalritro.arthur.common.Logger;

public class LocationProvider
{
    private final Context context;
    private final LocationManager locationManager;

    // listeners[0] receives GPS fixes, listeners[1] network fixes
    private LastLocationListener listeners[] = { 
            new LastLocationListener(this),
            new LastLocationListener(this) 
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);

    public LocationProvider(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers with a minimum distance of 0 and feeds the last known fix straight into the
     * listener, so getBestLocation has a value before the first update; the (0, 0) check in
     * onLocationChanged applies to that fix too. Permission errors and other failures are only
     * logged.
     */
    private void requestUpdates(String provider, LastLocationListener listener, long updateFreq)
    {
        final String EX_MSG = "Exception";
        try {
            locationManager.requestLocationUpdates(provider, updateFreq, 0, listener);
            
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                listener.onLocationChanged(loc);
            }
        } catch (java.lang.SecurityException ex) {
            Logger.error(this, "Permission is missing", ex);
        } catch (Exception ex) {
            Logger.error(this, EX_MSG, ex);
        }    
    }
    
    public void start() 
    {
        // GPS updates and the status listener need location permission; network updates are
        // requested either way, and without permission the request fails with a SecurityException
        // that is logged.
        if (DisplayController.hasLocationPermission(context)) 
        {
            // GpsStatus listeners are refused from Android S on for apps targeting S or later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                locationManager.addGpsStatusListener(gpsStatusListener);
            requestUpdates(LocationManager.GPS_PROVIDER, listeners[0], 500);
        }
        requestUpdates(LocationManager.NETWORK_PROVIDER, listeners[1], 1000);
    }

    public void stop() 
    {
        // Mirrors start: the network listener is always removed, while the GPS listener and the
        // status listener are removed only with permission.
        if (locationManager == null) return;
        final String EX_MSG = "Exception";
        try 
        {
            locationManager.removeUpdates(listeners[1]);
            if (DisplayController.hasLocationPermission(context)) 
            {
                locationManager.removeUpdates(listeners[0]);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                    locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        } catch (java.lang.SecurityException ex) {
            Logger.error(this, "Permission missing:", ex);
        } catch (Exception ex) {
            Logger.error(this, EX_MSG, ex);
        }
    }

    public Location getBestLocation() 
    {
        long age0 = 0, age1 = 0;
        Location loc0 = listeners[0].getLocation();
        Location loc1 = listeners[1].getLocation();

        age0 = listeners[0].getAgeMillis();
        age1 = listeners[1].getAgeMillis();

        if ((loc0 != null) && (age0 < 10000)) // GPS fix younger than 10 sec has priority
        {
            return loc0;
        } else if ((loc1 != null) && (age1 < age0)) {
            return loc1;
        } else {
            return loc0;
        }
    }
}
